/*
 * Parses one statement string into a QueryNode tree: parse primes the lexer, dispatches on the
 * first token to a per-statement method, and then requires that only 12 tokens remain before the
 * end token 126. Each parse method reads tokens from the shared lexer, consuming them with next,
 * expect or accept, and hands the pieces to the factory, which builds the nodes. Table definitions
 * and alterations collect column and constraint descriptors into Vectors owned by the caller,
 * which the nested methods fill as a side effect. The pending list is cleared at the start and end
 * of each parse, so values added to it while parsing, as parseCreate does, do not carry over to
 * the next statement.
 */
package com.borland.datastore.query;

import java.util.Vector;

// Statement parser; expressions and shared token handling come from AbstractSqlParser.
class QueryParser extends AbstractSqlParser {
  /**
   * Reads a keyword, then 159, then a flag token: 87 gives true and 161 gives false, and any other
   * token is reported through expect(87).
   */
  private final QueryNode parseFlagClause() {
    int pos = lexer.position;
    lexer.next();
    expect(159);
    boolean _flag = false;
    if (lexer.token == 87)
      _flag = true;
    else if (lexer.token == 161)
      _flag = false;
    else
      expect(
        87);

    lexer.next();
    return factory.newFlagClause(pos, _flag);
  }

  /**
   * Consumes the leading keyword and one optional 160; nothing else belongs to the statement, so
   * parse checks for the end right after.
   */
  private final QueryNode parseRollback() {
    int pos = lexer.position;
    lexer.next();
    if (lexer.token == 160)
      lexer.next();
    return factory.newRollback(pos);
  }

  /**
   * Same shape as parseRollback: the keyword and an optional 160.
   */
  private final QueryNode parseCommit() {
    int pos = lexer.position;
    lexer.next();
    if (lexer.token == 160)
      lexer.next();
    return factory.newCommit(pos);
  }

  /**
   * Parses keyword, 13, an expression, 59, a type and 14 into a cast node; the value may be any
   * expression, and the target type is read by parseTargetType with its optional size and scale.
   */
  Expr parseDefault() {
    int pos = lexer.position;
    lexer.next();
    expect(13);
    Expr _value = parseExpression();
    expect(59);
    ColumnSpec _target = parseTargetType();
    expect(14);
    return factory.cast(pos, _value, _target);
  }

  /**
   * Reads a type name and an optional parenthesized part, then folds those numbers into a
   * ColumnSpec whose fields depend on the type code.
   */
  final ColumnSpec parseTargetType() {
    int pos = lexer.position;
    // The first token and identifier are saved before parseTypeCode advances the lexer, so the
    // type-name error and the precision rule for token 40 see the original token.
    int tokTyp = lexer.token;
    InternedString tokVal = lexer.identifier;
    int _typeCode = parseTypeCode();
    // parseTypeCode returns 0 for a token it does not know, which is reported here with the saved
    // name.
    if (_typeCode <= 0)
      QueryError.throwTypeNameExpected(pos,
                                    tokVal);

    String _typeName = null;
    int _size = -1;
    int _scale = -1;
    // The parenthesized part is either a string followed by an optional size, or a size followed
    // by an optional scale; -1 marks a number that was not given.
    if (lexer.token == 13) {
      lexer.next();
      if (lexer.token == 2) {
        _typeName = lexer.stringValue;
        lexer.next();
        if (lexer.token == 11) {
          lexer.next();
          _size = parseIntValue();
        }
      }
      else {
        _size = parseIntValue();
        if (lexer.token == 11) {
          lexer.next();
          _scale = parseIntValue();
        }
      }
      expect(14);
    }

    String _resolver = null;
    int _subType = -1;
    int _targetScale = -1;
    int _arrayDim = 0;
    // adjust the type code and sizes to the parenthesized parameters
    switch (_typeCode) {
    case 7:
      // a precision up to 23 selects type 6, up to 52 type 7
      if (tokTyp == 40 && _size > 0) {
        if (_size <= 23)
          _typeCode = 6;
        else if (_size <= 52)
          _typeCode = 7;
        else
          QueryError.throwFloatPrecision(pos);
      }
      break;
    // For type 10 the size and scale become the subtype and the target scale.
    case 10:
      _subType = _size;
      _targetScale = _scale;
      break;
    case 11:
      // a size above 1 is stored in (size + 7) / 8 bytes
      if (_size > 1) {
        // Example: a size of 12 becomes type 12 with subtype (12 + 7) / 8 = 2; a size of 1 or no
        // size keeps type 11.
        _typeCode = 12;
        _subType = (_size + 7) / 8;
      }
      break;
    // For types 12 and 16 the size becomes the subtype and the second number the array dimension.
    case 12:
    case 16:
      _subType = _size;
      _arrayDim = _scale;
      break;
    // For type 17 the quoted string names the resolver and the number after it gives the array
    // dimension.
    case 17:
      _resolver = _typeName;
      _arrayDim = _size;
      break;
    default:
      break;
    }
    return new ColumnSpec(pos, _typeCode, _resolver, _arrayDim, _subType, _targetScale);
  }

  /**
   * Reads a type name and returns its type code, or 0 if it is not one.
   */
  final private int parseTypeCode() {
    // The name token is consumed before the switch, so it is gone even when 0 is returned; a
    // following parenthesized size is left for the caller.
    int pos = lexer.position;
    int tok = lexer.token;
    InternedString val = lexer.identifier;
    lexer.next();
    switch (tok) {
    case 1:
      // Identifier tokens are matched by comparing interned offsets, so each name is found by
      // identity rather than by comparing strings.
      if (val.offset == InternedString.BOOLEAN.offset)
        return 11;
      else if (val.offset == InternedString.TINYINT.offset)
        return 2;
      else if (val.offset == InternedString.BYTE.offset)
        return 2;
      else if (val.offset == InternedString.SHORT.offset)
        return 3;
      else if (val.offset ==
               InternedString.LONGINT.offset)
        return 5;
      else if (val.offset ==
               InternedString.BIGINT.offset)
        return 5;
      else if (val.offset ==
               InternedString.BIGDECIMAL.offset)
        return 10;

      else if (val.offset ==
               InternedString.INPUTSTREAM.offset)
        return 12;
      else if (val.offset ==
               InternedString.BINARY.offset)
        return 12;
      else if (val.offset ==
               InternedString.VARBINARY.offset)
        return 12;
      else if (val.offset ==
               InternedString.LONGVARBINARY.offset)
        return 12;

      else if (val.offset ==
               InternedString.STRING.offset)
        return 16;
      else if (val.offset ==
               InternedString.LONGVARCHAR.offset)
        return 16;

      else if (val.offset ==
               InternedString.OBJECT.offset)
        return 17;
      // LONG may be followed by a second word
      else if (val.offset ==
               InternedString.LONG.offset) {
        // Only a following 36 or a VARBINARY identifier is consumed; example: LONG 36 gives 16,
        // LONG VARBINARY gives 12, and LONG alone gives 5 without taking the next token.
        if (lexer.token ==
            36) {
          lexer.next();
          return 16;
        }
        else if (lexer.token ==
                 1 &&
                 lexer.identifier.offset ==
                 InternedString.VARBINARY.offset) {
          lexer.next();
          return 12;
        }
        else
          return 5;
      }

      // An identifier that names no type leaves the switch here and gets 0.
      break;
    case 36:
      return 16;
    case 37:
    // Tokens 37 and 38, and 110 below, take an optional 50 after them; 39 takes an optional 51.
    case 38:
      if (lexer.token == 50)
        lexer.next();
      return 16;
    case 39:
      if (lexer.token == 51)
        lexer.next();
      return 7;
    case 40:
      return 7;
    case 41:
    case 42:
      return 4;
    case 43:
      return 3;
    case 44:
    case 45:
    case 46:
      return 10;
    case 47:
      return 13;
    case 48:
      return 14;
    case 49:
      return 15;
    case 110:
      if (lexer.token == 50)
        lexer.next();
      return 11;
    case 111:
      return 6;
    }
    return 0;
  }

  /**
   * Adds one identifier to names and a matching boolean to flags, so both accumulators keep the
   * same length; the flag is true only for 90, and either 90 or 89 is consumed.
   */
  private final void appendNameAndFlag(ArrayAccumulator names,
                                       ArrayAccumulator flags) {
    boolean descending;
    names.addString(parseIdentifier().toString());
    descending = lexer.token ==
        90;
    if (lexer.token ==
        90 ||
        lexer.token ==
        89)
      lexer.next();
    flags.addBoolean(descending);
  }

  /**
   * Reads a literal with an optional leading 31; token 52 is consumed and yields null instead of
   * an expression.
   */
  private final Expr parseSignedOperand() {
    if (lexer.token ==
        52) {
      lexer.next();
      return null;
    }

    // The sign is applied by negating the value already held in the lexer, so parseLiteral then
    // builds the negative literal; example: 31 followed by a long 5 gives -5.
    if (lexer.token ==
        31) {
      int pos = lexer.position;
      lexer.next();
      // negate the following numeric literal in place
      switch (lexer.token) {
      case 3:
      case 4:
      case 5:
      case 6:
        lexer.longValue = -lexer.longValue;
        break;
      case 7:
      case 8:
        lexer.doubleValue = -lexer.doubleValue;
        break;
      case 9:
        lexer.decimalValue =
            lexer.decimalValue.negate();
        break;
      // A sign before anything but a numeric literal token is an error reported at the sign's
      // position.
      default:
        QueryError.throwIllegalExprStart(pos,
            KeywordTable.tokenName(31));
      }
    }
    return parseLiteral();
  }

  private final void appendElement(Vector v, Object obj) {
    if (v == null)
      v = new Vector();
    v.addElement(obj);
  }

  /**
   * Wraps one column in a single-name sort descriptor and appends it to the given vector; primary
   * and its negation are passed as the two flags.
   */
  private final void addColumnDef(InternedString _constraintName,
                                  Vector _columns, InternedString name, boolean primary) {

    ArrayAccumulator _names = new ArrayAccumulator();
    _names.addString(name.toString());
    _columns.addElement(
        DataStoreModel.buildSortDescriptor(_constraintName,
                                                        primary, !primary, false, _names, null));
  }

  /**
   * Handles one column-level constraint with an optional 129 name: 85 adds a non-primary
   * descriptor, 134 with an optional 127 adds a primary one, and 170 starts a reference clause on
   * this column alone.
   */
  private final void parseColumnOption(InternedString _tableName,
                                       InternedString _columnName, Vector _columnConstraints,
                                       Vector _indexConstraints) {
    InternedString _constraintName = null;
    if (lexer.token == 129) {
      lexer.next();
      _constraintName = parseIdentifier();
    }
    switch (lexer.token) {
    case 85:
      lexer.next();
      addColumnDef(_constraintName,
                   _columnConstraints, _columnName, false);
      break;
    case 134:
      lexer.next();
      if (lexer.token == 127)
        lexer.next();
      addColumnDef(_constraintName,
                   _columnConstraints, _columnName, true);
      break;
    case 170: {
      // parseReferenceClause reads this token itself
      ArrayAccumulator foreignFields = new ArrayAccumulator();
      foreignFields.addString(_columnName.toString());
      parseReferenceClause(_tableName,
                           _constraintName, foreignFields, _indexConstraints);
      break;
    }
    // After a 129 name, any other token consumes nothing more.
    default:
      break;
    }
  }

  /**
   * Reads one column definition: a name, a type, then any number of properties in any order until
   * a token that is not one of them.
   */
  private final Expr parseAssignment(InternedString _tableName,
                                     Vector _columnConstraints,
                                     Vector _indexConstraints) {
    int pos = lexer.position;
    InternedString _columnName = parseIdentifier();
    ColumnSpec _columnSpec = parseTargetType();
    boolean notNull = false;
    boolean wantMax = false;
    Expr _defaultExpr = null;

    findProps:
    while (true) {
      // Properties may repeat, and a later default replaces an earlier one; 58 must be followed by
      // 52 to set notNull.
      switch (lexer.token) {
      case 52:
        lexer.next();
        break;
      case 58:
        lexer.next();
        expect(52);
        notNull = true;
        break;
      case 108:
        lexer.next();
        // 108 followed by 148 sets wantMax instead of reading a default value.
        if (lexer.token == 148) {
          lexer.next();
          wantMax = true;
          break;
        }
        else
          _defaultExpr = parseSignedOperand();
        break;
      case 148:
        lexer.next();
        wantMax = true;
        break;
      case 85:
      case 129:
      case 134:
      case 170:
        parseColumnOption(_tableName, _columnName,
                _columnConstraints, _indexConstraints);
        break;

      // The labelled break leaves the loop at the first unknown token, which stays unconsumed for
      // the caller.
      default:
        break findProps;
      }
    }

    return factory.newAssignment(pos, _columnName, _columnSpec,
        _defaultExpr, notNull, wantMax);
  }

  /**
   * After the leading 83 is consumed, the next token chooses the form: 84 gives a table
   * definition, the JAVA_METHOD identifier a parameter declaration, and anything else a relation.
   */
  private final QueryNode parseCommandStart() {

    int pos = lexer.position;
    lexer.next();
    if (lexer.token ==
        84)
      return parseCreateTable(pos);
    else
      if (lexer.token == 1 &&
                    lexer.identifier.offset ==
                    InternedString.JAVA_METHOD.
                    offset)
      return parseParameterDecl(pos);
    else
      return parseRelation(pos);
  }

  /**
   * Reads the JAVA_METHOD word, a name, 59 and a quoted type name; the token check gives a
   * symbol-mismatch error naming token 2 before the string literal is parsed.
   */
  private final QueryNode parseParameterDecl(int position) {
    lexer.next();
    InternedString _name = parseIdentifier();
    expect(59);
    if (lexer.token != 2)
      QueryError.throwDifferentSymbol(lexer.position, KeywordTable.tokenName(2),
                               KeywordTable.tokenName(lexer.token));
    Expr _typeName = parseStringLiteral();

    return factory.newParameterDecl(position, _name, _typeName);
  }

  /**
   * Reads optional 85 (unique) and CASEINSENSITIVE markers, then 86 and a name, 87 and a parent,
   * and a parenthesized, comma-separated field list.
   */
  private final QueryNode parseRelation(int position) {
    boolean unique = false;
    boolean descending = false;
    boolean caseInsensitive = false;
    if (lexer.token == 85) {
      unique = true;
      lexer.next();
    }
    if (lexer.token == 1 &&
        lexer.identifier.offset == InternedString.
        CASEINSENSITIVE.offset) {
      caseInsensitive = true;
      lexer.next();
    }

    expect(86);
    InternedString _name = parseIdentifier();

    expect(87);
    InternedString _parent = parseIdentifier();

    expect(13);
    // Field names and their per-field 90/89 flags are kept in two parallel accumulators filled by
    // appendNameAndFlag.
    ArrayAccumulator _fields = new ArrayAccumulator();
    ArrayAccumulator _desc = new ArrayAccumulator();
    appendNameAndFlag(_fields, _desc);
    while (lexer.token == 11) {
      lexer.next();
      appendNameAndFlag(_fields, _desc);
    }
    expect(14);

    return factory.newRelation(position, _parent,
        DataStoreModel.buildSortDescriptor(_name, descending, unique, caseInsensitive,
                                                        _fields, _desc));
  }

  /**
   * The first item in the parentheses is always read as a column; later comma-separated items
   * starting with 85, 129, 134 or 168 are table constraints, and the others are further columns.
   */
  private final QueryNode parseCreateTable(int position) {
    lexer.next();
    InternedString _tableName = parseIdentifier();
    expect(13);

    ExprList _exprs = ExprList.acquire();
    // Constraint descriptors are added to these vectors by the nested parse methods and handed to
    // the factory together with the columns.
    Vector _columnConstraints = new Vector();
    Vector _indexConstraints = new Vector();

    _exprs.add(parseAssignment(_tableName, _columnConstraints,
                               _indexConstraints));
    while (lexer.token == 11) {
      lexer.next();
      switch (lexer.token) {
      case 85:
      case 129:
      case 134:
      case 168: {
        parseSetClause(_tableName, _columnConstraints,
            _indexConstraints);
        break;
      }
      default: {
        Expr _expr =
            parseAssignment(_tableName, _columnConstraints,
                            _indexConstraints);
        _exprs.add(_expr);
      }
      }
    }
    expect(14);
    return factory.newInsert(position, _tableName, _exprs, _columnConstraints,
                             _indexConstraints);
  }

  /**
   * Parses an alteration of one table as a comma-separated list of clauses: 88 drops a named
   * constraint or a column, 128 sets or drops a column default, and 130 adds a constraint or a
   * column.
   */
  private final QueryNode parseUpdate2() {
    int pos = lexer.position;
    lexer.next();
    expect(84);
    InternedString _tableName = parseIdentifier();
    Vector _columnConstraints = new Vector();
    Vector _indexConstraints = new Vector();
    Vector _indexDrops = new Vector();
    Vector _indexFlags = new Vector();

    ExprList _exprs = ExprList.acquire();
    Vector _columnDrops = new Vector();
    Vector _defaultDrops = new Vector();
    ExprList _defaultValues = ExprList.acquire();
    // Each pass handles one clause; a token that starts none of them consumes nothing, and the
    // statement ends at the first clause not followed by a comma.
    for (; ; ) {
      switch (lexer.token) {
      case 88: {
          int pos2 = lexer.position;
          lexer.next();
          // A 129 clause drops a constraint by name, with an optional 132 or 133 after it.
          if (lexer.token ==
              129) {
            lexer.next();
            InternedString _constraintName = parseIdentifier();
            _indexDrops.addElement(_constraintName.toString());
            boolean unnamed = true;
            if (lexer.token == 132 ||
                lexer.token == 133)
              lexer.next();
            _indexFlags.addElement(unnamed ? Boolean.TRUE :
                                   Boolean.FALSE);
            break;
          }
          accept(131);
          InternedString _columnName = parseIdentifier();
          _columnDrops.addElement(_columnName.toString());
        break;
      }
        case 128: {
          int pos2 = lexer.position;
          lexer.next();
          accept(131);
          InternedString _columnName = parseIdentifier();
          // 106 and 108 followed by an operand set a new default as an assignment with no type;
          // otherwise 88 and 108 drop the default.
          if (lexer.token == 106) {
            lexer.next();
            expect(108);
            _defaultValues.add(factory.newAssignment(pos2,
                _columnName, null,
                parseSignedOperand(), false,
                false));
            break;
          }
          expect(88);
          expect(108);
          _defaultDrops.addElement(_columnName.toString());
        break;
      }
      case 130: {
        lexer.next();
        switch (lexer.token) {
          case 85:
          case 129:
          case 134:
          case 168: {
            parseSetClause(_tableName,
                _columnConstraints,
                _indexConstraints);
            break;
          }
          default: {
            accept(131);
            Expr _expr =
                parseAssignment(_tableName,
                                _columnConstraints,
                                _indexConstraints);
            _exprs.add(_expr);
          }
        }
        break;
      }
      default:
        break;
      }
      // All collected lists go to the factory together, including empty ones for clause kinds that
      // did not appear.
      if (lexer.token != 11)
        return factory.newUpdate(pos, _tableName, _exprs,
            _columnDrops,
            _defaultDrops,
            _defaultValues,
            _columnConstraints,
            _indexConstraints,
            _indexDrops,
            _indexFlags);
      lexer.next();
    }
  }

  /**
   * Handles one table-level constraint with an optional 129 name: 85 and 134 take a column list,
   * and 168 takes a referenced key; the two vectors are the caller's column and index constraint
   * lists.
   */
  private final void parseSetClause(InternedString _tableName,
                                    Vector _referenceConstraints,
                                    Vector _checkConstraints) {
    InternedString _constraintName = null;
    if (lexer.token == 129) {
      lexer.next();
      _constraintName = parseIdentifier();
    }
    switch (lexer.token) {
    case 85:
      addColumnRef(_constraintName,
                   _referenceConstraints, false);
      break;
    case 134:
      addColumnRef(_constraintName,
                   _referenceConstraints, true);
      break;
    case 168:
      parseCheckedClause(_tableName, _constraintName,
                         _checkConstraints);
      break;
    default:
      break;
    }
  }

  /**
   * Maps a referential action to a code: 106 52 gives 2, 106 108 gives 3, 125 169 and 132 give 0,
   * and 133 gives 1; any other token is reported through expect(133).
   */
  private final int parseIndexOption() {
    switch (lexer.token) {
    case 106: {
      lexer.next();
      int opt = lexer.token;
      lexer.next();
      if (opt ==
          52)
        return 2;
      else if (opt ==
               108)
        return 3;
      else
        expect(52);
      break;
    }
    case 125:
      lexer.next();
      expect(169);
      return 0;
    case 132:
      lexer.next();
      return 0;
    case 133:
      lexer.next();
      return 1;
    default:
      break;
    }
    expect(133);
    return -1;
  }

  /**
   * Reads 170, the referenced table and an optional column list, then any number of 87 clauses for
   * 105 and 107 actions, where a repeated action keeps its last value; a trailing 125 172 clears
   * unnamed before the foreign key is added.
   */
  private final void
      parseReferenceClause(InternedString _tableName,
                           InternedString _constraintName,
                           ArrayAccumulator _columns, Vector _indexConstraints) {
    expect(170);
    Query _primaryTable = parseTableRef();
    ArrayAccumulator _primaryColumns = null;
    if (lexer.token == 13)
      _primaryColumns = parseNameList();

    boolean unnamed = true;
    int updOption = 0;
    int delOption = 0;
    while (lexer.token == 87) {
      lexer.next();
      int ev = lexer.token;
      switch (lexer.token) {
      case 105:
        lexer.next();
        updOption = parseIndexOption();
        break;
      case 107:
        lexer.next();
        delOption = parseIndexOption();
        break;
      default:
        expect(107);
        break;
      }
    }
    if (lexer.token == 125) {
      lexer.next();
      expect(172);
      unnamed = false;
    }
    _indexConstraints.addElement(
        DataStoreModel.buildForeignKey(_constraintName, _tableName,
                                                       _columns, _primaryTable,
                                                       _primaryColumns, delOption,
                                                       updOption, unnamed));
  }

  /**
   * Consumes 168, requires 127 and a name list as the local key, then reads the reference clause
   * that follows.
   */
  private final void parseCheckedClause(InternedString _tableName,
                                        InternedString _constraintName, Vector _checkConstraints
                                        ) {
    lexer.next();
    expect(127);
    ArrayAccumulator _keyspec = parseNameList();
    parseReferenceClause(_tableName, _constraintName, _keyspec,
                         _checkConstraints);
  }

  /**
   * Consumes 85 or 134; the primary form also needs 127 before its column list.
   */
  private final void addColumnRef(InternedString _constraintName, Vector _refs,
                                  boolean primary) {
    lexer.next();
    if (primary) {
      expect(127);
    }
    ArrayAccumulator _columns = parseNameList();
    _refs.addElement(
        DataStoreModel.buildSortDescriptor(_constraintName,
                                                        primary, !primary, false, _columns, null));
  }

  /**
   * Names are read while the next token is an identifier, and commas between them are optional;
   * example: (a b) and (a, b) both give a and b.
   */
  private final ArrayAccumulator parseNameList() {
    expect(13);
    ArrayAccumulator _columns = new ArrayAccumulator();
    do {
      InternedString _columnName = parseIdentifier();
      _columns.addString(_columnName.toString());
      if (lexer.token == 11)
        lexer.next();
    }
    while (lexer.token == 1);
    expect(14);
    return _columns;
  }

  /**
   * After the leading 88, the JAVA_METHOD identifier drops a method by name, 84 drops a table, and
   * 86 name 87 table drops a pair, passed to the factory with the column name first; anything else
   * is reported by expect(84).
   */
  private final QueryNode parseDrop() {
    int pos = lexer.position;
    lexer.next();
    switch (lexer.token) {
    case 1:
      if (lexer.identifier.offset ==
          InternedString.JAVA_METHOD.offset) {
        lexer.next();
        InternedString _column = parseIdentifier();
        return factory.newDropKeyword(pos, _column);
      }
      expect(84);
      break;
    case 84: {
        lexer.next();
        InternedString _table = parseIdentifier();
        return factory.newDropTarget(pos, _table);
      }
    case 86: {
        lexer.next();
        InternedString _table = parseIdentifier();
        expect(87);
        InternedString _column = parseIdentifier();
        return factory.newDropPair(pos, _column, _table);
      }
    default:
      break;
    }
    expect(84);
    return null;
  }

  /**
   * Reads an optional 146 wrapper, an optional 18 27 result marker, then 171 and a call
   * expression; the wrapper must close with 147.
   */
  private final QueryNode parseCreate() {
    int pos = lexer.position;
    boolean _table = false;
    ValueExpr count = null;
    if (lexer.token == 146) {
      _table = true;
      lexer.next();
    }
    // The 18 registers an unnamed parameter whose value holder is added to pending, so the created
    // node receives it through the pending list.
    if (lexer.token == 18) {
      // register an unnamed parameter for the result
      count = factory.newNamedParam(lexer.position,
          (InternedString) null).getValueHolder();
      addPending(count);
      lexer.next();
      expect(27);
    }
    expect(171);

    // asSort yields the MethodCallExpr for a method call; a null result is reported through
    // expect(13).
    MethodCallExpr funcCall = parseSimpleExpr().asSort();
    if (funcCall == null) {
      expect(13);
    }

    // an opening 146 needs its closing token
    if (_table)
      expect(147);

    return factory.newCreate(pos, funcCall, count, pending);
  }

  private final QueryNode parseEmpty() {
    return new EmptyStatement();
  }

  /**
   * parse
   * <p>
   * Parses a sql query statement
   *
   * @param str_arg The sql query statement <p>
   * @return The parsed sql query
   */
  QueryNode parse(String str_arg, SqlDialect dialect) {
    // Initializing the lexer loads the first token, which the switch below reads before any call
    // to next.
    lexer.init(str_arg, dialect);
    clearPending();

    QueryNode _result;
    // The first token chooses the statement kind; 12 and 126 give an empty statement, and any
    // token not listed falls to parseStatement.
    switch (lexer.token) {
    case 106:
      _result = parseFlagClause();
      break;
    case 12:
    case 126:
      _result = parseEmpty();
      break;
    case 83:
      _result = parseCommandStart();
      break;
    case 103:
      _result = parseInsert();
      break;
    case 105:
      _result = parseUpdate();
      break;
    case 107:
      _result = parseDelete();
      break;
    case 128:
      _result = parseUpdate2();
      break;
    case 88:
      _result = parseDrop();
      break;
    case 18:
    case 146:
    case 171:
      _result = parseCreate();
      break;
    case 145:
      _result = parseTableList();
      break;
    case 158:
      _result = parseRollback();
      break;
    case 157:
      _result = parseCommit();
      break;
    default:
      _result = parseStatement();
    }
    // Trailing 12 tokens are skipped, and anything but 126 left after them is an error.
    while (lexer.token == 12) {
      lexer.next();
    }
    if (lexer.token != 126)
      QueryError.throwEofExpected(lexer.position);
    // Pending entries are cleared again so the next parse starts with an empty list.
    clearPending();
    return _result;
  }

  QueryParser(ExprBuilder factory) {
    super(factory);
  }
}
