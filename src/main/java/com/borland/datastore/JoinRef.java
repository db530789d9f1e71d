package com.borland.datastore;

import com.borland.dx.dataset.Column;

/**
 * The view events of a table whose rows are also written through another cursor, the target.
 */
class JoinRef extends ViewEvents {
  StoreCursor targetCursor;

  JoinRef(ChangeNotifier rowListener, StoreCursor targetCursor) {
    super(rowListener);
    // Rows written through targetCursor are also rows of this table.
    this.targetCursor = targetCursor;
  }

  /**
   * The names of the columns, as a cursor over the same table describes them.
   */
  static String[] describeColumns(Column[] columns) {
    // One name per column, in column order; no columns give an empty array.
    String[] names = new String[columns.length];
    for (int i = 0; i < columns.length; i++)
      names[i] = columns[i].getColumnName();
    return names;
  }
}
