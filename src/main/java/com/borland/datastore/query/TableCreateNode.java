/*
 * Compiles and runs a table-altering statement. compileWith turns the key expressions into Column
 * objects and each column definition into a copy of the table's existing column carrying a default
 * from the definition. evaluate then passes these, with the stored name, type, nullability,
 * auto-increment, default and extra vectors, to the model's alterTable. Both resolutions are
 * guarded by null checks, so a repeated compile reuses them, and writeTo raises an internal error.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

import java.util.Vector;

class TableCreateNode extends QueryNode {
  private InternedString tableName;
  private Expr [] keyExprs;
  private Expr [] columnDefs;
  private Vector types;
  private Vector names;
  private Vector nullables;
  private Vector autoIncrements;
  private Vector defaults;
  private Vector extra;
  private Column [] columns;
  private Column [] keyColumns;

  void evaluate(EvalContext ctx) {
    ctx.model.alterTable(ctx, tableName, keyColumns, names, types,
    columns, nullables, autoIncrements, defaults, extra);
  }

  Expr compileWith(CompileContext ctx, int _code) {
    applyToAll(keyExprs, ctx, -6);
    resolveKeyColumns();
    resolveColumns(ctx);
    return this;
  }
  
  void writeTo(SqlWriter writer, int start) {
    QueryError.throwInternalError();
  }

  private final void resolveColumns(CompileContext ctx) {
    if (columns == null) {
      Query src = ctx.session.tableRef(position
                                  , tableName
                                  , (InternedString)null
                                  , (InternedString)null
                                  , (InternedString)null);
      // The table reference is pushed so the definitions' column names resolve against ctx.right,
      // and it is popped once all are resolved.
      ctx.push(src, -7);
      TableObj dest = ctx.createTable(position, tableName, tableName);
      
      columns = new Column[columnDefs.length];
      for (int i=0; i<columnDefs.length; i++) {
        ColumnDefExpr cdef = columnDefs[i].asUnary();
        ColumnVar spec = ctx.right.find(cdef.columnName).asColumnSpec();
        if (spec == null) {
          QueryError.throwInvalidColumnName(cdef.position, cdef.columnName);
        }
        // setDefault acts on a clone, not on the column held by the table; the definition gets a
        // ColumnSpec with the column's data type and Java class, its scale passed in the length
        // position, and must compile before defaultExpr is read.
        Column col = (Column)spec.column.clone();
        cdef.typeSpec = new ColumnSpec(0
                                       , col.getDataType()
                                       , col.getJavaClass()
                                       , 0
                                       , 0
                                       , col.getScale());
        cdef.compileWith(ctx, -6);
        col.setDefault(cdef.defaultExpr.getText());
        columns[i] = col;
      }
      
      ctx.pop(src, -7);
      
      try {
        // The table opened by createTable is made writable and closed; a DataSetException from the
        // close is ignored.
        dest.readOnly = false;
        dest.close(true);
      }
      catch (DataSetException exc) {
        // ignored
      }
    }
  }

  private final void resolveKeyColumns() {
    if (keyColumns == null) {
      keyColumns = new Column[keyExprs.length];
      for (int i=0; i<keyExprs.length; i++) {
        // Key columns follow keyExprs order, each converted by toColumn after compileWith has
        // compiled it.
        keyColumns[i] = keyExprs[i].asUnary().toColumn();
      }
    }
  }
  
  TableCreateNode(int position
                  , InternedString _tableName
                  , ExprList keyColumns
                  , Vector columnNames
                  , Vector columnTypes
                  , ExprList _columnDefs
                  , Vector _nullables
                  , Vector _autoIncrements
                  , Vector _defaults
                  , Vector _extra) {
    super(position);
    tableName = _tableName;
    keyExprs = ExprList.toExprArray(keyColumns);
    names = columnNames;
    types = columnTypes;
    columnDefs = ExprList.toExprArray(_columnDefs);
    nullables = _nullables;
    autoIncrements = _autoIncrements;
    defaults = _defaults;
    extra = _extra;
  }
  
}
