/*
 * Holds one query source with its column variables and the steps a cursor build runs over them.
 * resetSlots clears references and tags each column with a slot, addColumns gathers the referenced
 * ones, assignHeights numbers columns into one row layout, and openCursor yields a table cursor
 * for the source query. A combined set joins a leading list with two sets' columns, minus excluded
 * names.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;

import java.util.Hashtable;

// Source descriptor with its columns

class ColumnSet extends ColumnNode {
  int index;
  Query query; // Source

  ColumnVar[] columns;

  // Add the referenced columns to the list

  void addColumns(TdList out) {
    // Only columns with arity above zero are added; resetSlots zeroes it for every column.
    for (int i = 0; i < columns.length; i++) {
      ColumnVar cv = columns[i];
      if (cv.arity > 0) out.add(columns[i]);
    }
  }

  // Assign consecutive column offsets, continuing after hin

  int assignHeights(int hin) {
    int h = hin;

    for (int i = 0; i < columns.length; i++) {
      ColumnVar cv = columns[i];
      // Pre-increment gives offsets from hin+1; e.g. hin -1 and three columns give 0, 1, 2 and
      // return 2 for the next set to continue from.
      cv.offset = ++h;
    }
    return h;
  }

  // Clear the column references and reset offsets to the column indexes

  void resetSlots(int i) {
    for (int j = 0; j < columns.length; j++) {
      ColumnVar cv = columns[j];
      cv.nextSibling = null;
      cv.arity = 0;
      cv.slot = i;
      // The offset stays the column index until assignHeights renumbers it.
      cv.offset = cv.columnIndex;
    }
  }

  StorageDataSet getDataSet() {
    return null;
  }

  Cursor openCursor(EvalContext context) {
    Cursor cursor = query.openCursor(context);
    // A non-table cursor is materialized as a temporary result, so callers get a table cursor.
    if (cursor.isTable() == false) {
      cursor = context.state.openTempResult(context, cursor, true, false);
    }
    return cursor;
  }

  // Columns of this set; missing ones are made from alias and type

  Column[] getColumns() {
    Column[] tc = new Column[columns.length];
    for (int i = 0; i < tc.length; i++) {
      if (columns[i].column != null) {
        tc[i] = columns[i].column;
      } else {
        tc[i] = new Column(
                ((ColumnNode) columns[i]).alias.toString(),
                null,
                columns[i].type.typeCode);
      }
    }
    return tc;
  }

  int indexOf(ColumnVar cv) {
    for (int i = 0; i < columns.length; i += 1) {
      if (columns[i] == cv) return i;
    }
    return -1;
  }

  int indexOfAlias(InternedString name) {
    for (int i = 0; i < columns.length; i += 1) {
      InternedString nm0 = ((ColumnNode) columns[i]).alias;
      // Names match only when their InternedString offsets are equal; -1 means no match.
      if (nm0.offset == name.offset) return i;
    }
    return -1;
  }

  ColumnVar findColumn(InternedString name) {
    for (int i = 0; i < columns.length; i += 1) {
      InternedString nm0 = ((ColumnNode) columns[i]).alias;
      if (nm0.offset == name.offset) return columns[i];
    }
    return null;
  }

  ColumnSet(
          InternedString name,
          Query query,
          ColumnSet l,
          ColumnSet r,
          TdList m,
          Hashtable excludeSet) {
    super();
    alias = name;
    this.query = query;

    TdList oc = new TdList(l.columns.length + r.columns.length);

    if (m != null) {
      oc.addAll(m);
    }

    for (int i = 0; i < l.columns.length; i++) {
      // Column names are read only when an exclude set is given; the resulting order is m, then l,
      // then r.
      if (excludeSet == null ||
          !excludeSet.containsKey(l.columns[i].column.getColumnName())) {
        oc.add(l.columns[i]);
      }
    }

    for (int i = 0; i < r.columns.length; i++) {
      if (excludeSet == null ||
          !excludeSet.containsKey(r.columns[i].column.getColumnName())) {
        oc.add(r.columns[i]);
      }
    }
    columns = oc.toArray();
  }

  ColumnSet(InternedString name, Query query, int index,
            ColumnVar[] columns) {
    this.alias = name;
    this.query = query;
    this.index = index;
    this.columns = columns;
  }
}
