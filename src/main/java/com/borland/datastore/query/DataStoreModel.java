/*
 * Runs DDL statements (create, alter and drop of tables and indexes) against a DataStoreConnection
 * and opens tables for query compilation. Opened tables are kept as TableObj nodes in a singly
 * linked list starting at head. Each node is stamped with a counter that rises on every openTable
 * call. evictStale later closes and unlinks nodes that are invalidated, have no cache data set, or
 * were last stamped more than AGE_WINDOW opens ago. DDL methods check table and index existence
 * through SqlHelp and report failures by calling QueryError.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;

import java.util.Vector;

public class DataStoreModel {
  /** Timestamp for table usage */
  private int stamp;
  /** List of TableObj */
  private TableObj head;
  /** The connection for this model */
  public DataStoreConnection con;
  public SqlHelp sqlHelp;

  /**
   * Number of openTable calls a linked table may go unstamped before evictStale closes it; with
   * stamp 100 the cutoff is 36, so a table stamped 30 is dropped and one stamped 40 stays.
   */
  static final int AGE_WINDOW = 64;
  
  final void lockStream(InternedString tableName) {
    con.lockTableStream(tableName.toString());
  }
  
  /**
   * Connects first, so it can be called before any other use of con; the data set is returned open
   * and the caller must close it.
   */
  private final TableDataSet openTableDataSet(String n) { 
    connect();
    TableDataSet tds = new TableDataSet();
    tds.setStore(con);
    tds.setStoreName(n); 
    MatrixData.setResolvable(tds, -1);
    tds.open();
    return tds;
  }
  
  static final SortDescriptor buildSortDescriptor(InternedString sortName, boolean caseInsensitive, boolean descending, 
      boolean primary, ArrayAccumulator columns, ArrayAccumulator options) {
    // Flags are OR-ed into one int; for example primary plus descending without case-insensitivity
    // gives 1|2 = 3. Null name, columns or options pass through to the descriptor as null.
    int sortOptions=0;
    if (caseInsensitive)
      sortOptions |= 0xe;
    if (primary)
      sortOptions |= 1;
    if (descending)
      sortOptions |= 2;
    SortDescriptor sortDesc = new SortDescriptor(sortName==null ? null : sortName.toString(), columns==null ? null : 
        columns.toStringArray(), options==null ? null : options.toBooleanArray(), null, sortOptions);
    return sortDesc;
  }
  
  static final ForeignKeyDescriptor buildForeignKey(InternedString constraint, InternedString targetConstraint, 
      ArrayAccumulator targetColumns, Query srcQuery, ArrayAccumulator srcColumns,
      int deleteRule, int updateRule, boolean doCheck) {
    ForeignKeyDescriptor fk = new ForeignKeyDescriptor();
    if (constraint!=null)
      fk.name = constraint.toString();
    // targetColumns must be non-null. A null srcColumns leaves referencedColumns null, which
    // alterTable later fills from the referenced table.
    fk.referencingColumns = targetColumns.toStringArray();
    // The referenced table name is the column name held by the source query's sort spec.
    fk.referencedTableName = tableNameOf(srcQuery.asSortSpec());
    fk.referencedColumns = srcColumns==null ? null : srcColumns.toStringArray();
    fk.deleteAction = deleteRule;
    fk.updateAction = updateRule;
    fk.check = doCheck;
    return fk;
  }
  
  private final static String tableNameOf(AliasSpec spec) {
    return spec.columnName.toString();
  }
  
  final void dropIndex(InternedString indexId, InternedString tableNameId) {
    String indexName = indexId.toString();
    String tableName = tableNameId.toString();
    // The table is checked first, so a missing table is reported as a bad table name rather than a
    // bad index name; a false result from SqlHelp.dropIndex means the index was not found.
    if (!tableExists(tableName))
      QueryError.throwInvalidTableName(0, tableName);
    if (!SqlHelp.dropIndex(con, tableName, indexName))
      QueryError.throwInvalidIndexName(0, indexName, tableName);
  }
  final void createIndex(InternedString tableNameId, Object additionalInfo) {
    String tableName = tableNameId.toString();
    // additionalInfo must be a SortDescriptor. Key columns and index uniqueness are validated
    // before the data set is opened, and the finally block closes it even if index creation
    // throws.
    SortDescriptor sortDesc = (SortDescriptor)additionalInfo;
    checkColumns(tableName, sortDesc.getKeys());
    if (hasIndex(tableName, sortDesc.getIndexName()))
      QueryError.throwIndexAlreadyExists(sortDesc.getIndexName(), tableName);
    TableDataSet tds = new TableDataSet();
    tds.setStoreName(tableName);
    tds.setStore(con);
    MatrixData.setResolvable(tds, -1);
    tds.open();
    try {
      SqlHelp.createIndex(con, tds, sortDesc);
    } finally {
      tds.close();
    }
  }
  
  final void dropTable(InternedString table) {
    String tableName = table.toString();
    // Opening through openTableDataSet also makes sure the connection is open before the stream is
    // closed and deleted.
    if (!tableExists(tableName))
      QueryError.throwInvalidTableName(0, tableName);
    openTableDataSet(tableName);
    con.closeStream(tableName);
    con.deleteStream(tableName);
    }
  
  /**
   * Changes are applied in a fixed order: drop constraints, drop defaults, drop columns, add
   * columns, replace defaults of not-null columns, then reopen and restructure, add sorts and
   * finally add foreign keys.
   */
  final void alterTable(EvalContext ec, InternedString table, Column[] addColumns, Vector dropColumns, Vector dropDefaults, Column[] dropNotNull, Vector sortDescs, Vector addForeignKeys, Vector dropForeignKeys, Vector tmp) {
    SortDescriptor[] sort = toSortArray(sortDescs);
    ForeignKeyDescriptor[] addFKs = toForeignKeyArray(addForeignKeys);
    
    TableDataSet tds = new TableDataSet();
    tds.setStoreName(table.toString());
    tds.setStore(con);
    tds.open();
    
    String tableName = table.toString();
    TableObj t ;
    // Cached table entries not currently in use are closed so they do not keep the old structure;
    // entries marked readOnly are left open.
    for (t=head;t!=null;t = t.nextTable)
      if ((!t.readOnly)&&t.tableName.equals(tableName)) {
        t.close(true);
        if (t==head)
          head = t.nextTable;
      }
    
    
    try {
      int ix,end;

      // remove constraints
      for (ix=0,end=dropForeignKeys.size();ix<end;ix++)
        MatrixData.dropConstraint(tds, dropForeignKeys.elementAt(ix).toString());
              
      // drop default values
      for (ix=0,end=dropDefaults.size();ix<end;ix++) {
        // A default is removed by swapping the stored column for a clone whose default is null.
        Column c = tds.getColumn((String)dropDefaults.elementAt(ix));
        Column newc = c.cloneColumn();
        newc.setDefault(null);
        tds.changeColumn(c.getOrdinal(), newc);
      }
      for (ix=0,end=dropColumns.size();ix<end;ix++)
        tds.dropColumn((String)dropColumns.elementAt(ix));
      if (addColumns!=null)
        for (ix=0;ix<addColumns.length;ix++)
          tds.addColumn(addColumns[ix]);
      if (dropNotNull!=null)
        for (ix=0;ix<dropNotNull.length;ix++) {
          // Only the default of the stored column is replaced, with the default of the column
          // passed in; the rest comes from the stored column's clone.
          Column c = dropNotNull[ix];
          Column c2 = tds.getColumn(c.getColumnName());
          Column c3 = c2.cloneColumn();
          c3.setDefault(c.getDefault());
          tds.changeColumn(c2.getOrdinal(), c3);
          }
      setPrimaryKeyIfAuto(tds, sort);
      // Reopening picks up the column changes queued above; restructure runs only when the data
      // set reports it needs one.
      tds.open();
      if (tds.getNeedsRestructure())
        tds.restructure();
      for (ix=0;ix<sort.length;ix++)
        tds.setSort(sort[ix]);
      // Existing keys are merged with the new ones, so setForeignKeys receives the full set rather
      // than only the added keys.
      if (addFKs.length>0) {
        ForeignKeyDescriptor[] oldFks = tds.getForeignKeys();
        if (oldFks!=null) {
          ForeignKeyDescriptor[] newFks = new ForeignKeyDescriptor[oldFks.length+addFKs.length];
          System.arraycopy(oldFks, 0, newFks, 0, oldFks.length);
          System.arraycopy(addFKs, 0, newFks, oldFks.length, addFKs.length);
          addFKs = newFks;
        }
        java.sql.Statement rs1 = null;
        java.sql.Connection c = null;
        java.sql.ResultSet rs = null;

        for (int i=0;i<addFKs.length;i++){
          ForeignKeyDescriptor fk = addFKs[i];
          // When no referenced columns were given, they are derived from the referenced table,
          // which is opened only for this step.
          if (fk.referencedColumns==null) {
            StorageDataSet referencedDs = new StorageDataSet();
            referencedDs.setStoreName(fk.referencedTableName);
            referencedDs.setStore(con);
            referencedDs.open();
            fk.referencedColumns = MatrixData.createReferencedColumns(referencedDs, fk);
            referencedDs.close();
          }
          if (fk.check) {
            // Checking needs both column lists, of equal length, because the query below pairs
            // them by position.
            if (fk.referencingColumns==null||(fk.referencedColumns==null)||(fk.referencedColumns.length!=fk.referencingColumns.length)) {
              ValidationException.foreignKeyColumnMismatch(fk.name);
            }
            // For table T with key columns a,b referencing P(x,y) this builds: select internalrow
            // from T where "a" is not null and "b" is not null and not exists (select * from P
            // where P."x" = T."a" and P."y" = T."b"). Any returned row has no matching parent row.
            StringBuffer sb = new StringBuffer("select internalrow from ");
            sb.append(table.toString()).append(" where ");
            int ii=0;
            for (;;) {
              sb.append('"').append(fk.referencingColumns[ii]).append('"').append(" is not null ");
              if (++ii<fk.referencedColumns.length)
                sb.append(" and ");
              else
                break;
            }
            sb.append("\nand not exists (select * from ").
            append(fk.referencedTableName).append(" where ");
            for (int iii=0;;) {
              sb.append(fk.referencedTableName).append('.').append('"').append(fk.referencedColumns[iii]).append('"').
              append(" = ").append((table.toString())).append('.').append('"').append(fk.referencingColumns[iii]).append('"');
              if (++iii<fk.referencedColumns.length)
                sb.append(" and ");
              else
                break;
            }
            sb.append(')');
            try {
              c = ec.getJdbcConnection();
              rs1 = c.createStatement();
              rs = rs1.executeQuery(sb.toString());
              if (rs.next()) {
                // The message carries the key name and the query text that found the violating
                // row.
                ValidationException.foreignKeyViolation(fk.name, sb.toString());
              }
            } catch (java.sql.SQLException e) {
              // SQL failures are rethrown as a DataSetException chain; errors from the close calls
              // below are ignored.
              DataSetException.throwExceptionChain(e);
            } finally {
              try {
                if (c!=null) c.close();
                if (rs1!=null) rs1.close();
                if (rs!=null) rs.close();
                
              } catch (java.sql.SQLException ex) {
              }
            }
          }
        }
        tds.setForeignKeys(addFKs);
      }
    }
    finally {
      tds.close();
    }
  }
  
  final void createTable(InternedString tableNameId, Column[] columns, Vector sorts, Vector foreignKeys) {
    String tableName = tableNameId.toString();
    SortDescriptor[] sort = toSortArray(sorts);
    ForeignKeyDescriptor[] foreignKs = toForeignKeyArray(foreignKeys);
    // Creation fails before anything is built if the name is already in use.
    if (tableExists(tableName))
      QueryError.throwTableAlreadyExists(tableName);
    TableDataSet tds = new TableDataSet();
    tds.setStoreName(tableName);
    tds.setStore(con);
    tds.setColumns(columns);
    tds.setResolvable(false);
    // Runs before open, while the columns set above are available through getColumn; sorts and
    // foreign keys are applied only after open, and the finally block closes the data set.
    setPrimaryKeyIfAuto(tds, sort);
    tds.open();
    try {
      int ix;
      for (ix=0;ix<sort.length;ix++)
        tds.setSort(sort[ix]);
      if (foreignKs.length>0)
        tds.setForeignKeys(foreignKs);
    }
    finally {
      tds.close();
    }
  }

  private final void setPrimaryKeyIfAuto(TableDataSet tds, SortDescriptor[] sort) {
    // Only the first primary sort whose key is a single column is examined; the loop stops there
    // even when that column is not auto-increment.
    for (int i=0;i<sort.length;i++) {
      SortDescriptor desc = sort[i];
      String[] columns = desc.getKeys();
      if (desc.isPrimary() && columns!=null && columns.length==1) {
        Column newc = tds.getColumn(columns[0]);
        if (newc.isAutoIncrement()) {
          MatrixData.setPrimaryKey(newc, true);
        }
        break;
      }
    }    
  }

  private SortDescriptor[] toSortArray(Vector sorts) {
    // A null vector yields an empty array, so callers can loop over the result without a null
    // check.
    SortDescriptor[] sort = new SortDescriptor[sorts == null ? 0 : sorts.size()];
    if (sorts!=null)
      sorts.copyInto(sort);
    return sort;
  }
  
  private ForeignKeyDescriptor[] toForeignKeyArray(Vector foreignKeys) {
    ForeignKeyDescriptor[] foreignKs = new ForeignKeyDescriptor[foreignKeys==null ? 0 : foreignKeys.size()];
    if (foreignKeys!=null)
      foreignKeys.copyInto(foreignKs);
    return foreignKs;
  }

  
  final void checkColumns(String table, String keys[]) {
    StreamProperties sp = SqlHelp.getStreamProperties(con, table, (short) -32768);
    if (sp==null)
      QueryError.throwInvalidTableName(0, table);
    Column c[] = sp.getColumns();
    // Column names are matched case-sensitively, and the first key not found among the stored
    // columns raises the error.
    for (int i=0;i<keys.length;i++) {
      String key = keys[i];
      int j;
      for (j=0;j<c.length && !key.equals(c[j].getColumnName());j++);
      if (j==c.length)
        QueryError.throwInvalidColumnName(0, key);
    }
  }
 
  static Column makeColumn(String name, ColumnSpec spec) {
    Column ret = null;
    try {
      // Type code 10 takes precision and uses the spec's length as scale; 17 sets the Java class
      // when one is given, then shares precision and inline size with 12 and 16; other codes keep
      // Column defaults. A DataSetException is swallowed, so null can be returned.
      ret = new Column(name, name, spec.typeCode);
      switch (spec.typeCode) {
        case 10:
          ret.setPrecision(spec.precision);
          ret.setScale(spec.length);
          break;
        case 17:
          if (spec.javaClass!=null)
            ret.setJavaClass(spec.javaClass);
          // falls through
        case 12:
        case 16:
          ret.setPrecision(spec.precision);
          ret.setMaxInline(spec.precision);
          break;
      }
    } catch (DataSetException e) {}        
    return ret;
  }

  /**
   * Opens a table, reusing a table of the compile state or a linked one where possible.
   */
  final TableObj openTable(CompileContext cc, int index, InternedString table, InternedString alias, int mode) {
    String tableName = table.toString();
    StorageDataSet origDs = null;
    StorageDataSet readTds = null; 
    // Every call advances the stamp, including calls that end by reusing an entry.
    stamp++;
    Cursor cursor;
    TableObj t;
    // Three paths follow: open a new cursor when the table is not cached, reuse or share a linked
    // entry, or open a second cursor over a table the compile state already holds.
    if (cc==null || (t = cc.state.findTable(table))==null) {
      t = findLinked(tableName);
      if (t==null) {
        if (!tableExists(tableName))
          QueryError.throwInvalidTableName(index, tableName);
        cursor = SqlHelp.openCursor(con, tableName);
        origDs = SqlHelp.getDataSetOf(cursor);
      } else {
        t.cursor.newGen();
        // An entry owned by the same compile state is rebound and registered again instead of a
        // new TableObj being built.
        if (t.ownerState==cc.state) {
          t.readOnly = true;
          t.alias = alias;
          t.rebind(mode,alias);
          // GROUP BY marks of an earlier statement on this state do not carry over.
          for (int i=0;i<t.columns.length;i++)
            t.columns[i].grouped = false;
          if (cc!=null) {
            cc.left.addEntry(t,false);
            cc.right.addAll(t.columns,true);
            cc.state.addTable(t);
          }
          t.mode = stamp;
          return t;
        }
        // A linked entry from another state lends its cache data set and cursor to the new
        // TableObj; if it has no owner, it is closed without dropping its columns.
        origDs = t.getCacheDataSet();
        cursor = t.cursor;
        if (t.ownerState==null) {
          // we want to release the resources but keep our columns!
          t.close(false);
        }
      }
    } else {
      // The table is already in this compile state, so its cache becomes the read data set and a
      // new cursor is opened alongside the existing one.
      readTds = t.getCacheDataSet();
      cursor = SqlHelp.openCursor(con, tableName, t.cursor);
    }
    Column[] orig = cursor.getColumns();
    ColumnVar[] vars = new ColumnVar[orig.length]; 
    // Each stored column is wrapped with its ordinal and the alias, so column references resolve
    // against this alias.
    for (int i=0;i<vars.length;i++) 
      vars[i] = new ColumnVar(alias, orig[i], i, mode);
    t = new TableObj(con, alias, table, cursor, origDs, readTds, vars, mode);
    t.tableName = tableName;
    if (cc!=null) {
      t.ownerState = cc.state;
      t.ownerState.stale = false;
      if (cc.left!=null) {
        cc.right.addAll(vars,true);
        cc.left.addEntry(t,false);
      }
      cc.state.addTable(t);
    }
    // Linking marks the entry readOnly, which shields it from alterTable and from being preferred
    // by findLinked until evictStale clears the mark.
    linkTable(t);
    t.mode = stamp;
    return t;
  }
  
  final boolean hasIndex(String table, String index) {
    return SqlHelp.indexExists(con, table, index);
  }
  
  final boolean tableExists(String table) {
    return SqlHelp.exists(con, table, -32768);
  }
  
  final void connect() {
    try {
      con.open();
    } catch (DataSetException e) {
      QueryError.throwConnectionError();
    }
  }

  final void evictStale() {
    TableObj prevTable = null;
    TableObj currentTable = head;
    TableObj nextTable;
    int cutoff;
    // When the stamp passes 2048, entries not in use drop to stamp 0 and the counter restarts at
    // 32; the cutoff then becomes 32 - 64 = -32, so no entry is evicted by age right after the
    // reset.
    if (stamp>2048) {
      while (currentTable!=null) {
        if (!currentTable.readOnly)
          currentTable.mode = 0;
        currentTable = currentTable.nextTable;
      }
      stamp = 32;
      currentTable = head;
    }
    cutoff = stamp-AGE_WINDOW;
    while (currentTable!=null) {
      // Every surviving entry loses its in-use mark here, making it eligible for reuse and for
      // later eviction.
      currentTable.readOnly = false;
      if (currentTable.invalidated || currentTable.getCacheDataSet() == null || 
          currentTable.mode < cutoff) {
        currentTable.close(true);
        nextTable = currentTable.nextTable;
        currentTable.nextTable = null;
        if (prevTable==null) 
          head = nextTable;
        else
          prevTable.nextTable = nextTable;
        currentTable= nextTable;
      } else {
        prevTable = currentTable;
        currentTable = currentTable.nextTable;
      }
    }
  }

  /**
   * Appends at the tail by walking the list, so the list keeps the order in which tables were
   * opened.
   */
  private final void linkTable(TableObj t) {
    t.readOnly = true;
    if (head==null)
      head = t;
    else {
      TableObj nt = head;
      while (nt.nextTable!=null)
        nt = nt.nextTable;
      nt.nextTable = t;
    }
  }
  
  /**
   * Returns the first entry for the name that is not in use, not invalidated and still has a
   * cache; failing that, the first in-use entry for the name, whatever its state; otherwise null.
   */
  private final TableObj findLinked(String source) {
    TableObj currentTable = head;
    TableObj matched = null;
    while (currentTable!=null) {
      boolean match = currentTable.tableName.equals(source);
      if (currentTable.readOnly) {
        // might be a match as last choice
        if (match && matched==null) 
          matched = currentTable;
      } else
      if (match && !currentTable.invalidated && currentTable.getCacheDataSet() != null) {
        return currentTable;
      }
      currentTable = currentTable.nextTable;
    }
    return matched;
  }
  
  /**
   * Returns the name of the first auto-increment column of the table, or assumedDefaultOrdinal
   * when there is none or the table does not exist.
   */
  public final String findBestRowId(String tableName, String assumedDefaultOrdinal) {
    String name = assumedDefaultOrdinal;
    ColumnSet cs = findLinked(tableName);
    if (cs!=null) {
      ColumnVar[] vars = cs.columns;
      for (int i=0;i<vars.length;i++)
        if (vars[i].column.isAutoIncrement()) {
          name = vars[i].column.getColumnName();
          break;
        }
    } else
    if (tableExists(tableName)){
      InternedString is = InternedString.fromString(tableName);
      // Opening with no compile state links the table, so the recursive call finds it; clearing
      // readOnly afterwards lets evictStale drop it later.
      TableObj t = openTable(null, 0, is, is, 0);
      name = findBestRowId(tableName, assumedDefaultOrdinal);
      // restore the settings
      t.readOnly = false;
    }
    return name;
  }

  public final void close() {
    // Evicts first, then closes every remaining entry; the model cannot be used after con is
    // cleared.
    evictStale();
    for (TableObj t = head;t!=null;t = t.nextTable)
      t.close(true);
    head = null;
    con = null;
  }

  /**
   * The connection is not opened here; connect opens it on demand.
   */
  public DataStoreModel(DataStoreConnection ds) {
    con = ds;
  }
}
