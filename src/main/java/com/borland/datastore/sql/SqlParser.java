/*
 * Parses one SQL statement string into an AST, choosing a branch by the first token: select,
 * relation or index definition, insert, drop, assignments, identifier reference, create or alter.
 * Every helper reads from the shared tokens scanner, using expect to require a token and
 * tokens.next to skip one, and keeps token positions for error reports. Column, key and index
 * clauses are turned into SortDescriptor objects through createSortDescriptor, which combines
 * boolean flags into option bits. After the statement any trailing code 12 tokens are skipped, and
 * anything other than code 126 left over is an error.
 */
package com.borland.datastore.sql;

import com.borland.dx.dataset.SortDescriptor;

import java.util.Vector;

/**
 * Standard SQL language parser
 */
class SqlParser
    extends SqlParserBase {

  SqlParser() {
  }

  /**
   * Consumes the function keyword, then expects 13, an expression, 59, a data type and 14. The
   * cast node receives the data type first and the expression second, the reverse of their order
   * in the text.
   */
  AST parseTwoArgFunction() {
    int loc = tokens.position;
    tokens.next();
    expect(13);
    AST ls = parseExpr();
    expect(59);
    AST rs = parseDataType();
    expect(14);
    return AST.cast(loc, rs, ls);
  }

  /**
   * Looks up the current token as a type through keywords, and a result of zero or less is
   * reported as an error. After type token 38, 37 or 110 an optional token 50 is skipped, and
   * after 39 an optional 51. An optional part between 13 and 14 holds either a string token, taken
   * as the character set name, or a precision with an optional scale after 11. For example, 13,
   * 10, 11, 2, 14 gives precision 10 and scale 2, and values that are not given stay -1.
   */
  private final AST parseDataType() {
    int tokenId = tokens.token;
    int dt = keywords.lookupType(tokens.token, tokens.identifier);
    if (dt <= 0) {
      QueryError.throwInvalidTableName(tokens.position, tokens.identifier);
    }
    tokens.next();
    if ( (tokenId == 38 || tokenId == 37 || tokenId == 110) &&
        tokens.token == 50) {
      tokens.next();
    }
    if (tokenId == 39 && tokens.token == 51) {
      tokens.next();
    }
    String charSetName = null;
    int precision = -1, scale = -1;
    if (tokens.token == 13) {
      tokens.next();
      if (tokens.token == 2) {
        charSetName = tokens.text;
        tokens.next();
      }
      else {
        precision = parseInteger();
        if (tokens.token == 11) {
          tokens.next();
          scale = parseInteger();
        }
      }
      expect(14);
    }
    return AST.dataType(dt, charSetName, precision, scale);
  }

  /**
   * Adds one column name to names and one flag to types. The flag is true only when the column is
   * followed by 90, and a following 90 or 89 is consumed.
   */
  private final void parseOrderItem(DelegateBase names, DelegateBase types) {
    Identifier fld = parseIdentifier();
    names.addName(fld.toString());
    boolean arrowFlag = (tokens.token == 90);
    if (tokens.token == 90 || tokens.token == 89) {
      tokens.next();
    }
    types.addFlag(arrowFlag);
  }

  /**
   * With a leading 31, the next literal is negated in the scanner before parseLiteral reads it:
   * cases 3 to 6 negate intValue, 7 and 8 negate doubleValue, and 9 negates decimalValue. Any
   * other token after 31 raises an error at the position of the 31.
   */
  private final AST parseSignedValue() {
    if (tokens.token == 31) {
      int z = tokens.position;
      tokens.next();
      switch (tokens.token) {
        case 3:
        case 4:
        case 5:
        case 6:
          tokens.intValue = -tokens.intValue;
          break;
        case 7:
        case 8:
          // negate the literal in place
          tokens.doubleValue = -tokens.doubleValue;
          break;
        case 9:
          tokens.decimalValue = tokens.decimalValue.negate();
          break;
        default:
          QueryError.throwColumnNotInLeftRef(z, tokenNames.nameOf(31));
      }
    }
    return parseLiteral();
  }

  private final void addToList(Vector vs, Object o) {
    if (vs == null) {
      vs = new Vector();
    }
    vs.addElement(o);
  }

  /**
   * Builds the option bits: arrowFlag sets 0xe, caseInsFlag sets 1 and uniqueFlag sets 2. Since
   * bit 2 already lies inside 0xe, arrow plus unique gives 0xe, and arrow plus case-insensitive
   * gives 0xf. Null name lists are passed on as null.
   */
  final static Object createSortDescriptor(Identifier fld, boolean arrowFlag, boolean uniqueFlag,
                                           boolean caseInsFlag,
                                           DelegateBase keyFieldNames,
                                           DelegateBase descFieldNams) {
    int q = 0;
    if (arrowFlag) {
      q |= 0xe;
    }
    if (caseInsFlag) {
      q |= 1;
    }
    if (uniqueFlag) {
      q |= 2;
    }
    return new SortDescriptor(fld == null ? null : fld.toString(),
                              keyFieldNames == null ? null : keyFieldNames.toNames(),
                              descFieldNams == null ? null : descFieldNams.toFlags(),
                              null,
                              q);
  }

  /**
   * Wraps one column in a descriptor with no table name. A true flag gives the arrow bits 0xe, and
   * a false flag gives the unique bit 2.
   */
  private final void addSortColumn(Vector vector, Identifier identifier, boolean flag1) {
    DelegateBase db = new DelegateBase();
    db.addName(identifier.toString());
    vector.addElement(createSortDescriptor(null, flag1, !flag1, false, db, null));
  }

  /**
   * Reads a column name and data type, then loops over trailing clauses in any order until a token
   * it does not know. 108 takes a signed default value, so a repeated 108 keeps the last one. 134,
   * with an optional 127, and 85 each add a one-column descriptor for this column into vector. 58
   * followed by a required 52 sets the empty flag.
   */
  private final AST parseSelectItem(Vector vector) {
    int z = tokens.position;
    Identifier fld = parseIdentifier();
    AST dt = parseDataType();
    boolean empty = false;
    AST defaultValue = null;
    for (; ; ) {
      if (tokens.token == 108) {
        tokens.next();
        defaultValue = parseSignedValue();
      }
      else if (tokens.token == 134) {
        tokens.next();
        if (tokens.token == 127) {
          tokens.next();
        }
        addSortColumn(vector, fld, true);
      }
      else if (tokens.token == 85) {
        tokens.next();
        addSortColumn(vector, fld, false);
      }
      else if (tokens.token == 58) {
        tokens.next();
        expect(52);
        empty = true;
      }
      else {
        break;
      }
    }
    return AST.column(z, fld, dt, defaultValue, empty);
  }

  /**
   * After the leading keyword, 84 selects the column-list form: a name, then items separated by
   * 11. An item that starts with 134 or 85, optionally after 129 and a table name, is an ordered
   * column list rather than a column. Otherwise the index form is read: an optional 85 sets the
   * unique flag, an identifier whose id equals Identifier.CASE_INSENSITIVE sets the case flag, and
   * then come 86, the table, 87, the key name and a list of order items between 13 and 14.
   */
  private final AST parseRelation() {
    int location = tokens.position;
    tokens.next();
    if (tokens.token == 84) {
      tokens.next();
      Identifier identifier = parseIdentifier();
      expect(13);
      ChangeNotifier l = ChangeNotifier.create();
      Vector vector = new Vector();
      l.add(parseSelectItem(vector));
      while (tokens.token == 11) {
        tokens.next();
        Identifier tableRef = null;
        if (tokens.token == 129) {
          tokens.next();
          tableRef = parseIdentifier();
        }
        if (tokens.token == 134) {
          addOrderedColumn(tableRef, vector, true);
        }
        else if (tokens.token == 85) {
          addOrderedColumn(tableRef, vector, false);
        }
        else {
          l.add(parseSelectItem(vector));
        }
      }
      expect(14);
      return AST.relation(location, identifier, l, vector);
    }
    else {
      boolean flag = false;
      boolean arrowFlag = false;
      boolean caseFlag = false;
      if (tokens.token == 85) {
        flag = true;
        tokens.next();
      }
      if (tokens.token == 1 && tokens.identifier.id == Identifier.CASE_INSENSITIVE.id) {
        caseFlag = true;
        tokens.next();
      }
      expect(86);
      Identifier tableRef = parseIdentifier();
      expect(87);
      Identifier keyName = parseIdentifier();
      expect(13);
      DelegateBase db = new DelegateBase();
      DelegateBase db2 = new DelegateBase();
      parseOrderItem(db, db2);
      while (tokens.token == 11) {
        tokens.next();
        parseOrderItem(db, db2);
      }
      expect(14);
      return AST.index(location, keyName, createSortDescriptor(tableRef, arrowFlag, flag, caseFlag, db, db2));
    }
  }

  /**
   * After the leading keyword, a required 84 and a name, reads clauses separated by 11. Clause 88
   * records either a table key descriptor (after 129, closed by 132) or a where field name after
   * 131. Clause 128, after 131, gives either a column with a default (106, 108 and a signed value)
   * or a placeholder name (88 then 108). Clause 130 adds ordered column lists or column
   * definitions into keyFields. Any other token ends the statement unless it is 11, which is
   * skipped as an empty clause.
   */
  private final AST parseAssignments() {
    int z = tokens.position;
    tokens.next();
    expect(84);
    Identifier identifier = parseIdentifier();
    Vector keyFields = new Vector();
    Vector keyFieldNames = new Vector();
    ChangeNotifier l = ChangeNotifier.create();
    Vector whereFieldNames = new Vector();
    Vector placeHolders1 = new Vector();
    ChangeNotifier l2 = ChangeNotifier.create();
    for (; ; ) {
      switch (tokens.token) {
        case 88: {
          int loc = tokens.position;
          tokens.next();
          if (tokens.token == 129) {
            tokens.next();
            Identifier identifier1 = parseIdentifier();
            keyFieldNames.addElement(createSortDescriptor(identifier1, true, false, false, null, null));
            expect(132);
            break;
          }
          expectToken(131);
          whereFieldNames.addElement(parseIdentifier().toString());
          break;
        }
        case 128: {
          int loc = tokens.position;
          tokens.next();
          expectToken(131);
          Identifier criteriaName = parseIdentifier();
          if (tokens.token == 106) {
            tokens.next();
            expect(108);
            // No type is parsed in this form, so the column is given dataType(0, null, 0, 0).
            l2.add(AST.column(loc, criteriaName, AST.dataType(0, null, 0, 0), parseSignedValue(), false));
          }
          else {
            expect(88);
            expect(108);
            placeHolders1.addElement(criteriaName.toString());
          }
          break;
        }
        case 130: {
          tokens.next();
          Identifier identifier1 = null;
          if (tokens.token == 129) {
            tokens.next();
            identifier1 = parseIdentifier();
          }
          if (tokens.token == 134) {
            addOrderedColumn(identifier1, keyFields, true);
          }
          else if (tokens.token == 85) {
            addOrderedColumn(identifier1, keyFields, false);
          }
          else {
            expectToken(131);
            l.add(parseSelectItem(keyFields));
          }
          break;
        }
        default:
          break;
      }
      if (tokens.token != 11) {
        return AST.assignments(z, identifier, l, whereFieldNames, placeHolders1, l2, keyFields, keyFieldNames);
      }
      tokens.next();
    }
  }

  /**
   * Consumes the 134 or 85 token, and after 134 the token 127 is required. The column list that
   * follows goes into a descriptor with the arrow bits for 134 and the unique bit for 85.
   */
  private final void addOrderedColumn(Identifier tableRef, Vector keyFieldNames, boolean arrowFlag) {
    tokens.next();
    if (arrowFlag) {
      expect(127);
    }
    keyFieldNames.addElement(createSortDescriptor(tableRef, arrowFlag, !arrowFlag, false, parseColumnList(), null));
  }

  /**
   * Reads identifiers between 13 and 14, and the loop continues while the next token is code 1. A
   * separator 11 is optional, so two names give two entries with or without 11 between them, and a
   * trailing 11 before 14 is also accepted.
   */
  private final DelegateBase parseColumnList() {
    expect(13);
    DelegateBase db = new DelegateBase();
    do {
      db.addName(parseIdentifier().toString());
      if (tokens.token == 11) {
        tokens.next();
      }
    }
    while (tokens.token == 1);
    expect(14);
    return db;
  }

  /**
   * After the leading token, 84 gives a plain identifier reference, and 86 gives a table-qualified
   * one with 87 between the two names. Any other token is handed to expect(84).
   */
  private final AST parseIdentifierRef() {
    int z = tokens.position;
    tokens.next();
    switch (tokens.token) {
      case 84:
        tokens.next();
        return AST.identifierRef(z, parseIdentifier());
      case 86:
        tokens.next();
        Identifier tableRef = parseIdentifier();
        expect(87);
        return AST.qualifiedRef(z, tableRef, parseIdentifier());
    }
    expect(84);
    return null;
  }

  /**
   * Scan and parse SQL statement
   * @return AST as result of query
   */
  AST parse(String s, SqlDialect dialect) {
    AST tree;
    // Parser state is reset after the scanner starts and again once the statement is parsed.
    tokens.start(s, dialect);
    reset();
    switch (tokens.token) {
      case 55:
        tree = parseSelect();
        break;
      case 83:
        tree = parseRelation();
        break;
      case 103:
        tree = parseInsert();
        break;
      case 105:
        tree = parseDrop();
        break;
      case 128:
        tree = parseAssignments();
        break;
      case 88:
        tree = parseIdentifierRef();
        break;
      case 107:
        tree = parseCreate();
        break;
      case 145:
        tree = parseAlter();
        break;
      // An unknown leading token goes to expect(55), the same token that starts the select branch.
      default:
        tree = null;
        expect(55);
    }
    // Any number of trailing 12 tokens are allowed. The error is reported at the position of the
    // first token left over.
    while (tokens.token == 12) {
      tokens.next();
    }
    if (tokens.token != 126) {
      QueryError.throwCannotUseInternalRow(tokens.position);
    }
    reset();
    return tree;
  }

}
