/*
 * Builds each kind of parse-tree node through one method, so a parser needs only this object to
 * turn statements, queries, select lists, references, literals, operators and functions into
 * nodes. Each method passes its arguments straight to one node constructor, except unary, which
 * may return its operand. Statement methods return QueryNode, query methods return Query and the
 * rest return Expr, which fixes where each result can be used. ExprList.foldOr and foldConcat call
 * or and concat to chain list items.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * Factory for parse-tree nodes; every method takes the source position as its first argument,
 * and callers such as InsertStatement pass 0 when the node has no source text.
 */
class ExprBuilder {
    // Statements

    QueryNode selectStatement(int p, Query query, ExprList orderBy, int forUpdate, ExprList pending) {
        // Wraps the query together with its ORDER BY list, the forUpdate value and the pending
        // list, all passed on unchanged.
        return new SelectExpr(p, query, orderBy, forUpdate, pending);
    }

    /** SELECT ... INTO: the select itself and the statement parameters. */
    QueryNode statement(int p, SelectQuery select, ExprList pending) {
        // Yields a ScalarSubqueryExpr, typed as a statement node.
        return new ScalarSubqueryExpr(p, select, pending);
    }

    QueryNode insertValues(int p, Query table, ExprList columns, Query values, ExprList pending) {
        // The values query is kept apart from the column list; InsertStatement fills missing
        // values from column defaults when it compiles.
        return new InsertStatement(p, table, columns, values, pending);
    }

    QueryNode insertQuery(int p, Query table, ExprList columns, Query query, ExprList pending) {
        // Same shape as insertValues, but the rows come from a query and the node is an
        // InsertSelect.
        return new InsertSelect(p, table, columns, query, pending);
    }

    QueryNode update(int p, Query table, ExprList assignments, Expr where, ExprList pending) {
        // Keeps the target, the assignment list, the where condition and the pending list in one
        // UpdateNode.
        return new UpdateNode(p, table, assignments, where, pending);
    }

    QueryNode delete(int p, Query table, Expr where, ExprList pending) {
        // The where argument is passed to DeleteStatement as given.
        return new DeleteStatement(p, table, where, pending);
    }

    /** LOCK of a list of tables. */
    QueryNode tableList(int p, ExprList tables) {
        // The table list goes into an OrderedExprs node as given.
        return new OrderedExprs(p, tables);
    }

    /** SET AUTOCOMMIT ON|OFF. */
    QueryNode newFlagClause(int p, boolean on) {
        // The flag value is the only content of the BooleanNode.
        return new BooleanNode(p, on);
    }

    /** ROLLBACK [WORK]. */
    QueryNode newRollback(int p) {
        // SavepointStatement carries only the position; when evaluated it rolls back to a null
        // savepoint.
        return new SavepointStatement(p);
    }

    /** COMMIT [WORK]. */
    QueryNode newCommit(int p) {
        return new EmptyExpr(p);
    }

    /** CREATE TABLE. */
    QueryNode newInsert(int p, InternedString table, ExprList columns, Vector constraints, Vector indexes) {
        // By its constructor's parameter order, ColumnListNode takes constraints as its groupList
        // and indexes as its orderList. It hands both to the model when it creates the table.
        return new ColumnListNode(p, table, columns, constraints, indexes);
    }

    /** ALTER TABLE; the arguments go to TableCreateNode in the same order. */
    QueryNode newUpdate(int p, InternedString table, ExprList columns, Vector columnDrops, Vector defaultDrops,
                        ExprList defaultValues, Vector constraints, Vector indexes, Vector indexDrops, Vector extra) {
        return new TableCreateNode(p, table, columns, columnDrops, defaultDrops, defaultValues, constraints,
                                   indexes, indexDrops, extra);
    }

    /** CREATE INDEX. */
    QueryNode newRelation(int p, InternedString table, SortDescriptor sort) {
        // The sort descriptor goes into the SortNode unchanged.
        return new SortNode(p, table, sort);
    }

    /** CREATE JAVA_METHOD name AS 'class.method'. */
    QueryNode newParameterDecl(int p, InternedString name, Expr body) {
        // Binds the name to the body expression in an AddMethodStatement.
        return new AddMethodStatement(p, name, body);
    }

    /** DROP JAVA_METHOD. */
    QueryNode newDropKeyword(int p, InternedString name) {
        return new DropMethodNode(p, name);
    }

    /** DROP TABLE. */
    QueryNode newDropTarget(int p, InternedString table) {
        // A ColumnRef node that carries only the table name.
        return new ColumnRef(p, table);
    }

    /** DROP INDEX index ON table. */
    QueryNode newDropPair(int p, InternedString table, InternedString index) {
        // The table name is passed to SetVariableNode before the index name.
        return new SetVariableNode(p, table, index);
    }

    /** [? =] CALL method(args). */
    QueryNode newCreate(int p, MethodCallExpr call, ValueExpr result, ExprList pending) {
        // The call, the result parameter and the pending list go into one ResultSetExpr.
        return new ResultSetExpr(p, call, result, pending);
    }

    // Queries

    Query select(int p, boolean distinct, ExprList items, ExprList into, ExprList from, Expr where,
                 ExprList groupBy, Expr having) {
        // Passes every clause of the select, the INTO list included, to SelectQuery in parse
        // order.
        return new SelectQuery(p, distinct, items, into, from, where, groupBy, having);
    }

    Query setOperation(int p, int op, boolean all, Query left, Query right) {
        // op and the all flag go to SetQuery together with both operands, in source order.
        return new SetQuery(p, op, all, left, right);
    }

    Query join(int p, boolean natural, int op, Query left, Query right, ExprList using, Expr on) {
        // Carries both join condition forms, a USING list and an ON expression, to JoinQuery along
        // with the natural flag.
        return new JoinQuery(p, natural, op, left, right, using, on);
    }

    Query tableRef(int p, InternedString table, InternedString owner, InternedString catalog, InternedString alias) {
        // Name parts run from the table outward to the catalog and end with the alias, the same
        // order that columnRef and functionCall use.
        return new AliasSpec(p, table, owner, catalog, alias);
    }

    /** A VALUES row; a null list gives a row whose values the caller fills in. */
    Query values(int p, ExprList row) {
        return new SelectColumns(p, row);
    }

    // Select list, keys and assignments

    Expr selectItem(int p, Expr value, InternedString alias) {
        // Pairs a select-list value with its alias in an ExprNode.
        return new ExprNode(p, value, alias);
    }

    Expr sortItem(int p, Expr value, int ordinal, boolean descending) {
        // Holds the key value, its ordinal and the descending flag in an OrderKey.
        return new OrderKey(p, value, ordinal, descending);
    }

    Expr assignment(int p, Expr column, Expr value) {
        // Column and value of one SET assignment, as a ColumnAssignExpr.
        return new ColumnAssignExpr(p, column, value);
    }

    Expr updateValue(int p, Expr value) {
        // Wraps a value in an OrderExpr; InsertStatement uses such a wrapper for each column
        // default it fills in, and later reads the wrapper's typeInfo and child.
        return new OrderExpr(p, value);
    }

    /** A column definition of CREATE or ALTER TABLE. */
    Expr newAssignment(int p, InternedString name, ColumnSpec type, Expr defaultValue, boolean notNull,
                       boolean autoIncrement) {
        return new ColumnDefExpr(p, name, type, defaultValue, notNull, autoIncrement);
    }

    // References

    Expr columnRef(int p, InternedString column, InternedString table, InternedString owner, InternedString catalog) {
        // InsertStatement builds such a reference, with null table, owner and catalog, to name a
        // defaulted column.
        return new ColumnExpr(p, column, table, owner, catalog);
    }

    Expr functionCall(int p, InternedString name, InternedString table, InternedString owner, InternedString catalog,
                      ExprList args) {
        // A function name qualified like a column becomes a MethodCallExpr together with its
        // argument list.
        return new MethodCallExpr(p, name, table, owner, catalog, args);
    }

    Expr parameter(int p, InternedString name) {
        return new ValueExpr(p, name);
    }

    Expr newNamedParam(int p, InternedString name) {
        // Gives the same ValueExpr as parameter does for the same arguments.
        return new ValueExpr(p, name);
    }

    // Literals

    Expr nullLiteral(int p) {
        // Each literal method below wraps one value in its matching literal node without
        // converting it.
        return new NullExpr(p);
    }

    Expr stringLiteral(int p, String value) {
        return new StringLiteral(p, value);
    }

    Expr intLiteral(int p, int value) {
        // intLiteral and literal(int) both yield an IntLiteral, whose type code is set when it
        // compiles.
        return new IntLiteral(p, value);
    }

    Expr longLiteral(int p, long value) {
        return new LongExpr(p, value);
    }

    Expr floatLiteral(int p, float value) {
        return new FloatLiteral(p, value);
    }

    Expr doubleLiteral(int p, double value) {
        return new DoubleExpr(p, value);
    }

    Expr decimalLiteral(int p, BigDecimal value) {
        return new BigDecimalExpr(p, value);
    }

    Expr booleanLiteral(int p, boolean value) {
        return new BooleanLiteral(p, value);
    }

    Expr binaryLiteral(int p, InputStream value) {
        // The stream is stored as given and is not read here.
        return new BinaryLiteral(p, value);
    }

    Expr literal(int p, byte value) {
        // A byte value keeps its own node type, ByteLiteral, rather than widening to int.
        return new ByteLiteral(p, value);
    }

    Expr literal(int p, short value) {
        return new ShortLiteral(p, value);
    }

    Expr literal(int p, int value) {
        return new IntLiteral(p, value);
    }

    Expr literal(int p, long value) {
        return new LongExpr(p, value);
    }

    Expr literal(int p, float value) {
        return new FloatLiteral(p, value);
    }

    Expr literal(int p, double value) {
        return new DoubleExpr(p, value);
    }

    Expr literal(int p, BigDecimal value) {
        return new BigDecimalExpr(p, value);
    }

    Expr literal(int p, InputStream value) {
        return new BinaryLiteral(p, value);
    }

    /** Null text means CURRENT_DATE. */
    Expr dateLiteral(int p, String text) {
        return new DateLiteral(p, text);
    }

    Expr timeLiteral(int p, String text) {
        // With null text, TimeLiteral takes the current time once, at its first compile.
        return new TimeLiteral(p, text);
    }

    Expr timestampLiteral(int p, String text) {
        // With null text, TimestampLiteral takes the current time once, at its first compile.
        return new TimestampLiteral(p, text);
    }

    // Operators

    Expr or(int p, Expr left, Expr right) {
        return new AndOrExpr(p, left, right);
    }

    Expr and(int p, Expr left, Expr right) {
        return new AndExpr(p, left, right);
    }

    Expr not(int p, Expr value) {
        return new NotExpr(p, value);
    }

    Expr comparison(int p, int op, Expr left, Expr right) {
        return new CompareExpr(p, op, left, right);
    }

    /** op ALL|ANY|SOME (query); all is true for ALL. */
    Expr quantifiedComparison(int p, boolean all, int op, Expr left, Query query) {
        return new PredicateExpr(p, all, op, left, query);
    }

    Expr between(int p, Expr value, Expr low, Expr high) {
        // BETWEEN keeps its three operands in a SplitExpr, with the tested value first.
        return new SplitExpr(p, value, low, high);
    }

    Expr like(int p, Expr value, Expr pattern, Expr escape) {
        return new LikeExpr(p, value, pattern, escape);
    }

    Expr inList(int p, Expr value, ExprList list) {
        // The IN list stays an ExprList inside the InExpr.
        return new InExpr(p, value, list);
    }

    Expr isNull(int p, Expr value) {
        return new IsNullExpr(p, value);
    }

    /** IS [NOT] TRUE|FALSE|UNKNOWN; the token names the truth value. */
    Expr isTruthValue(int p, Expr value, int token) {
        return new UnaryLogicalExpr(p, value, token);
    }

    Expr exists(int p, Query query) {
        return new ExistsExpr(p, query);
    }

    /** + - * / on numbers, and + - on dates and times. */
    Expr arithmetic(int p, int op, Expr left, Expr right) {
        return new ArithmeticExpr(p, op, left, right);
    }

    /** Unary minus or plus; plus leaves the value as it is. */
    Expr unary(int p, int op, Expr value) {
        // Opcode 31 wraps the operand in a NegateExpr; any other op returns the operand itself, so
        // no node is added.
        return (op == 31) ? new NegateExpr(p, value) : value;
    }

    Expr concat(int p, Expr left, Expr right) {
        return new ConcatExpr(p, left, right);
    }

    // Functions

    Expr cast(int p, Expr value, ColumnSpec type) {
        return new CastExpr(p, value, type);
    }

    Expr locate(int p, Expr pattern, Expr source, Expr start) {
        // Operands go in pattern, source, start order, the same order PositionExpr takes.
        return new PositionExpr(p, pattern, source, start);
    }

    Expr substring(int p, Expr value, Expr start, Expr length) {
        return new SubstringExpr(p, value, start, length);
    }

    Expr trim(int p, Expr value, Expr chars, boolean leading, boolean trailing) {
        // Passes the character operand and the leading and trailing flags to TrimExpr.
        return new TrimExpr(p, value, chars, leading, trailing);
    }

    Expr lower(int p, Expr value) {
        return new LowerExpr(p, value);
    }

    Expr upper(int p, Expr value) {
        return new UpperExpr(p, value);
    }

    Expr length(int p, Expr value) {
        return new LengthExpr(p, value);
    }

    Expr extract(int p, int field, Expr value) {
        // field selects the part to extract and goes to DatePartExpr unchanged.
        return new DatePartExpr(p, field, value);
    }

    Expr abs(int p, Expr value) {
        // ABS becomes an ExprWrapper, which at evaluation applies abs2 to any non-null value of
        // its operand.
        return new ExprWrapper(p, value);
    }

    /** SQRT. */
    Expr unaryFunction(int p, Expr value) {
        return new SqrtExpr(p, value);
    }

    /** USER. */
    Expr niladicFunction(int p) {
        return new UserNameExpr(p);
    }

    Expr aggregate(int p, int op, boolean distinct, Expr value) {
        return new AggregateExpr(p, op, distinct, value);
    }

    Expr coalesce(int p, ExprList args) {
        // All COALESCE arguments stay together in one list inside the CoalesceExpr.
        return new CoalesceExpr(p, args);
    }
}
