/*
 * Runs an update by selecting, from one target table, its internal row id followed by each new
 * column value, then writing every selected row back by that id. The constructor builds that
 * select. evaluate locks tables, reads the rows (first copying them to a temporary result unless
 * setActive ran during this evaluate), fills one cached row per record and counts the rows, which
 * getKind returns.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

class UpdateNode extends QueryNode
{
  SelectQuery source;
  Expr[] exprArray;
  Column[] columns;
  String[] columnNames;
  int rowCount;
  Cursor savedCursor;
  boolean updated;

  Cursor cursor()
  {
    return savedCursor;
  }

  boolean needsTempTable(EvalContext session)
  {
    return false;
  }

  Expr compileWith(CompileContext ctx, int mode)
  {
    source.compileWith(ctx, 0xFFFFFFF9);
    return this;
  }

  Expr[] getArgs()
  {
    return exprArray;
  }

  int getKind()
  {
    return rowCount;
  }

  void evaluate(EvalContext session)
  {
    updated = false;
    session.state.lockTables(true);

    Cursor c = source.openCursor(session);
    try
    {
    // the target's rows are read as a writer reads them (ChangeNotifier)
    session.sqlHelp.lock(source.sources[0].asSortSpec().table.getCacheDataSet(), 0x81);
    DataRow tmp = null;
    StorageDataSet matrix = null;

    // Reset on every run, so getKind reports only the latest statement's count.
    rowCount = 0;

    if (c.first())
    {
      AliasSpec spec = source.sources[0].asSortSpec();

      matrix = spec.table.getCacheDataSet();

      // On the first non-empty run, target columns are looked up by name in the target's dataset
      // and cached; select item i fills column i - 1.
      if (columns == null)
      {
        columns = new Column[source.selectList.length - 1];
        columnNames = new String[source.selectList.length - 1];

        for (int i = 1; i < source.selectList.length; ++i)
        {
          ColumnAssignExpr ref = source.selectList[i].asResult();

          columnNames[i - 1] = ref.tableRef.column.getColumnName();
          columns[i - 1] = matrix.getColumn(columnNames[i - 1]);
        }
      }

      // A non-table cursor is copied to a temporary result, and that copy is saved and cached on
      // the session.
      if (!c.isTable() && !updated)
      {
        c = session.state.openTempResult(session, c, false, false);
        c.first();
        savedCursor = c;
        session.state.setCachedCursor(c);
      }

      tmp = session.state.getCachedRow(matrix, columnNames);

      Cursor tableCursor = spec.table.cursor;

      do
      {
        for (int i = 1; i < source.selectList.length; ++i)
          tmp.setVariant(i - 1, c.getValue(i));

        ++rowCount;

        // Item 0 is the internal row id, which picks the row to update.
        MatrixData.updateRow(matrix, c.getValue(0).getLong(), tmp, columns);

      } while (c.next());
    }
    }
    finally
    {
      c.close();
    }

    session.addCount(rowCount);
  }

  /**
   * Sets updated, which skips the temporary copy in an evaluate already under way; with x true it
   * also clears the pending-blob flag on each assignment value reached through an OrderExpr.
   */
  void setActive(boolean x)
  {
    updated = true;

    if (x)
    {
      for (int i = 1; i < source.selectList.length; ++i)
      {
        OrderExpr slot = source.selectList[i].asResult().right.asOrder();

        if (slot != null)
        {
          ValueExpr value = slot.child.getValueHolder();

          if (value != null)
            value.setPendingBlob(false);
        }
      }
    }
  }

  void writeTo(SqlWriter w, int level)
  {
    QueryError.throwInternalError();
  }

  UpdateNode(int position, Query source, ExprList items, Expr limit, ExprList vars)
  {
    super(position);

    ExprList list = ExprList.acquire();
    ColumnExpr tmp2 = new ColumnExpr(0, InternedString.INTERNALROW, null, null, null);
    Expr tmp = new ExprNode(0, tmp2, null);

    list.add(source);
    // The row id column goes first, shifting the caller's items to positions 1 and up.
    items.insert(0, tmp);
    this.source = new SelectQuery(position, false, items, null, list, limit, null, null);
    exprArray = ExprList.toExprArray(vars);
  }
}
