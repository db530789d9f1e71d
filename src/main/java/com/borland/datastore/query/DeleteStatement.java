/*
 * Carries out a DELETE by building a SelectQuery over the single target table that selects each
 * matching row's internal row id. compileWith compiles that query, and evaluate locks the tables
 * and removes rows from the table's cache dataset. Without a WHERE clause every row goes in one
 * call. Otherwise rows are removed by id, read either from a buffer of up to ten ids or from a
 * cursor. The number removed is kept for getKind and added to the context's count.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

/* package */ class DeleteStatement extends QueryNode {
  Expr targets[];
  SelectQuery deleteOp;

  /* package */ Expr[] getArgs() {
    return targets;
  }

  void writeTo(SqlWriter out, int opcodeIgnored) {
    QueryError.throwInternalError();
  }

  int deletedCount;

  int getKind() {
    return deletedCount;
  }

  /* package */ void evaluate(EvalContext context) {

    context.state.lockTables(true);

    // The first source is the table expression that the constructor put in the from list.
    StorageDataSet table = deleteOp.sources[0].asSortSpec().table.getCacheDataSet();

    if (deleteOp.where == null) {
      // The count is read before deleteAllRows empties the table.
      deletedCount = table.getRowCount();
      table.deleteAllRows();
    }
    else {

      deletedCount = 0;

      Cursor c = deleteOp.openCursor(context);
      if (c.first()) {
        long rowIDs[] = null;

        if (!c.isTable()) {
          // Up to ten ids are buffered. A null result means more rows exist, so the query's output
          // is copied to a temporary cursor and rewound.
          rowIDs = collectRowIds(c);
          if (rowIDs == null) {
            c = context.state.openTempResult(context, c, true, false);
            c.first();
          }
          else {
            c.close();
            c = null;
            // A shorter buffer ends with -1. For example, three matches fill ids 0 to 2 and put -1
            // at 3, so three rows are deleted. A full buffer has no marker and ends at its length.
            for (int i = 0; i < rowIDs.length; ++i) {
              if (rowIDs[i] >= 0) {
                MatrixData.deleteRow(table, rowIDs[i]);
                ++deletedCount;
              }
              else {
                break;
              }
            }
          }
        }

        if (c != null) {
          // This path takes the count from the cursor's estimate instead of counting each
          // deletion.
          deletedCount = c.getEstimatedRowCount();
          do {
            MatrixData.deleteRow(table, c.getValue(0).getLong());
          } while (c.next());
					c.close();
        }
      }
      else {
        c.close();
      }
    }
    context.addCount(deletedCount);
  }

  /**
   * The cursor must already be on its first row. With exactly ten rows, the array comes back full.
   * With eleven, the extra c.next() succeeds and null is returned.
   */
  private long[] collectRowIds(Cursor c) {
    long rowIDs[] = null;
    int n = 0;
    rowIDs = new long[10];
    do {
      rowIDs[n++] = c.getValue(0).getLong();
    } while (n < rowIDs.length && c.next());
    // make sure that this can hold all the rows, if not, we
    // must use a temp cursor and loop.
    if (n < rowIDs.length) {
      rowIDs[n] = -1L;
    }
    else if (n == rowIDs.length && c.next()) {
      // more rows than we can hold
      rowIDs = null;
    }
    return rowIDs;
  }

  Expr compileWith(CompileContext context, int inputType) {
    deleteOp.compileWith(context, -7);
    flags = context.current.typeWord;
    return this;
  }

  boolean isMatch(EvalContext context) {
    return false;
  }

  DeleteStatement(int position, Expr tableExpr, Expr whereExpr, ExprList argList) {
    super(position);
    ExprList fromItems = ExprList.acquire();
    fromItems.add(tableExpr);

    // select the internal row id of every matching row
    ColumnExpr c = new ColumnExpr(0, InternedString.INTERNALROW, null, null, null);
    ExprNode n = new ExprNode(0, c, null);
    ExprList selectItems = ExprList.acquire();
    selectItems.insert(0, n);

    deleteOp = new SelectQuery(position, false, selectItems, null, fromItems, whereExpr, null, null);
    this.targets = ExprList.toExprArray(argList);
  }
}
