/*
 * Serves JDBC DatabaseMetaData result sets as a cursor, with metaType choosing both the column
 * layout that populate builds and the way rows are produced. Types 0 to 5 walk the rows of the
 * inherited metaDataSet. Tables, indexes and procedures are expanded into one result row per
 * column, index column or parameter. Types 6 to 8 count pos up to a fixed rowLimit, and first and
 * next give no rows for 9 and above. first and next drive advanceTo, which positions the state and
 * calls the inherited calc(); calc(colNum, var) then fills each column from currentName, pos,
 * dataType, tableColumns, streamProperties or methodSignatures.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.SqlHelp;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;
import java.sql.DatabaseMetaData;
import java.sql.Types;

class MetaDataCursor extends MetaCursor {
  /**
   * Index filters for states 3 and 4: populate turns both on for primary keys, and the constructor
   * supplies uniqueOnly for index info. An index row that fails either filter gives no rows.
   */
  private boolean primaryOnly;
  private boolean uniqueOnly;
  /**
   * Raised once as each unnamed index or auto-increment key starts, so every row of that index
   * shows the same <UNNAMED>[n] number.
   */
  private int unnamedIndexes;
  /**
   * Type code of the current column. For procedure columns it is the signature byte instead: its
   * sign marks IN (zero or more) or INOUT, and its absolute value indexes
   * BConnection.sqlTypeCodes.
   */
  private int dataType;
  private int methodIndex;
  /**
   * Row count for the counted states: sqlTypes.length for type info, 1 for best row identifier and
   * table types.
   */
  private int rowLimit;
  /**
   * One byte array per signature of the current procedure, with the return value as the last
   * entry; methodIndex picks the array and pos the entry, and null means the next procedure row
   * must be loaded.
   */
  private byte methodSignatures[][];
  /**
   * Columns being walked for the current table or index; null means the next advance must start on
   * a new meta row.
   */
  private Column tableColumns[];
  /**
   * Name filter for columns or parameters built from patternText; it stays null when the text is
   * null or "%", so every name passes.
   */
  private PatternMatch patternMatch;
  private String patternText;

  /**
   * Rows of the type info result in order, indexed by pos; entry 2 (BIGINT, 19) also describes the
   * best row identifier.
   */
  private static SqlTypeInfo sqlTypes[] = {
      new SqlTypeInfo("BOOLEAN", Types.BIT, 1, 0),
      new SqlTypeInfo("TINYINT", Types.TINYINT, 3, 8),
      new SqlTypeInfo("BIGINT", Types.BIGINT, 19, 12),
      new SqlTypeInfo("LONGVARBINARY", Types.LONGVARBINARY, Integer.MAX_VALUE, 1),
      new SqlTypeInfo("VARBINARY", Types.VARBINARY, Integer.MAX_VALUE, 1),
      new SqlTypeInfo("BINARY", Types.BINARY, Integer.MAX_VALUE, 1),
      new SqlTypeInfo("LONGVARCHAR", Types.LONGVARCHAR, Integer.MAX_VALUE, 3),
      new SqlTypeInfo("CHAR", Types.CHAR, Integer.MAX_VALUE, 3),
      new SqlTypeInfo("NUMERIC", Types.NUMERIC, 72, 72),
      new SqlTypeInfo("DECIMAL", Types.DECIMAL, 72, 72),
      new SqlTypeInfo("INTEGER", Types.INTEGER, 10, 12),
      new SqlTypeInfo("SMALLINT", Types.SMALLINT, 5, 8),
      new SqlTypeInfo("FLOAT", Types.FLOAT, 15, 8),
      new SqlTypeInfo("REAL", Types.REAL, 7, 8),
      new SqlTypeInfo("DOUBLE", Types.DOUBLE, 15, 8),
      new SqlTypeInfo("VARCHAR", Types.VARCHAR, Integer.MAX_VALUE, 3),
      new SqlTypeInfo("DATE", Types.DATE, 10, 1),
      new SqlTypeInfo("TIME", Types.TIME, 10, 1),
      new SqlTypeInfo("TIMESTAMP", Types.TIMESTAMP, 19, 1),
      new SqlTypeInfo("OBJECT", Types.JAVA_OBJECT, Integer.MAX_VALUE, 0),
  };

  /**
   * Writes INDEX_NAME, putting in a numbered placeholder when the parsed index has no name, e.g.
   * with the counter at 2 the name is <UNNAMED>[2].
   */
  private final void writeIndexName(Variant var){
    String indexName = streamProperties.getIndexName();
    if(indexName == null){
      indexName = "<UNNAMED>["+unnamedIndexes+ "]";
    }
    var.setString(indexName);
  }

  /**
   * Fills the size column from the column's type code: fixed byte counts for the listed codes, the
   * column precision for 10 and 16, and nothing for any other code, which keeps the null that calc
   * set first.
   */
  private final void writeBufferLength(Variant var){
    int len = 0;
    switch(dataType){
    case 2:
      len = 1;
      break;
    case 3:
      len = 2;
      break;
    case 4:
      len = 4;
      break;
    case 5:
      len = 8;
      break;
    case 6:
      len = 4;
      break;
    case 7:
      len = 8;
      break;
    case 10:
    case 16:
      len = tableColumns[pos].getPrecision();
      break;
    case 11:
      len = 4;
      break;
    default:
      break;
    }
    if(len > 0){
      var.setInt(len);
    }
  }

  /**
   * Looks ahead over the following meta rows for the same table with type -16377, and marks the
   * columns of the first one parsed as primary as required, so NULLABLE and IS_NULLABLE report
   * them as not null. The scan stops at a row with another name or type, and the saved row is
   * restored so the caller's walk of metaDataSet does not move.
   */
  private final void markPrimaryKeyColumns(){
    int currentRow = metaDataSet.getRow();
    while(metaDataSet.next() && isStateActive() &&
        metaDataSet.getString(2).equals(currentName) &&
        metaDataSet.getShort(3) == -16377){
      if(!SqlHelp.parseProperties(connection, streamProperties, metaDataSet.getString(5), -16377)
          || !streamProperties.isPrimary()){
        continue;
      }
      Column[] primKeyCols = streamProperties.getColumns();
      for(int i=0; i<primKeyCols.length; ++i){
        if(primKeyCols[i].getColumnName().equals("_OrDiNaL#_")){
          // skip ordinal position
          continue;
        }
        for(int j=0; j<tableColumns.length; ++j){
          if(tableColumns[j].getColumnName().equals(primKeyCols[i].getColumnName())){
            tableColumns[j].setRequired(true);
            break;
          }
        }
      }
      // Only the first primary entry is used.
      break;
    }
    metaDataSet.goToClosestRow(currentRow);
  }

  /**
   * Fills column colNum of the current row, counted from zero in populate's addColumn order, using
   * state left by advanceTo; for states up to 5, column 2 is the table or procedure name.
   */
  public void calc(int colNum, Variant var){
    if(metaType <= 5 && colNum == 2){
      var.setString(currentName);
      return;
    }
    // Starts from null, so any column not set below (catalog and schema, for example) reads null.
    var.setAssignedNull();
    switch(metaType){
    case 0: // tables
      switch(colNum){
      case 3:
        var.setString("TABLE");
        break;
      default:
        var.setAssignedNull();
        break;
      }
      break;
    case 1: // procedures
      if(colNum == 7){
        var.setShort((short)0);
      }
      break;
    case 2: // columns
      switch(colNum){
      case 3:
        var.setString(tableColumns[pos].getColumnName());
        break;
      case 4:
        // dataType indexes BConnection.sqlTypeCodes to turn the column's internal type into a
        // java.sql.Types code.
        var.setShort((short)BConnection.sqlTypeCodes[dataType]);
        break;
      case 5:
        var.setString(BConnection.sqlTypeName(dataType));
        break;
      case 6: // column size
        writeBufferLength(var);
        break;
      case 8: // decimal digits
        if(dataType == 10){
          var.setInt(tableColumns[pos].getScale());
        }
        break;
      case 9: // radix
        if(dataType <= 10){
          var.setInt(10);
        }
        break;
      case 10: // nullable?
        // Required here includes the primary key columns that markPrimaryKeyColumns marked.
        if(tableColumns[pos].isRequired()){
          var.setInt(DatabaseMetaData.columnNoNulls);
        }else{
          var.setInt(DatabaseMetaData.columnNullable);
        }
        break;
      case 11: // remarks
        var.setNull(1);
        break;
      case 12: // default value
        var.setString(tableColumns[pos].getDefault());
        break;
      case 15: // char oct len
        var.setInt(tableColumns[pos].getWidth());
        break;
      case 16: // ordinal pos
        var.setInt(pos + 1);
        break;
      case 17: // is nullable string
        if(tableColumns[pos].isRequired()){
          var.setString("NO");
        }else{
          var.setString("YES");
        }
        break;
      default:
        break;
      }
      break;
    case 3: // primary keys
      switch(colNum){
      case 3:
        var.setString(tableColumns[pos].getColumnName());
        break;
      case 4:
        // KEY_SEQ is one-based: the first key column, pos 0, gives 1.
        var.setShort((short)(pos+1));
        break;
      case 5:
        var.setString(streamProperties.getIndexName());
        break;
      default:
        break;
      }
      break;
    case 4: // index info
      switch(colNum){
      case 3:
        // NON_UNIQUE is 0 for a unique index and 1 otherwise.
        var.setShort((short)(streamProperties.isUnique() ? 0:1));
        break;
      case 5:
        writeIndexName(var);
        break;
      case 6:
        var.setShort((short)DatabaseMetaData.tableIndexOther);
        break;
      case 7:
        var.setShort((short)(pos+1));
        break;
      case 8:
        var.setString(tableColumns[pos].getColumnName());
        break;
      case 9:
        var.setString(streamProperties.isDescending(pos) ? "D":"A");
        break;
      default:
        break;
      }
      break;
    case 5: // procedure columns
      switch(colNum){
      case 3:
        // The last signature entry is the return value, and the others are named by one-based
        // position, e.g. in a three-entry signature entry 0 is PARAMETER1 and entry 2 is
        // RETURN_VALUE.
        if(pos == methodSignatures[methodIndex].length-1){
          var.setString("RETURN_VALUE");
        }else{
          var.setString("PARAMETER"+(pos+1));
        }
        break;
      case 4:
        if(pos == methodSignatures[methodIndex].length-1){
          var.setShort((short)DatabaseMetaData.procedureColumnReturn);
        }else if(dataType >= 0){
          var.setShort((short)DatabaseMetaData.procedureColumnIn);
        }else{
          var.setShort((short)DatabaseMetaData.procedureColumnInOut);
        }
        break;
      case 5:
        var.setShort((short)BConnection.sqlTypeCodes[Math.abs(dataType)]);
        break;
      case 6:
        var.setString(BConnection.sqlTypeName(Math.abs(dataType)));
        break;
      case 7:
      case 8:
        var.setInt(-1);
        break;
      case 9:
        var.setShort((short) -1);
        break;
      case 10:
        var.setShort((short)10);
        break;
      case 11:
        var.setShort((short)DatabaseMetaData.procedureNullableUnknown);
        break;
      default:
        break;
      }
      break;
    case 6: // type info
      {
        // pos is the row number in sqlTypes, from 0 to rowLimit - 1.
        SqlTypeInfo sti = sqlTypes[pos];
        switch(colNum){
        case 0: // type name
          var.setString(sti.typeName);
          break;
        case 1: // data type
          var.setShort((short)sti.dataType);
          break;
        case 2: // precision
          var.setInt(sti.scale);
          break;
        case 3: // literal prefix
        case 4: // literal suffix
          if(sti.hasFlag(1)){
            var.setString("\'");
          }
          break;
        case 5: // create params
          var.setString(sti.getParameterNames());
          break;
        case 6: // nullable
          var.setShort((short)1);
          break;
        case 7: // case sensitive
          var.setBoolean(sti.hasFlag(2));
          break;
        case 8: // search
          sti.setSizeHint(var);
          break;
        case 9: // unsigned
          var.setBoolean(sti.hasFlag(8));
          break;
        case 10: // fixed scale
          var.setBoolean(sti.hasFlag(64));
          break;
        case 11: // auto inc
          var.setBoolean(sti.hasFlag(4));
          break;
        case 13: // min scale
          if(sti.hasFlag(64)){
            var.setShort((short)0);
          }
          break;
        case 14: // max scale
          if(sti.hasFlag(64)){
            var.setShort((short)Byte.MAX_VALUE);
          }
          break;
        case 17: // radix
          if(sti.hasFlag(8)){
            var.setInt(10);
          }
          break;
        default:
          break;
        }
        break;
      }
    case 7: // best row identifier
      switch(colNum){
      case 0: // scope
        var.setShort((short)DatabaseMetaData.bestRowTemporary);
        break;
      case 1: // column name
        String ident = "INTERNALROW";
        // Asks the model for a row identifier for the table named by pattern, falling back to
        // INTERNALROW.
        String rowId = storeModel.findBestRowId(pattern, ident);
        if(rowId == null){
          rowId = ident;
        }
        var.setString(rowId);
        break;
      case 2: // data type
        var.setShort((short)Types.BIGINT);
        break;
      case 3: // data type name
        // sqlTypes[2] is the BIGINT entry, which matches DATA_TYPE above and the precision 19
        // below.
        var.setString(sqlTypes[2].typeName);
        break;
      case 4: // precision
        var.setInt(19);
        break;
      case 7: // pseudo column flag
        var.setShort((short) DatabaseMetaData.bestRowPseudo);
        break;
      default:
        break;
      }
      break;
    case 8: // table types
      var.setString("TABLE");
      break;
    default:
      break;
    }
  }

  /**
   * Tries to make the current meta row yield a result row for state (for states 6 to 8, the next
   * counter value), returning false when it yields none. States 2 and 5 reuse states 0 and 1 to
   * read their table or procedure row.
   */
  private boolean advanceTo(int state){
    switch(state){
    case 0: // tables
      if(!isStateActive() || !isTypeMissing()){
        return false;
      }
      if(!acceptRow()){
        return false;
      }
      // Table names come from meta column 2, procedure names from column 0.
      currentName = metaDataSet.getString(2);
      break;
    case 1: // procedures
      if(!acceptRow()){
        return false;
      }
      currentName = metaDataSet.getString(0);
      break;
    case 2: // columns
      // A null tableColumns marks the start of a new table. advanceTo(0) applies the table filter and
      // sets currentName, and the primary key scan must run before any NULLABLE value is read.
      if(tableColumns == null){
        if(!advanceTo(0)){
          return false;
        }
        if(!hasProperties()){
          return false;
        }
        currentName = metaDataSet.getString(2);
        tableColumns = streamProperties.getColumns();
        columnCount = tableColumns.length;
        markPrimaryKeyColumns();
        pos = -1;
      }
      // Moves pos to the next column whose name matches patternMatch; with no pattern, it takes
      // exactly one step.
      while(++pos < tableColumns.length && patternMatch != null && !patternMatch.match(tableColumns[pos].getColumnName())){
      }
      // Table done. Clearing tableColumns makes the next call start on a new table row.
      if(pos == tableColumns.length){
        tableColumns = null;
        return false;
      }
      dataType = tableColumns[pos].getDataType();
      break;
    case 3: // primary keys
    case 4: // index info
      if(tableColumns == null){
        if(!acceptRow()){
          return false;
        }
        if(!isStateActive()){
          return false;
        }
        // Only rows of type -32768 or -16377 are used, and the type is passed on to
        // parseProperties.
        short metaType = metaDataSet.getShort(3);
        if(metaType != -32768 && metaType != -16377){
          return false;
        }
        if(!SqlHelp.parseProperties(connection, streamProperties, metaDataSet.getString(5), metaType)){
          return false;
        }
        // For a -32768 row, the first column that is both auto-increment and primary key is
        // reported as a one-column index; with no such column, the row gives nothing.
        if(metaDataSet.getShort(3) == -32768){
          Column cols[] = streamProperties.getColumns();
          tableColumns = null;
          for(int i = 0; i < cols.length; ++i){
            if(!cols[i].isAutoIncrement() || !cols[i].isPrimaryKey()){
              continue;
            }
            tableColumns = new Column[1];
            tableColumns[0] = cols[i];
            columnCount = tableColumns.length;
            pos = -1;
            ++unnamedIndexes;
            break;
          }
          if(tableColumns == null){
            return false;
          }
        }else{
          if(uniqueOnly && !streamProperties.isUnique()){
            return false;
          }
          if(primaryOnly && !streamProperties.isPrimary()){
            return false;
          }
          tableColumns = streamProperties.getColumns();
          // columnCount is one less than the array length, so pos stops before the last column
          // that getColumns returns.
          columnCount = tableColumns.length - 1;
          pos = -1;
          if(streamProperties.getIndexName() == null){
            ++ unnamedIndexes;
          }
        }
      }
      // pos runs from 0 to columnCount - 1 over one index. Reaching the end clears tableColumns, so
      // the next call reads a new meta row.
      if(++pos >= columnCount){
        tableColumns = null;
        return false;
      }
      break;
    case 5: // procedure columns
      // A null methodSignatures means the next procedure row must be read and its signatures
      // loaded.
      if(methodSignatures == null){
        if(!advanceTo(1)){
          return false;
        }
        methodSignatures = storeModel.sqlHelp.getMethodSignatures(connection, currentName);
        methodIndex = 0;
        pos = -1;
      }
      for(;;){
        // Past the end of one signature, move to entry 0 of the next; past the last signature,
        // clear methodSignatures so the next call reads a new procedure row.
        if(++pos >= methodSignatures[methodIndex].length){
          if(++methodIndex >= methodSignatures.length){
            methodSignatures = null;
            return false;
          }
          pos = 0;
        }
        dataType = methodSignatures[methodIndex][pos];
        if(patternMatch != null){
          String name;
          if(pos == methodSignatures[methodIndex].length-1){
            name = "RETURN_VALUE";
          }else{
            name = "PARAMETER"+(pos+1);
          }
          // A name that fails the pattern gets type 0, so the test below passes over it.
          if(!patternMatch.match(name)){
            dataType = 0;
          }
        }
        // Only entries whose absolute value exceeds 1 give a row; 0, plus or minus 1, and filtered
        // names are skipped.
        if(Math.abs(dataType) > 1){
          break;
        }
      }
      break;
    case 9:
      return false;
    default:
      // States 6 to 8 count pos up from -1 to rowLimit - 1, e.g. type info gives rows 0 to 19.
      if(++pos >= rowLimit){
        return false;
      }
      break;
    }
    // Only the cursor's own state fills the row, so nested advanceTo(0) or advanceTo(1) calls from
    // states 2 and 5 fill nothing.
    if(state == metaType){
      calc();
    }
    return true;
  }

  /**
   * Advances within the current meta row without stepping metaDataSet forward.
   */
  boolean advanceCurrent(){
    return advanceTo(metaType);
  }

  /**
   * Returns false for states 9 and above; states up to 5 step through metaDataSet until a row
   * yields output, and the others advance the counter.
   */
  public boolean next(){
    if(metaType >= 9){
      return false;
    }
    // states up to 5 walk the rows of the meta data set
    if(metaType <= 5){
      for(;;){
        // Try the current row first. States 2 to 5 keep tableColumns or methodSignatures between
        // calls, so one meta row can give several result rows. States 0 and 1 give at most one row
        // per meta row, so they always move the set forward before testing.
        if(metaType >= 2 && advanceTo(metaType)){
          break;
        }
        // The end of the meta data set ends the result.
        if(!metaDataSet.next()){
          return false;
        }
        if(advanceTo(metaType)){
          break;
        }
      }
    }else{
      return advanceTo(metaType);
    }
    return true;
  }

  /**
   * Restarts the walk by clearing the kept per-row state so the first meta row is read fresh, and
   * falls back to next when that row yields nothing; an empty meta set gives false.
   */
  public boolean first(){
    if(metaType >= 9){
      return false;
    }
    if(metaType <= 5){
      if(metaDataSet.getRowCount() == 0){
        return false;
      }
      tableColumns = null;
      methodSignatures = null;
      metaDataSet.first();
      if(advanceTo(metaType)){
        return true;
      }else{
        return next();
      }
    }
    // pos at -1 makes the first counted row 0.
    pos = -1;
    return advanceTo(metaType);
  }

  /**
   * Builds the column layout for metaType only while columns is null, sets up the state the row
   * walk reads, then opens the cursor; an unlisted type throws RuntimeException.
   */
  void populate(){
    if(columns == null){
      switch(metaType){
      case 0: // tables
        // Each columns array is sized to exactly the number of addColumn calls in its case.
        columns = new Column[10];
        addColumn("TABLE_CAT");
        addColumn("TABLE_SCHEM");
        addColumn("TABLE_NAME");
        addColumn("TABLE_TYPE");
        addColumn("REMARKS");
        addColumn("TYPE_CAT");
        addColumn("TYPE_SCHEM");
        addColumn("TYPE_NAME");
        addColumn("SELF_REFERENCING_COL_NAME");
        addColumn("REF_GENERATION");
        break;
      case 1: // procedures
        columns = new Column[8];
        addColumn("PROCEDURE_CAT");
        addColumn("PROCEDURE_SCHEM");
        addColumn("PROCEDURE_NAME");
        addColumn("RESERVED1", 4);
        addColumn("RESERVED2", 4);
        addColumn("RESERVED3", 4);
        addColumn("REMARKS");
        addColumn("PROCEDURE_TYPE", 3);
        break;
      case 2: // columns
        columns = new Column[22];
        addColumn("TABLE_CAT");
        addColumn("TABLE_SCHEM");
        addColumn("TABLE_NAME");
        addColumn("COLUMN_NAME");
        addColumn("DATA_TYPE", 3);
        addColumn("TYPE_NAME");
        addColumn("COLUMN_SIZE", 4);
        addColumn("BUFFER_LENGTH", 4);
        addColumn("DECIMAL_DIGITS", 4);
        addColumn("NUM_PREC_RADIX", 4);
        addColumn("NULLABLE", 4);
        addColumn("REMARKS");
        addColumn("COLUMN_DEF");
        addColumn("SQL_DATA_TYPE", 4);
        addColumn("SQL_DATETIME_SUB", 4);
        addColumn("CHAR_OCTET_LENGTH", 4);
        addColumn("ORDINAL_POSITION", 4);
        addColumn("IS_NULLABLE");
        addColumn("SCOPE_CATLOG");
        addColumn("SCOPE_SCHEMA");
        addColumn("SCOPE_TABLE");
        addColumn("SOURCE_DATA_TYPE");
        streamProperties = SqlHelp.createStreamProperties();
        // A null or "%" pattern leaves patternMatch null, so every column name passes.
        if(patternText != null && !patternText.equals("%")){
          patternMatch = QueryEngine.createPatternMatch(0, patternText, (char)0);
        }
        break;
      case 3: // primary keys
        columns = new Column[6];
        addColumn("TABLE_CAT");
        addColumn("TABLE_SCHEM");
        addColumn("TABLE_NAME");
        addColumn("COLUMN_NAME");
        addColumn("KEY_SEQ", 3);
        addColumn("PK_NAME");
        // Primary keys reuse the index walk with both filters on.
        primaryOnly = true;
        uniqueOnly = true;
        streamProperties = SqlHelp.createStreamProperties();
        rowLimit = 0;
        break;
      case 4: // index info
        columns = new Column[13];
        addColumn("TABLE_CAT");
        addColumn("TABLE_SCHEM");
        addColumn("TABLE_NAME");
        addColumn("NON_UNIQUE", 3);
        addColumn("INDEX_QUALIFIER");
        addColumn("INDEX_NAME");
        addColumn("TYPE", 3);
        addColumn("ORDINAL_POSITION", 3);
        addColumn("COLUMN_NAME");
        addColumn("ASC_OR_DESC");
        addColumn("CARDINALITY", 4);
        addColumn("PAGES", 4);
        addColumn("FILTER_CONDITION", 4);
        streamProperties = SqlHelp.createStreamProperties();
        break;
      case 5: // procedure columns
        columns = new Column[13];
        addColumn("PROCEDURE_CAT");
        addColumn("PROCEDURE_SCHEM");
        addColumn("PROCEDURE_NAME");
        addColumn("COLUMN_NAME");
        addColumn("COLUMN_TYPE", 3);
        addColumn("DATA_TYPE", 3);
        addColumn("TYPE_NAME");
        addColumn("PRECISION", 4);
        addColumn("LENGTH", 4);
        addColumn("SCALE", 3);
        addColumn("RADIX", 3);
        addColumn("NULLABLE", 3);
        addColumn("REMARKS");
        if(patternText != null && !patternText.equals("%")){
          patternMatch = QueryEngine.createPatternMatch(0, patternText, (char)0);
        }
        break;
      case 6: // type info
        columns = new Column[18];
        addColumn("TYPE_NAME");
        addColumn("DATA_TYPE", 3);
        addColumn("PRECISION", 4);
        addColumn("LITERAL_PREFIX");
        addColumn("LITERAL_SUFFIX");
        addColumn("CREATE_PARAMS");
        addColumn("NULLABLE", 3);
        addColumn("CASE_SENSITIVE", 11);
        addColumn("SEARCHABLE", 3);
        addColumn("UNSIGNED_ATTRIBUTE", 11);
        addColumn("FIXED_PREC_SCALE", 11);
        addColumn("AUTO_INCREMENT", 11);
        addColumn("LOCAL_TYPE_NAME");
        addColumn("MINIMUM_SCALE", 3);
        addColumn("MAXIMUM_SCALE", 3);
        addColumn("SQL_DATA_TYPE", 4);
        addColumn("SQL_DATETIME_SUB", 4);
        addColumn("NUM_PREC_RADIX", 4);
        // One type info row per sqlTypes entry.
        rowLimit = sqlTypes.length;
        break;
      case 7: // best row identifier
        columns = new Column[8];
        addColumn("SCOPE", 3);
        addColumn("COLUMN_NAME");
        addColumn("DATA_TYPE", 3);
        addColumn("TYPE_NAME");
        addColumn("COLUMN_SIZE", 4);
        addColumn("BUFFER_LENGTH", 4);
        addColumn("DECIMAL_DIGITS", 3);
        addColumn("PSEUDO_COLUMN", 3);
        rowLimit = 1;
        break;
      case 8: // table types
        columns = new Column[1];
        addColumn("TABLE_TYPE");
        rowLimit = 1;
        break;
      case 9: // user defined types
        columns = new Column[7];
        addColumn("TYPE_CAT");
        addColumn("TYPE_SCHEM");
        addColumn("TYPE_NAME");
        addColumn("CLASS_NAME");
        addColumn("DATA_TYPE");
        addColumn("REMARKS");
        addColumn("BASE_TYPE", 3);
        break;
      case 10: // schemas
        columns = new Column[2];
        addColumn("TABLE_SCHEM");
        addColumn("TABLE_CATALOG");
        break;
      case 11: // catalogs
        columns = new Column[1];
        addColumn("TABLE_CAT");
        break;
      case 12: // column privileges
        columns = new Column[8];
        addColumn("TABLE_CAT");
        addColumn("TABLE_SCHEM");
        addColumn("TABLE_NAME");
        addColumn("COLUMN_NAME");
        addColumn("GRANTOR");
        addColumn("GRANTEE");
        addColumn("PRIVILEGE");
        addColumn("IS_GRANTABLE");
        break;
      case 13: // table privileges
        columns = new Column[7];
        addColumn("TABLE_CAT");
        addColumn("TABLE_SCHEM");
        addColumn("TABLE_NAME");
        addColumn("GRANTOR");
        addColumn("GRANTEE");
        addColumn("PRIVILEGE");
        addColumn("IS_GRANTABLE");
        break;
      case 14: // version columns
        columns = new Column[8];
        addColumn("SCOPE", 3);
        addColumn("COLUMN_NAME");
        addColumn("DATA_TYPE", 3);
        addColumn("TYPE_NAME");
        addColumn("COLUMN_SIZE", 4);
        addColumn("BUFFER_LENGTH", 4);
        addColumn("DECIMAL_DIGITS", 3);
        addColumn("PSEUDO_COLUMN", 3);
        break;
      case 18: // super types
        columns = new Column[6];
        addColumn("TYPE_CAT");
        addColumn("TYPE_SCHEM");
        addColumn("TYPE_NAME");
        addColumn("SUPERTYPE_CAT");
        addColumn("SUPERTYPE_SCHEM");
        addColumn("SUPERTYPE_NAME");
        break;
      case 19: // super tables
        columns = new Column[4];
        addColumn("TABLE_CAT");
        addColumn("TABLE_SCHEM");
        addColumn("TABLE_NAME");
        addColumn("SUPERTABLE_NAME");
        break;
      case 20: // attributes
        columns = new Column[21];
        addColumn("TYPE_CAT");
        addColumn("TYPE_SCHEM");
        addColumn("TYPE_NAME");
        addColumn("ATTR_NAME");
        addColumn("DATA_TYPE", 3);
        addColumn("ATTR_TYPE_NAME");
        addColumn("ATTR_SIZE", 4);
        addColumn("DECIMAL_DIGITS", 4);
        addColumn("NUM_PREC_RADIX", 4);
        addColumn("NULLABLE", 4);
        addColumn("REMARKS");
        addColumn("ATTR_DEF");
        addColumn("SQL_DATA_TYPE", 4);
        addColumn("SQL_DATETIME_SUB", 4);
        addColumn("CHAR_OCTET_LENGTH", 4);
        addColumn("ORDINAL_POSITION", 4);
        addColumn("IS_NULLABLE");
        addColumn("SCOPE_CATALOG");
        addColumn("SCOPE_SCHEMA");
        addColumn("SCOPE_TABLE");
        addColumn("SOURCE_DATA_TYPE", 3);
        break;
      default: throw new RuntimeException("Internal Error");
      }
    }
    open();
  }
  /**
   * pattern names the table for findBestRowId; patternText filters column or parameter names once
   * populate builds patternMatch; uniqueOnly restricts index info to unique indexes.
   */
  MetaDataCursor(DataStoreModel model, int type,
      String pattern, String patternText, boolean uniqueOnly){
    super();
    this.connection = model.con;
    this.metaType = type;
    this.patternText = patternText;
    this.uniqueOnly = uniqueOnly;
    this.storeModel = model;
    this.pattern = pattern;
  }
}
