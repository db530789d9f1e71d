/*
 * Parses SQL command text into query trees by recursive descent, building every node through the
 * factory field and reading tokens from the shared lexer field. parse initializes the lexer,
 * resets the pending parameter list, accepts only a statement starting with token 55, and then
 * requires end of input after any run of token 12. Expression precedence runs parseOr, parseAnd,
 * parseNot, parseComparison, parseExpression, parseAdditive, parseUnary, parsePrimary, with each
 * level calling the next for its operands. Parameters are appended to the shared pending list as
 * they are met and passed to the statement factories. Trial parses that back up with lexer.mark
 * and lexer.reset also trim pending, so a failed attempt leaves no extra parameters.
 */
package com.borland.datastore.query;

import java.io.ByteArrayInputStream;
import java.util.Locale;

// Recursive descent parser for SQL statements. Subclasses supply the parsing of target data types.

abstract class AbstractSqlParser {

	// Token source for the statement being parsed.
	KeywordTable lexer;

	// Pending statement parameters.
	ExprList pending;

	// Factory for Query and Expr objects
	ExprBuilder factory;

	// Parses the target data type of a CONVERT function.

	abstract ColumnSpec parseTargetType();

	// Checks that the current token matches the argument token value.
	// If so it advances to the next token, otherwise it reports a mismatch error.

	final int expect(int token) {
		// On a match the lexer advances and the token is returned. On a mismatch the error is
		// reported at the current position, naming both the expected and the actual token.
		if (lexer.token == token) {
			lexer.next();
			return token;
		}

		// The -1 result follows the error report and is ignored by the callers in this class.
		reportMismatch(lexer.position, token, lexer.token);
		return -1;
	}

	// Returns true if the current token matches the argument token value.
	// In case of a match it advances to the next token and returns true. Returns false if
	// the current token does not match the argument.

	final boolean accept(int token) {
		// Unlike expect, a mismatch leaves the lexer untouched, so the caller can test for an
		// optional token.
		if (lexer.token == token) {
			lexer.next();
			return true;
		}

		return false;
	}

	// Reports a parsing error for unmatched tokens.

	private final void reportMismatch(int errorPosition, int expectedToken, int actualToken) {
		// Token codes are turned into readable names through KeywordTable.tokenName for the
		// message.
		QueryError.throwDifferentSymbol(errorPosition, KeywordTable.tokenName(expectedToken), KeywordTable.tokenName(actualToken));
	}

	// Returns the function name for identifiers and some standard function keywords. Returns null for all other tokens.

	final String functionName() {
		// Token 1 yields the identifier text, and tokens 60 and 114 to 119 map to fixed names.
		// parseOuterJoinItem relies on this to compare the current token with "OJ".
		switch (lexer.token) {
		case 1:
			return lexer.identifier.toString();
		case 60:
			return "SUBSTRING";

		case 114:
			return "YEAR";
		case 115:
			return "MONTH";
		case 116:
			return "DAY";
		case 117:
			return "HOUR";
		case 118:
			return "MINUTE";
		case 119:
			return "SECOND";
		}

		return null;
	}

	// Parses an integer value. Reports an error if the current token is not an
	// integer constant.

	final int parseIntValue() {
		// Tokens 3, 4 and 5 all carry their value in longValue. The (int) cast keeps only the low
		// 32 bits, so a larger constant wraps silently.
		switch (lexer.token) {
		case 3:
		case 4:
		case 5:
			int value = (int) lexer.longValue;
			lexer.next();
			return value;
		}

		// Any other token is reported as a mismatch against token 5.
		expect(5);
		return 0;
	}

	// Assignment ::= Column '=' UpdateValue

	private final Expr parseAssignment() {
		// The target column goes through parseSimpleExpr, so qualified names and function-call
		// syntax are both accepted here.
		Expr column = parseColumnName();
		// The node's position is that of the token 27 expected next, so later errors point at the
		// assignment itself.
		int p = lexer.position;
		expect(27);
		Expr value = parseUpdateValue();
		return factory.assignment(p, column, value);
	}

	// UpdateValue ::= DEFAULT | NULL | Expression
	// Returns null for DEFAULT.

	private final Expr parseUpdateValue() {
		// parseUpdate and the VALUES path of parseInsert rely on three outcomes. Token 108 gives
		// null, token 52 gives an update value wrapping a null literal, and anything else gives a
		// wrapped expression. A null entry in those lists must therefore be told apart from the
		// null-literal wrapper.
		int p = lexer.position;
		if (lexer.token == 108) {
			lexer.next();
			return null;
		}
		if (lexer.token == 52) {
			lexer.next();
			return factory.updateValue(p, factory.nullLiteral(p));
		}
		return factory.updateValue(p, parseExpression());
	}

	private final Expr parseColumnName() {
		return parseSimpleExpr();
	}

	// Delete ::= DELETE FROM TableRef [ WHERE OrExpr ]

	final QueryNode parseDelete() {
		// The caller leaves the lexer on the statement keyword. Its position is taken before
		// lexer.next skips it.
		int statementToken = lexer.position;
		lexer.next();
		expect(56);
		Query table = parseTableRef();
		Expr where = null;
		if (lexer.token == 57) {
			lexer.next();
			where = parseOr();
		}
		// pending carries the parameters found in the WHERE condition into the delete node.
		return factory.delete(statementToken, table, where, pending);
	}

	// Update ::= UPDATE TableRef SET Assignment [ ',' Assignment ] ... [ WHERE OrExpr ]

	final QueryNode parseUpdate() {
		int statementToken = lexer.position;
		lexer.next();
		Query table = parseTableRef();
		expect(106);
		// At least one assignment is required, and each further one must be preceded by token 11.
		ExprList assignments = ExprList.acquire();
		assignments.add(parseAssignment());
		while (lexer.token == 11) {
			lexer.next();
			assignments.add(parseAssignment());
		}
		Expr where = null;
		if (lexer.token == 57) {
			lexer.next();
			where = parseOr();
		}
		// A WHERE clause is optional; without token 57 the factory receives a null condition.
		return factory.update(statementToken, table, assignments, where, pending);
	}

	// Insert ::= INSERT INTO TableRef [ ColumnList ] ( DEFAULT VALUES | VALUES '(' UpdateValue, ... ')' | QueryExpr )
	// A leading '(' is first tried as a column list, then as a query.

	final QueryNode parseInsert() {
		int statementToken = lexer.position;
		lexer.next();
		expect(104);
		Query table = parseTableRef();
		ExprList columns = null;
		Query query = null;
		Query values = null;
		// Token 13 is ambiguous here, so the lexer position is marked before trying the column
		// list.
		if (lexer.token == 13) {
			int[] saved = lexer.mark();
			try {
				columns = parseColumnList();
			} catch (QueryError e1) {
				// If the column list fails, the lexer goes back to token 13 and the whole
				// remainder is parsed as a query. The insert then has no column list.
				lexer.reset(saved);
				Query subquery;
				try {
					subquery = parseUnion(false);
				} catch (QueryError e2) {
					// When both attempts fail, the error that got further into the text is thrown,
					// and the column-list error wins a tie. For example, a query in parentheses
					// fails as a column list at its first non-identifier token and then succeeds
					// on the second try.
					if (e1.getPosition() >= e2.getPosition()) {
						throw e1;
					}
					throw e2;
				}
				return factory.insertQuery(statementToken, table, null, subquery, pending);
			}
		}
		// A column list, when present, has already been consumed, so this switch sees the token
		// that follows it.
		switch (lexer.token) {
		// Tokens 108 and 109 together set neither values nor query, so insertValues receives null
		// values.
		case 108:
			lexer.next();
			expect(109);
			break;
		case 109: {
			int p = lexer.position;
			expect(109);
			expect(13);
			// Only one row is read. After its closing token 14, control goes straight to building
			// the insert.
			ExprList row = ExprList.acquire();
			row.add(parseUpdateValue());
			while (lexer.token == 11) {
				lexer.next();
				row.add(parseUpdateValue());
			}
			expect(14);
			values = factory.values(p, row);
			break;
		}
		default:
			// Any other token starts a query expression. It is parsed without the INTO clause
			// because the argument is false.
			query = parseUnion(false);
			break;
		}
		// query is non-null only on the default branch, which decides between the two insert
		// forms.
		if (query != null) {
			return factory.insertQuery(statementToken, table, columns, query, pending);
		}
		return factory.insertValues(statementToken, table, columns, values, pending);
	}

	// ColumnList ::= '(' Column [ ',' Column ] ... ')'

	final ExprList parseColumnList() {
		// Every column goes through parseSimpleExpr, and the list must hold at least one entry.
		expect(13);
		ExprList list = ExprList.acquire();
		list.add(parseColumnName());
		while (lexer.token == 11) {
			lexer.next();
			list.add(parseColumnName());
		}
		expect(14);
		return list;
	}

	// Select ::= SELECT [ ALL | DISTINCT ] ( '*' | SelectItem [ ',' SelectItem ] ... ) [ INTO Parameter [ ',' Parameter ] ... ]
	//            FROM FromItem [ ',' FromItem ] ... [ WHERE OrExpr ] [ GROUP BY SortList ] [ HAVING OrExpr ]
	// The INTO clause is only accepted when the argument is true.

	final Query parseSelect(boolean subQuery) {
		// The caller leaves the lexer on token 55. Its position becomes the position of the select
		// node before it is skipped.
		int p = lexer.position;
		ExprList items;
		ExprList into = null;
		ExprList from;
		Expr where = null;
		ExprList groupBy = null;
		Expr having = null;

		boolean distinct = false;
		lexer.next();
		// Token 79 is consumed with no effect. Only token 80 sets distinct.
		if (lexer.token == 79) {
			lexer.next();
		} else if (lexer.token == 80) {
			distinct = true;
			lexer.next();
		}

		items = ExprList.acquire();

		// After token 32 the items list stays empty, so the factory receives an empty list for
		// that form.
		if (lexer.token == 32) {
			lexer.next();
		} else {
			items.add(parseSelectItem());
			while (lexer.token == 11) {
				lexer.next();
				items.add(parseSelectItem());
			}
		}

		// subQuery is true only on the path parse, parseStatement, parseUnion(true),
		// parseIntersect(true), parseQueryPrimary(true). Set-operation operands always pass false,
		// so INTO is accepted only in the first select of a top-level statement.
		if (subQuery && lexer.token == 104) {
			lexer.next();
			into = ExprList.acquire();
			// INTO targets go through parseParameter, so they are also appended to pending.
			into.add(parseParameter());
			while (lexer.token == 11) {
				lexer.next();
				into.add(parseParameter());
			}
		}

		// A FROM clause is mandatory, with at least one item.
		expect(56);
		from = ExprList.acquire();
		from.add(parseFromItem());
		while (lexer.token == 11) {
			lexer.next();
			from.add(parseFromItem());
		}

		if (lexer.token == 57) {
			lexer.next();
			where = parseOr();
		}

		if (lexer.token == 92) {
			lexer.next();
			expect(93);
			// GROUP BY items take no direction, but a bare integer literal still becomes a column
			// position there.
			groupBy = parseSortList(true);
		}

		if (lexer.token == 94) {
			lexer.next();
			having = parseOr();
		}

		return factory.select(p, distinct, items, into, from, where, groupBy, having);
	}

	// SortedItem ::= ORExpr [ [ASC | DESC] ]
	// An integer literal is taken as a column position.

	private final Expr parseSortItem(boolean groupClause) {
		// Sort and group items share this method. The argument only controls whether a direction
		// token may follow.
		int p;
		int position;
		Expr value;
		boolean descending;

		descending = false;
		p = lexer.position;
		position = 0;

		value = parseOr();
		// An item written as the integer 2 reaches sortItem with value null and position 2. The
		// item 2 + 0 is an arithmetic node and stays an expression with position 0.
		if (value instanceof IntLiteral) {
			position = ((IntLiteral) value).getValue();
			value = null;
		}

		// Only token 90 sets descending. In a group clause, tokens 89 and 90 are not consumed and
		// are left for the caller.
		if (!groupClause && (lexer.token == 89 || lexer.token == 90)) {
			if (lexer.token == 90) {
				descending = true;
			}
			lexer.next();
		}

		return factory.sortItem(p, value, position, descending);
	}

	// SortList ::= SortItem [ ',' SortItem ] ...
	// GROUP BY items take no ASC / DESC.

	private final ExprList parseSortList(boolean groupClause) {
		// The list holds at least one item. Further items are each preceded by token 11.
		ExprList list;

		list = ExprList.acquire();
		list.add(parseSortItem(groupClause));

		while (lexer.token == 11) {
			lexer.next();
			list.add(parseSortItem(groupClause));
		}

		return list;
	}

	// SelectItem ::= OrExpr [ [AS] ID ]
	// SelectList ::= SelectItem [ ',' SelectItem ]

	private final Expr parseSelectItem() {
		int p;
		InternedString alias;
		Expr expr;

		alias = null;
		p = lexer.position;

		// Any identifier that directly follows the expression is taken as its alias, with or
		// without token 59 before it. For example, a b gives expression a with alias b.
		expr = parseOr();
		if (lexer.token == 1) {
			alias = parseIdentifier();
		} else if (lexer.token == 59) {
			lexer.next();
			alias = parseIdentifier();
		}

		return factory.selectItem(p, expr, alias);
	}

	// ExpressionList ::= SimpleExpr [ ',' SimpleExpr ] ...

	final ExprList parseExpressionList() {
		// Items are parsed with parseSimpleExpr only, so the list can hold column references and
		// function calls but no general expressions. parseJoinChain uses it for the column list
		// after token 144.
		ExprList relation;

		relation = ExprList.acquire();
		relation.add(parseSimpleExpr());

		while (lexer.token == 11) {
			lexer.next();
			relation.add(parseSimpleExpr());
		}

		return relation;
	}

	// QueryTerm ::= QueryPrimary [ SetOperator [ ALL ] QueryPrimary ] ...

	private final Query parseIntersect(boolean subQuery) {
		// Token 164 chains are built left to right, so A 164 B 164 C becomes ((A 164 B) 164 C).
		Query query;
		int position;
		boolean unique;
		int vendorOption;

		query = parseQueryPrimary(subQuery);
		// A primary that is already a statement takes no set operations.
		if (!query.isStatement()) {
			while (lexer.token == 164) {
				vendorOption = lexer.token;
				position = lexer.position;
				unique = false;
				lexer.next();
				// Token 79 after the operator sets the flag passed to the factory as unique.
				if (lexer.token == 79) {
					unique = true;
					lexer.next();
				}
				// Right operands are parsed with subQuery false, so they never accept INTO.
				query = factory.setOperation(position, vendorOption, unique, query, parseQueryPrimary(false));
			}
		}

		return query;
	}

    // QueryExpr ::= QueryTerm [ SetOperator [ ALL ] QueryTerm ] ...

    private final Query parseUnion(boolean subQuery) {
        // Operands come from parseIntersect, so token 164 binds tighter than tokens 142 and 163.
        // For example, A 142 B 164 C becomes setOperation(142, A, setOperation(164, B, C)).
        Query query;
        int vendorOption;
        boolean unique;
        int position;

        query = parseIntersect(subQuery);

        if (!query.isStatement()) {
            // Token 142 also serves as a join type. parseSetOperator puts it back unless token 136
            // follows, so a 142 that ends a join chain reaches this loop.
            while (lexer.token == 142 || lexer.token == 163) {
                vendorOption = lexer.token;
                position = lexer.position;
                unique = false;
                lexer.next();
                if (lexer.token == 79) {
                    unique = true;
                    lexer.next();
                }
                query = factory.setOperation(position, vendorOption, unique, query, parseIntersect(false));
            }
        }

        return query;
    }

    // JoinChain ::= TableFactor [ JoinType JOIN TableFactor [ ON OrExpr | USING '(' ExpressionList ')' ] ] ...
    // When the argument is false, a single table reference without a join is reported as an error.

    private final Query parseJoinChain(boolean outerJoin) {
        // operationType holds the code from parseSetOperator: 125 for no join, a negated value for
        // a natural join, otherwise the join-type token.
        Query query;
        int operationType;

        query = parseTableFactor();
        operationType = parseSetOperator(false);

        // With outerJoin false, a plain table reference that is not followed by a join is reported
        // as if token 55 had been expected where an identifier stood.
        if (operationType == 125 && !outerJoin && query.bareTable) {
            QueryError.throwDifferentSymbol(query.position, KeywordTable.tokenName(55), KeywordTable.tokenName(1));
        }

        while (operationType != 125) {
            // The join node's position is that of token 136, captured before expect consumes it.
            int position = lexer.position;
            Expr searchCondition;
            ExprList columnList;

            expect(136);
            Query nextTable = parseTableFactor();
            searchCondition = null;
            columnList = null;
            // A negative code marks a natural join. The flag is kept before the sign is removed.
            boolean primary = operationType < 0;
            operationType = Math.abs(operationType);

            if (lexer.token == 87) {
                // Natural joins and join types 142 and 135 take no token 87 condition.
                if (primary || operationType == 142 || operationType == 135) {
                    QueryError.throwTooManySpecs(lexer.position);
                }

                lexer.next();
                searchCondition = parseOr();
            }

            if (lexer.token == 144) {
                // The token 144 column list has the same restriction and also cannot follow a
                // token 87 condition.
                if (primary || operationType == 142 || operationType == 135 || searchCondition != null) {
                    QueryError.throwTooManySpecs(lexer.position);
                }

                lexer.next();
                expect(13);
                columnList = parseExpressionList();
                expect(14);

                // A token 87 condition after a column list is rejected as well, so at most one
                // specification is allowed.
                if (lexer.token == 87) {
                    QueryError.throwTooManySpecs(lexer.position);
                }
            }

            // Every other join type needs a condition or a column list. For example, type 137 with
            // neither is reported as an invalid join at the join position.
            if (!primary && operationType != 142 && operationType != 135 && searchCondition == null && columnList == null) {
                QueryError.throwInvalidJoin(position);
            }

            // Type 135 is passed to the factory as 140 once the checks above have used its own
            // code.
            if (operationType == 135) {
                operationType = 140;
            }

            query = factory.join(position, primary, operationType, query, nextTable, columnList, searchCondition);
            // The next join type is read for the loop, so joins nest to the left: A J B J C
            // becomes join(join(A, B), C).
            operationType = parseSetOperator(false);
        }

        return query;
    }

    // Parses the join type in front of a JOIN keyword and returns its token. Returns 125 if no join follows.
    // A natural join is returned negated. A bare JOIN yields 140 and is left for the caller to consume.

    private final int parseSetOperator(boolean optionalJoin) {
        // The default 125 means no join follows, and the lexer is left untouched in that case.
        int curToken;
        int[] keepToken;

        curToken = 125;

        switch (lexer.token) {
        case 135:
            curToken = lexer.token;
            lexer.next();
            break;
        // Token 136 alone is reported as 140 but not consumed, because parseJoinChain expects it
        // itself.
        case 136:
            curToken = 140;
            break;
        case 137:
        case 138:
        case 139:
            curToken = lexer.token;
            lexer.next();
            // An optional token 141 after 137, 138 or 139 is skipped.
            if (lexer.token == 141) {
                lexer.next();
            }
            break;
		case 140:
			curToken = lexer.token;
			lexer.next();
			break;
		case 142:
			// Token 142 counts as a join type only when token 136 follows. Otherwise the lexer is
			// reset so parseUnion can read it as a set operator.
			keepToken = lexer.mark();
			curToken = lexer.token;
			lexer.next();
			if (lexer.token != 136) {
				curToken = 125;
				lexer.reset(keepToken);
			}
			break;
		case 143:
			// The recursive call passes true, so a second token 143 in a row is reported as a
			// mismatch against token 136.
			if (optionalJoin) {
				expect(136);
			}
			lexer.next();
			// The join type after token 143 is negated. If none follows, the result is -125, and
			// parseJoinChain then fails on its expect(136).
			curToken = -parseSetOperator(true);
			break;
		default:
			break;
		}

		return curToken;
	}

	// TableFactor ::= '(' QueryExpr ')' | TableRef [ [ AS ] alias ]

	private final Query parseTableFactor() {
		Query query;
		AliasSpec spec;

		// A parenthesized operand is a full query expression and is not marked as a bare table.
		if (lexer.token == 13) {
			lexer.next();
			query = parseUnion(false);
			expect(14);
		} else {
			query = parseTableRef();
			// bareTable lets parseJoinChain reject a lone table reference in a query primary.
			query.bareTable = true;

			spec = query.asSortSpec();
			// An alias may follow with or without token 59. Any identifier in that place is taken
			// as the alias.
			if (lexer.token == 1 || lexer.token == 59) {
				if (lexer.token == 59) {
					lexer.next();
				}
				spec.alias = parseIdentifier();
			}
		}

		return query;
	}

	// QueryPrimary ::= Select | TABLE TableRef | JoinChain

	private final Query parseQueryPrimary(boolean subQuery) {
		// Token 55 starts a select, and the subQuery flag passes through to it. Token 84 is
		// skipped, and the table reference after it is returned as the query.
		switch (lexer.token) {
		case 55:
			return parseSelect(subQuery);
		case 84:
			lexer.next();
			return parseTableRef();
		}

		// Everything else must be a join chain, and here a lone table without a join is an error.
		return parseJoinChain(false);
	}

	// FromItem ::= OuterJoinItem | JoinChain

	private final Query parseFromItem() {
		Query query;

		// Token 146 opens an escaped outer join. Otherwise the item is a join chain in which a
		// single table is allowed.
		if (lexer.token == 146) {
			query = parseOuterJoinItem();
		} else {
			query = parseJoinChain(true);
		}

		return query;
	}

	// OuterJoinItem ::= '{' OJ JoinChain '}'

	private final Query parseOuterJoinItem() {
		Query query;

		expect(146);

		// The token after 146 must produce the name OJ through functionName, compared
		// case-sensitively as a Java string.
		if (!"OJ".equals(functionName())) {
			QueryError.throwUnrecognizedEscape(lexer.position);
		}

		// The escape name is skipped without further checks. The chain must then be closed by
		// token 147.
		lexer.next();
		query = parseJoinChain(true);
		expect(147);

		return query;
	}

	// TableRef ::= [ [ ID '.' ] ID '.' ] ID

	final Query parseTableRef() {
		// A table name has at most three dotted parts. Each dot shifts the parts left, so catalog
		// takes owner and owner takes table.
		Query query;

		InternedString owner;
		InternedString table;
		InternedString catalog;
		int p;

		catalog = null;
		owner = null;
		p = lexer.position;

		table = parseIdentifier();

		while (lexer.token == 10) {
			if (catalog != null) {
				// For example, a.b.c gives table c, owner b and catalog a, while a.b.c.d is
				// reported at its third dot, when catalog is already set.
				QueryError.throwInvalidTableName(lexer.position, table);
			}

			lexer.next();
			catalog = owner;
			owner = table;

			// p follows the last name part, so the node's position is that of the table name
			// itself.
			p = lexer.position;
			table = parseIdentifier();
		}

		query = factory.tableRef(p, table, owner, catalog, null);

		return query;
	}

	// TableList ::= TableRef [ ',' TableRef ]
	// The leading keyword is skipped.

	final QueryNode parseTableList() {
		QueryNode node;
		ExprList relation;
		int p;

		// Whatever token the lexer stands on is taken as the leading keyword, and only its
		// position is kept.
		p = lexer.position;
		lexer.next();

		relation = ExprList.acquire();
		relation.add(parseTableRef());
		while (lexer.token == 11) {
			lexer.next();
			relation.add(parseTableRef());
		}

		node = factory.tableList(p, relation);

		return node;
	}

	// FunctionCall ::= SimpleExpr '(' [ Expression [ ',' Expression ] ... ] ')'

	private final Expr parseFunctionCall(int p, InternedString name, InternedString table, InternedString owner, InternedString catalog) {
		// The caller has checked token 13, so lexer.next skips it without a check. An immediate
		// token 14 gives an empty argument list.
		lexer.next();
		ExprList arguments = ExprList.acquire();
		if (lexer.token != 14) {
			arguments.add(parseExpression());
			while (lexer.token == 11) {
				lexer.next();
				arguments.add(parseExpression());
			}
		}
		expect(14);
		// Qualifiers are passed on as they are. For example, s.f(x) gives name f with table s.
		return factory.functionCall(p, name, table, owner, catalog, arguments);
	}

	// SimpleExpr ::= [ [ [ ID '.' ] ID '.' ] ID '.' ] ( ID | '*' ) [ '(' Arguments ')' ]

	final Expr parseSimpleExpr() {
		// Up to four dotted parts are accepted, with each dot shifting id into table, table into
		// owner and owner into catalog. For example, a.b.c.d gives id d, table c, owner b and
		// catalog a, and a fifth part is reported.
		InternedString owner;
		InternedString table;
		InternedString id;
		InternedString catalog;
		int p;

		catalog = null;
		owner = null;
		table = null;
		p = lexer.position;

		id = parseIdentifier();
		while (lexer.token == 10) {
			lexer.next();
			// The check runs after the dot is consumed, so the error position is the token after
			// the dot.
			if (catalog != null) {
				QueryError.throwInvalidColumnName(lexer.position, id);
			}
			catalog = owner;
			owner = table;
			table = id;
			p = lexer.position;

			// Token 32 after a dot ends the name. Its id comes from KeywordTable.lookup(32), so t
			// followed by token 32 gives a column reference with table t.
			if (lexer.token == 32) {
				id = KeywordTable.lookup(32);
				lexer.next();
				break;
			}
			id = parseIdentifier();
		}

		// Token 13 after the name turns the whole name into a function call with the same
		// qualifiers.
		if (lexer.token == 13) {
			return parseFunctionCall(p, id, table, owner, catalog);
		}
		return factory.columnRef(p, id, table, owner, catalog);
	}

	// ID ::= identifier

	final InternedString parseIdentifier() {
		InternedString id;

		// On any other token a mismatch is reported and null is returned.
		if (lexer.token == 1) {
			id = lexer.identifier;
			lexer.next();
		} else {
			expect(1);
			id = null;
		}

		return id;
	}

	// Parameter ::= '?' | ':' ID

	Expr parseParameter() {
		// Parameters built here and in parsePrimary are appended to pending in the order they
		// appear in the text. The method is not final, so subclasses can override it.
		Expr parameter;
		int p;

		parameter = null;
		p = lexer.position;
		// Token 18 gives an unnamed parameter. Token 21 must be followed by an identifier, which
		// names the parameter.
		switch (lexer.token) {
		case 18:
			lexer.next();
			parameter = factory.parameter(p, (InternedString) null);
			break;
        case 21:
            lexer.next();
            parameter = factory.parameter(p, parseIdentifier());
            break;
        default:
            expect(18);
            break;
        }

        addPending(parameter);

        return parameter;
    }

	// Appends the parameter reference to the list of pending parameters.

	final void addPending(Expr parameter) {
		// The list is created on the first parameter, so a null pending means no parameters have
		// been seen since the last clearPending.
		if (pending == null) {
			pending = ExprList.acquire();
		}

		pending.add(parameter);
	}

	// Drops the pending parameters added after the first count ones.

	private void restorePending(int count) {
		// count is the size recorded before a trial parse. For example, with 2 entries before and
		// 5 after a failed trial, the last three are removed. A count of 0 drops the list back to
		// null.
		if (count == 0) {
			pending = null;
		} else {
			// When count is above zero, pending was non-null when the count was taken and is not
			// cleared in between, so it is non-null here.
			while (pending.size > count) {
				pending.removeAt(pending.size - 1);
			}
		}
	}

	// Default ::= DEFAULT

	Expr parseDefault() {
	    // The base version always reports token 122 as an illegal expression start. The method is
	    // not final, so a subclass can accept it instead.
	    QueryError.throwIllegalExprStart(lexer.position, KeywordTable.tokenName(122));
	    return null;
    }

	// Aggregate ::= Function '(' [ ALL | DISTINCT ] Expression ')'
	// COUNT '(' '*' ')'

	private final Expr parseAggregate(int aggregateFunction) {
		int p;
		boolean distinct;
		Expr operand;

		// p is the position of the aggregate token, taken before lexer.next skips it.
		p = lexer.position;
		lexer.next();

		distinct = false;
		operand = null;

		expect(13);

		// Only token 99 accepts token 32 as its argument, which leaves the operand null.
		if (aggregateFunction == 99 && lexer.token == 32) {
			lexer.next();
		} else {
			// Token 79 is skipped with no effect, and token 80 sets distinct.
			if (lexer.token == 79) {
				lexer.next();
			} else if (lexer.token == 80) {
				lexer.next();
				distinct = true;
			}
			operand = parseExpression();
		}

		expect(14);

		return factory.aggregate(p, aggregateFunction, distinct, operand);
	}

	// Adjacent string tokens are concatenated into one literal.

	final Expr parseStringLiteral() {
		int p;
		String string;

		string = null;
		p = lexer.position;

		// For example, the string tokens 'ab' and 'cd' give one literal "abcd". If the current
		// token is not 2, the literal receives a null string. parseLiteral calls this method only
		// on token 2.
		while (lexer.token == 2) {
			if (string == null) {
				string = lexer.stringValue;
			} else {
				string += lexer.stringValue;
			}

			lexer.next();
		}

		return factory.stringLiteral(p, string);
	}

    /**
     * The branch is chosen by token kind. Tokens 3 to 5 are narrowed to int, token 7 is narrowed
     * from double to float, and tokens 71 to 73 build their literals with a null string.
     */
    final Expr parseLiteral() {
        Expr parameter;
        int p;

        p = lexer.position;

        switch (lexer.token) {
        case 2:
            parameter = parseStringLiteral();
            break;
        case 3:
        case 4:
        case 5:
            parameter = factory.intLiteral(p, (int) lexer.longValue);
            lexer.next();
            break;
        case 6:
            parameter = factory.longLiteral(p, lexer.longValue);
            lexer.next();
            break;
        case 7:
            parameter = factory.floatLiteral(p, (float) lexer.doubleValue);
            lexer.next();
            break;
        case 8:
            parameter = factory.doubleLiteral(p, lexer.doubleValue);
            lexer.next();
            break;
        case 9:
            parameter = factory.decimalLiteral(p, lexer.decimalValue);
            lexer.next();
            break;
        case 47:
            lexer.next();
            expect(2);
            parameter = factory.dateLiteral(p, lexer.stringValue);
            break;
        case 48:
            lexer.next();
            expect(2);
            parameter = factory.timeLiteral(p, lexer.stringValue);
            break;
        case 49:
            lexer.next();
            expect(2);
            parameter = factory.timestampLiteral(p, lexer.stringValue);
            break;
        case 53:
            parameter = factory.booleanLiteral(p, true);
            lexer.next();
            break;
        case 54:
            parameter = factory.booleanLiteral(p, false);
            lexer.next();
            break;
        case 71:
            parameter = factory.dateLiteral(p, (String) null);
            lexer.next();
            break;
        case 72:
            parameter = factory.timeLiteral(p, (String) null);
            lexer.next();
            break;
        case 73:
            parameter = factory.timestampLiteral(p, (String) null);
            lexer.next();
            break;
        case 123:
        case 124:
            // Tokens 123 and 124 both wrap the lexer's bytes in a new stream for a binary literal.
            parameter = factory.binaryLiteral(p, new ByteArrayInputStream(lexer.bytesValue));
            lexer.next();
            break;
        default:
            // Any token that cannot start an expression reaches this branch, including a second
            // sign after parseUnary and a second leading token 58.
            QueryError.throwIllegalExprStart(p, KeywordTable.tokenName(lexer.token));
            parameter = null;
            break;
        }

        return parameter;
    }

	// Primary ::= SimpleExpr | '(' OrExpr ')' | '(' QueryExpr ')' | Parameter | built-in function
	//           | '{' EscapeSequence '}' | Literal

	private final Expr parsePrimary() {
		Expr parameter;
		int p;

		p = lexer.position;

		switch (lexer.token) {
		case 1:
			parameter = parseSimpleExpr();
			break;

		// A parenthesized expression, or a subquery if that fails.

		case 13: {
			// The mark is taken after token 13, so a retry restarts right inside the parenthesis.
			lexer.next();

			int[] saved = lexer.mark();
			// The pending size is recorded so that parameters from a failed trial can be removed
			// before the retry.
			int savedCount = pending == null ? 0 : pending.size;

			try {
				parameter = parseOr();
				expect(14);
			} catch (QueryError e1) {
				// If the text is not an expression, it is parsed again as a query expression,
				// which must yield a single value according to checkScalar.
				lexer.reset(saved);
				restorePending(savedCount);
				try {
					parameter = parseUnion(false);
					expect(14);
					parameter.checkScalar();
				} catch (QueryError e2) {
					// The error that reached further wins, and the expression error wins a tie.
					// For example, in (SELECT a FROM t) the expression attempt fails at token 55
					// and the query attempt succeeds.
					if (e1.getPosition() < e2.getPosition()) {
						throw e2;
					}
					throw e1;
				}
			}
			break;
		}

		case 18:
			lexer.next();
			parameter = factory.parameter(p, (InternedString) null);
			addPending(parameter);
			break;

		case 21:
			lexer.next();
			parameter = factory.parameter(p, parseIdentifier());
			addPending(parameter);
			break;

		// The pattern comes first and the source follows token 62. No start argument is built in
		// this form.
		case 35: {
			lexer.next();
			expect(13);
			Expr pattern = parseExpression();
			expect(62);
			Expr source = parseExpression();
			expect(14);
			parameter = factory.locate(p, pattern, source, null);
			break;
		}

		case 60: {
			lexer.next();
			expect(13);
			Expr value = parseExpression();
			expect(56);
			Expr start = parseExpression();
			Expr length = null;

			// The length part is optional and is introduced by token 61.
			if (lexer.token == 61) {
				lexer.next();
				length = parseExpression();
			}

			expect(14);
			parameter = factory.substring(p, value, start, length);
			break;
		}

		case 63: {
			lexer.next();

			boolean left = true;
			boolean right = true;
			expect(13);
			// Tokens 64 to 66 are optional. Token 64 clears right, token 65 clears left, and token
			// 66 keeps both sides.
			if (64 <= lexer.token && lexer.token <= 66) {
				if (lexer.token == 64) {
					right = false;
				} else if (lexer.token == 65) {
					left = false;
				}
				lexer.next();
			}
			Expr start = null;
			Expr value = parseExpression();
			// If token 56 follows, the first expression becomes the start argument and the second
			// the value being trimmed.
			if (lexer.token == 56) {
				expect(56);
				start = value;
				value = parseExpression();
			}

			expect(14);
			parameter = factory.trim(p, value, start, left, right);
			break;
		}

		case 67:
			lexer.next();
			expect(13);
			parameter = factory.lower(p, parseExpression());
			expect(14);
			break;

		case 68:
			lexer.next();
			expect(13);
			parameter = factory.upper(p, parseExpression());
			expect(14);
			break;

		case 69:
		case 70:
			lexer.next();
			expect(13);
			parameter = factory.length(p, parseExpression());
			expect(14);
			break;

		case 95:
		case 96:
		case 97:
		case 98:
		case 99:
			// Each of tokens 95 to 99 is passed to parseAggregate as the function code, and that
			// method consumes the token.
			parameter = parseAggregate(lexer.token);
			break;

		case 113: {
			lexer.next();
			expect(13);

			// Only tokens 114 to 121 are valid fields, and the chosen token itself is passed to
			// the factory as the field code.
			switch (lexer.token) {
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
				break;
			default:
				QueryError.throwInvalidExtractField(lexer.position);
				break;
			}

			int field = lexer.token;
			lexer.next();
			expect(56);
			parameter = factory.extract(p, field, parseExpression());
			expect(14);
			break;
		}

		case 122:
			parameter = parseDefault();
			break;

		// Token 146 opens an escape sequence that must be closed by token 147.
		case 146:
			lexer.next();
			parameter = parseTypedLiteral(p);
			expect(147);
			break;

		case 151:
			lexer.next();
			expect(13);
			parameter = factory.abs(p, parseExpression());
			expect(14);
			break;

		case 152:
			lexer.next();
			expect(13);
			parameter = factory.unaryFunction(p, parseExpression());
			expect(14);
			break;

		// Token 165 takes no parentheses or arguments.
		case 165:
			parameter = factory.niladicFunction(p);
			lexer.next();
			break;

		default:
			parameter = parseLiteral();
			break;
		}

		return parameter;
	}

	// EscapeSequence ::= FN Function | D String | T String | TS String

	private final Expr parseTypedLiteral(int p) {
		Expr literal;
		InternedString name;

		// An escape must start with an identifier; any other token is reported as unrecognized.
		if (lexer.token != 1) {
			QueryError.throwUnrecognizedEscape(lexer.position);
		}

		name = lexer.identifier;
		// Names are compared by their offset against the interned constants, not by text.
		if (name.offset == InternedString.FN.offset) {
			lexer.next();
			// The FN form returns directly because parseNamedFunction consumes the function's own
			// closing token.
			return parseNamedFunction(p);
		} else if (name.offset == InternedString.D.offset) {
			lexer.next();
			// The date, time and timestamp forms each require a string token after the name.
			expect(2);
			literal = factory.dateLiteral(p, lexer.stringValue);
		} else if (name.offset == InternedString.T.offset) {
			lexer.next();
			expect(2);
			literal = factory.timeLiteral(p, lexer.stringValue);
		} else if (name.offset == InternedString.TS.offset) {
			lexer.next();
			expect(2);
			literal = factory.timestampLiteral(p, lexer.stringValue);
		} else {
			QueryError.throwUnrecognizedEscape(lexer.position);
			literal = null;
		}

		return literal;
	}

	// Function ::= Name '(' Arguments ')' inside an escape sequence

	private final Expr parseNamedFunction(int p) {
		Expr outProjection;
		int id;
		int position;
		InternedString name;

		id = lexer.token;
		position = lexer.position;
		outProjection = null;
		name = null;
		// Only tokens 1 and 151 carry a name to compare. The other accepted tokens are matched by
		// code alone.
		if (id == 1 || id == 151) {
			name = lexer.identifier;
		}

		// The name token and token 13 are consumed before any arguments. Every form here separates
		// its arguments with token 11.
		lexer.next();
		expect(13);

		switch (id) {
		case 151:
		case 1:
			if (name.offset == InternedString.ABS.offset) {
				outProjection = factory.abs(p, parseExpression());
			} else if (name.offset == InternedString.LCASE.offset) {
				outProjection = factory.lower(p, parseExpression());
			} else if (name.offset == InternedString.UCASE.offset) {
				outProjection = factory.upper(p, parseExpression());
			} else if (name.offset == InternedString.LENGTH.offset) {
				outProjection = factory.length(p, parseExpression());
			} else if (name.offset == InternedString.LTRIM.offset) {
				outProjection = factory.trim(p, parseExpression(), null, true, false);
			} else if (name.offset == InternedString.RTRIM.offset) {
				outProjection = factory.trim(p, parseExpression(), null, false, true);
			} else if (name.offset == InternedString.LOCATE.offset) {
				Expr expr1 = parseExpression();
				// The third argument is optional and starts after a second token 11.
				expect(11);
				Expr expr2 = parseExpression();
				Expr expr3;
				if (lexer.token != 11) {
					expr3 = null;
				} else {
					lexer.next();
					expr3 = parseExpression();
				}
				outProjection = factory.locate(p, expr1, expr2, expr3);
			} else if (name.offset == InternedString.CONCAT.offset) {
				Expr expr = parseExpression();
				expect(11);
				Expr second = parseExpression();
				outProjection = factory.concat(p, expr, second);
			} else if (name.offset == InternedString.CURDATE.offset) {
				outProjection = factory.dateLiteral(p, (String) null);
			} else if (name.offset == InternedString.CURTIME.offset) {
				outProjection = factory.timeLiteral(p, (String) null);
			} else if (name.offset == InternedString.NOW.offset) {
				outProjection = factory.timestampLiteral(p, (String) null);
			} else if (name.offset == InternedString.DAYOFMONTH.offset) {
				// DAYOFMONTH becomes an extract with field code 116. Token 116 is not among the
				// field tokens accepted by the case further down.
				outProjection = factory.extract(p, 116, parseExpression());
			} else if (name.offset == InternedString.CONVERT.offset) {
				Expr expr = parseExpression();
				expect(11);
				// The target type after token 11 is read by the subclass's parseTargetType.
				ColumnSpec cv = parseTargetType();
				outProjection = factory.cast(p, expr, cv);
			} else {
				QueryError.throwUnrecognizedEscape(position);
			}
			break;

		case 60:
			// Unlike the token 60 form in parsePrimary, this form requires all three arguments.
			Expr value = parseExpression();
			expect(11);
			Expr start = parseExpression();
			expect(11);
			Expr length = parseExpression();
			outProjection = factory.substring(p, value, start, length);
			break;

		case 114:
		case 115:
		case 117:
		case 118:
		case 119:
			outProjection = factory.extract(p, id, parseExpression());
			break;

		case 152:
			outProjection = factory.unaryFunction(p, parseExpression());
			break;

		case 165:
			outProjection = factory.niladicFunction(p);
			break;

		default:
			QueryError.throwUnrecognizedEscape(position);
			break;
		}

		// Every form ends with token 14, checked here for all branches.
		expect(14);

		return outProjection;
	}

    // Unary ::= [ '-' | '+' ] Primary

    private final Expr parseUnary() {
        int operator;
        int p;

        // At most one sign is read, and the operand is always a primary, so two signs in a row
        // fail in parseLiteral.
        if (lexer.token != 30 && lexer.token != 31) {
            return parsePrimary();
        }

        operator = lexer.token;
        p = lexer.position;
        lexer.next();

        return factory.unary(p, operator, parsePrimary());
    }

	// Term ::= Unary [ Operator Unary ] ...
	// Token 34 builds a concatenation, the other operators an arithmetic expression.

	private final Expr parseAdditive() {
        Expr left;
        int operator;
        int p;

        left = parseUnary();
        // Tokens 34, 32 and 33 bind tighter than tokens 30 and 31, which parseExpression handles.
        // Chains are built left to right.
        while (lexer.token == 34 || lexer.token == 32 || lexer.token == 33) {
            operator = lexer.token;
            p = lexer.position;
            lexer.next();
            // Token 34 builds a concatenation node. The other two tokens are passed to the factory
            // as arithmetic operators.
            if (operator == 34) {
                left = factory.concat(p, left, parseUnary());
            } else {
                left = factory.arithmetic(p, operator, left, parseUnary());
            }
        }

        return left;
    }

	// Expression ::= Term [ ( '+' | '-' ) Term ] ...

    final Expr parseExpression() {

        Expr left;
        int operator;
        int p;

        left = parseAdditive();
        // For example, a 30 b 32 c becomes arithmetic(30, a, arithmetic(32, b, c)), because
        // parseAdditive takes b 32 c as a single operand.
        while (lexer.token == 30 || lexer.token == 31) {
            operator = lexer.token;
            p = lexer.position;
            lexer.next();
            left = factory.arithmetic(p, operator, left, parseAdditive());
        }

        return left;
    }

	// BetweenPredicate ::= Expression [ NOT ] BETWEEN Expression AND Expression

	private final Expr parseBetween(int p, Expr left) {
		Expr low;
		Expr high;

		// The predicate token is skipped first. Both bounds are full expressions, so token 23
		// between them is not read as a logical AND.
		lexer.next();

		low = parseExpression();
		expect(23);

		high = parseExpression();
		left = factory.between(p, left, low, high);

		return left;
	}

    // LikePredicate ::= Expression [ NOT ] LIKE Expression [ ESCAPE Expression | '{' ESCAPE Expression '}' ]

    private final Expr parseLike(int p, Expr left) {
        Expr pattern;
        Expr escape;

        lexer.next();
        pattern = parseExpression();
        escape = null;
        boolean odbc = false;

        // Token 146 opens an escaped form. Inside it, token 101 with an escape expression is
        // required and must be followed by token 147.
        if (lexer.token == 146) {
            lexer.next();
            odbc = true;
        }
        // Without braces the escape part is optional, and escape stays null when it is absent.
        if (lexer.token == 101) {
            lexer.next();
            escape = parseExpression();
        } else if (odbc) {
            expect(101);
        }

        if (odbc) {
            expect(147);
        }

        return factory.like(p, left, pattern, escape);
    }

	// INPredicate ::= Expression [ NOT ] IN '(' Expression { ',' Expression } ')'
	// | Expression [ NOT ] IN '(' QueryExpr ')'

	private final Expr parseInList(int p, Expr left) {
		lexer.next();

		// The mark is taken after token 62 but before token 13. If token 13 itself is missing, the
		// error is thrown before the try block.
		int[] saved = lexer.mark();
		int savedCount = pending == null ? 0 : pending.size;
		boolean list;
		list = false;

        expect(13);

		ExprList relation = ExprList.acquire();
		try {
			relation.add(parseExpression());
			while (lexer.token != 14) {
				expect(11);
				// list becomes true as soon as a second value begins. After that point a failure
				// is a definite error and is never retried as a query.
				list = true;
				relation.add(parseExpression());
			}
			expect(14);
		} catch (QueryError e1) {
			if (list) {
				throw e1;
			}

			// Any partial values are dropped, the lexer goes back before token 13, and pending is
			// trimmed. lexer.next then skips token 13 again before the query attempt.
			relation.clear();
			lexer.reset(saved);
			restorePending(savedCount);
			lexer.next();

			try {
				relation.add(parseUnion(false));
				expect(14);
			} catch (QueryError e2) {
				// The error that reached further wins, and the value-list error wins a tie. For
				// example, x IN (SELECT y FROM t) fails as a value list at its first token and is
				// then parsed as a query.
				if (e1.getPosition() < e2.getPosition()) {
					throw e2;
				}

				throw e1;
			}
		}

		left = factory.inList(p, left, relation);

		return left;
	}

	// Predicate ::= Expression IN ... | BETWEEN ... | LIKE ...

	private final Expr parsePredicateSuffix(int p, Expr left) {
		switch (lexer.token) {
		case 62:
			return parseInList(p, left);
		case 91:
			return parseBetween(p, left);
		case 100:
			return parseLike(p, left);
		}

		// Any other token is reported as if token 91 had been expected.
		expect(91);
		return null;
	}

	// Comparison ::= EXISTS '(' QueryExpr ')'
	//              | Expression [ CompOp [ ALL | SOME | ANY ] ( Expression | '(' QueryExpr ')' ) ]
	//              | Expression [ NOT ] Predicate | Expression IS [ NOT ] ( NULL | TRUE | FALSE | UNKNOWN )

	private final Expr parseComparison() {
		int p;
		Expr left;

        // Token 156 starts an EXISTS predicate, which has no left operand.
        if (lexer.token == 156) {
            return parseExists();
        }

		left = parseExpression();
		// p is the position of the operator token, which becomes the position of the resulting
		// node.
		p = lexer.position;

		switch (lexer.token) {
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			int operator = lexer.token;
			lexer.next();

			// Tokens 79, 166 and 167 make the comparison quantified. The right side must then be a
			// query in parentheses, and only token 79 sets the flag passed to the factory.
			switch (lexer.token) {
			case 79:
			case 166:
			case 167:
				int quantifier = lexer.token;
				lexer.next();
				expect(13);
				Query predSubquery = parseUnion(false);
				expect(14);
				return factory.quantifiedComparison(p, quantifier == 79, operator, left, predSubquery);
			default:
				// Only one comparison operator is taken, so a second one is left unconsumed for
				// the caller.
				return factory.comparison(p, operator, left, parseExpression());
			}

		// A token 58 between the operand and a predicate negates that predicate. The NOT node gets
		// the position of the token after 58.
		case 58:
			lexer.next();
			int nOP = lexer.position;
			return factory.not(nOP, parsePredicateSuffix(p, left));

		case 62:
		case 91:
		case 100:
			return parsePredicateSuffix(p, left);
		case 81:
			return parseIsPredicate(p, left);
		}

		return left;
	}

    // IsPredicate ::= Expression IS [ NOT ] ( NULL | TRUE | FALSE | UNKNOWN )
    
    private final Expr parseIsPredicate(int p, Expr left) {
        // lexer.next skips the IS token. nOP is taken afterwards, so any NOT node gets the
        // position of the token after IS.
        lexer.next();
		int n = 0;
		int nOP = lexer.position;

		if (lexer.token == 58) {
			lexer.next();
			n = 1;
		}

		switch (lexer.token) {
		case 52:
			left = factory.isNull(p, left);
			break;

		case 53:
		case 54:
		case 82:
			left = factory.isTruthValue(p, left, lexer.token);
			break;

		default:
			expect(52);
			break;
		}

		// The value token is consumed here after the switch, for both recognized branches.
		lexer.next();
		if (n != 0) {
			left = factory.not(nOP, left);
		}

		return left;
	}

	// Exists ::= EXISTS '(' QueryExpr ')'

	private final Expr parseExists() {
		int p;
		Query query;

		p = lexer.position;
		lexer.next();

		expect(13);

		query = parseUnion(false);

		expect(14);

		return factory.exists(p, query);
	}

	// NotExpr ::= [ NOT ] Comparison

	private final Expr parseNot() {
		int p;

		// At most one leading token 58 is read here. A second one falls through parseComparison to
		// parseLiteral and is reported.
		if (lexer.token != 58) {
			return parseComparison();
		}

		p = lexer.position;
		lexer.next();

		return factory.not(p, parseComparison());
	}

	// AndExpr ::= NotExpr [ AND NotExpr ] ...

	private final Expr parseAnd() {
		Expr left;
		int p;

		left = parseNot();
		// Token 23 binds tighter than token 22 in parseOr. Both build their chains left to right.
		while (lexer.token == 23) {
			p = lexer.position;
			lexer.next();
			left = factory.and(p, left, parseNot());
		}

		return left;
	}

	// OrExpr ::= AndExpr [ OR AndExpr ] ...

	private final Expr parseOr() {
		Expr left;
		int p;

		left = parseAnd();
		while (lexer.token == 22) {
			p = lexer.position;
			lexer.next();
			left = factory.or(p, left, parseAnd());
		}

		return left;
	}

	// SelectStmt ::= QueryExpr [ ORDER BY SortList ] [ FOR UPDATE ]

	final QueryNode parseStatement() {
		QueryNode result;
		int id;
		Query query;
		ExprList columns;
		int p;

		p = lexer.position;

		// The first select on this path may take INTO because subQuery is true.
		query = parseUnion(true);
		// A statement-form result is wrapped as it stands and takes no ordering or token 61
		// clause.
		if (query.isStatement()) {
			return factory.statement(p, query.toStatement(), pending);
		}

		columns = null;
		if (lexer.token == 102) {
			lexer.next();
			expect(93);
			// Sort items here may take a direction, unlike GROUP BY items.
			columns = parseSortList(false);
		}

		id = 0;
		if (lexer.token == 61) {
			lexer.next();
			expect(105);
			// id is 105 only when tokens 61 and 105 both follow. Otherwise it stays 0.
			id = 105;
		}

		result = factory.selectStatement(p, query, columns, id, pending);

		return result;
	}

    // Parses a complete statement; trailing semicolons are skipped.

    QueryNode parse(String cmd, SqlDialect dialect) {
        QueryNode node;
        // The dialect is passed again on each parse, in addition to the one given to configure.
        lexer.init(cmd, dialect);
        // Pending is cleared first, so parameters left by an earlier parse that ended in an error
        // do not carry over.
        clearPending();

        // Only token 55 is accepted here; any other first token is reported as a mismatch against
        // it.
        switch (lexer.token) {
        case 55:
            node = parseStatement();
            break;
        default:
            node = null;
            expect(55);
            break;
        }
        // Any number of trailing token 12 are skipped before the end check.
        while (lexer.token == 12) {
            lexer.next();
        }
        if (lexer.token != 126) {
            QueryError.throwEofExpected(lexer.position);
        }

        // The list has already been handed to the statement node, so only the field is reset.
        clearPending();
        return node;
    }

	// Returns true if the given string is a reserved word.

	final boolean isReserved(String key) {
		return lexer.isReserved(key);
	}

    /**
     * Dialect and locale settings are delegated entirely to the lexer.
     */
    final void configure(SqlDialect dialect, Locale locale) {
        lexer.configure(dialect, locale);
    }

	// Clears the list of pending statement parameters.

	final void clearPending() {
		pending = null;
	}

	// Creates an abstract SQL parser

	AbstractSqlParser(ExprBuilder f) {
		// Each parser owns one lexer, and all its methods share the lexer and pending fields, so
		// one instance can parse only one statement at a time.
		this.factory = f;
		lexer = new KeywordTable();
	}
}
