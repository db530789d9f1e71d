/*
 * Exercises TableDataSet through its public API: concurrent addRow from two threads, locate by a
 * scoped DataRow key including an OBJECT column, deleting and navigating, posting and cancelling
 * edits, MatrixData row updates, required columns, a sort that refuses duplicates, and adding a
 * column. The table helper builds a data set from the given columns, and each test sets up its own
 * data.
 */
package com.borland.dx.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.Test;

class DataSetTest {
  private static TableDataSet table(Column... columns) {
    TableDataSet table = new TableDataSet();
    table.setColumns(columns);
    return table;
  }

  @Test
  void rowsAddedFromTwoThreadsAreLocatedByObjectDeletedAndNavigated() throws Exception {
    TableDataSet users = table(new Column("user", "User", Variant.STRING),
                               new Column("connection", null, Variant.OBJECT));
    Object[][] connections = new Object[2][2000];
    // The barrier releases both threads together so their addRow calls overlap. Each thread has
    // its own DataRow buffer, but both share one data set.
    CyclicBarrier start = new CyclicBarrier(2);
    Thread[] threads = new Thread[2];
    for (int t = 0; t < 2; ++t) {
      final int thread = t;
      threads[t] = new Thread(() -> {
        DataRow row = new DataRow(users);
        try {
          start.await();
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
        for (int i = 0; i < 2000; ++i) {
          // Each row gets a fresh Object kept in the array so that exact value can be located
          // later, and the total of 4000 shows no row was lost between threads.
          connections[thread][i] = new Object();
          row.setString("user", "u" + thread + "-" + i);
          row.setObject("connection", connections[thread][i]);
          users.addRow(row);
        }
      });
      threads[t].start();
    }
    for (Thread thread : threads) {
      thread.join();
    }
    assertEquals(4000, users.getRowCount());

    DataRow key = new DataRow(users, "connection");
    // Thread 1 at iteration 117 wrote user "u1-117", so locating by its connection object must
    // land on that row.
    key.setObject("connection", connections[1][117]);
    assertTrue(users.locate(key, 32));
    assertEquals("u1-117", users.getString("user"));
    users.deleteRow();
    assertEquals(3999, users.getRowCount());
    assertFalse(users.locate(key, 32));

    int seen = 0;
    // Walking from first while inBounds visits all 3999 rows that remain, and none holds the
    // deleted object. A further next returns false.
    for (users.first(); users.inBounds(); users.next()) {
      assertTrue(users.getObject("connection") != connections[1][117]);
      ++seen;
    }
    assertEquals(3999, seen);
    assertFalse(users.next());
  }

  @Test
  void scopedDataRowIsALocateKeyAndAnInsertSource() {
    TableDataSet table = table(new Column("a", null, Variant.INT), new Column("b", null, Variant.STRING),
                               new Column("c", null, Variant.STRING));
    // The row is scoped to c then a, so ordinal 0 in setVariant is c. The loop adds (c=y,a=0),
    // (c=y,a=1), (c=x,a=0), and source ends as (x,0), which matches only row 2. Column b stays
    // null because the scope has no b.
    DataRow source = new DataRow(table, new String[] {"c", "a"});
    for (int i = 0; i < 3; ++i) {
      Variant v = new Variant();
      v.setString(i == 2 ? "x" : "y");
      source.setVariant(0, v);
      source.setInt("a", i % 2);
      table.addRow(source);
    }
    assertEquals(3, table.getRowCount());
    assertTrue(table.locate(source, 32));
    assertEquals(2, table.getRow());
    assertNull(table.getString("b"));

    source.setString("c", "z");
    // "z" matches nothing, and a failed locate leaves the current row at 2. After clearValues,
    // column a is empty, so c="y" alone matches neither row 0 nor row 1.
    assertFalse(table.locate(source, 32));
    assertEquals(2, table.getRow());
    source.clearValues();
    source.setString("c", "y");
    assertFalse(table.locate(source, 32));
  }

  @Test
  void editsArePostedOnMoveAndRowsChangeThroughMatrixData() {
    TableDataSet table = table(new Column("id", null, Variant.INT), new Column("name", null, Variant.STRING));
    table.insertRow(false);
    table.setInt("id", 1);
    table.setString("name", "one");
    // Starting the second insert posts the first row, and first() posts this one, giving a count
    // of 2.
    table.insertRow(false);
    table.setInt("id", 2);
    table.first();
    assertEquals(2, table.getRowCount());
    assertEquals("one", table.getString("name"));
    table.setString("name", "uno");
    table.cancel();
    assertEquals("one", table.getString("name"));

    DataRow row = new DataRow(table, "name");
    row.setString("name", "two");
    // The internal row id, not a view index, is what MatrixData.updateRow and deleteRow take, and
    // only the name column is rewritten. The added row sits at view index 2.
    long internalRow = table.addRowReturnInternalRow(row);
    row.setString("name", "dos");
    MatrixData.updateRow(table, internalRow, row, new Column[] {table.getColumn("name")});
    table.goToClosestRow(2);
    assertEquals("dos", table.getString("name"));
    MatrixData.deleteRow(table, internalRow);
    assertEquals(2, table.getRowCount());
    // After deleting the row it was on, the data set keeps two rows and moves to index 1, the last
    // one.
    assertEquals(1, table.getRow());
  }

  @Test
  void requiredColumnsUniqueSortsColumnBindingAndRestructure() {
    Column id = new Column("id", null, Variant.INT);
    id.setRequired(true);
    TableDataSet table = table(id, new Column("name", null, Variant.STRING));
    DataRow row = new DataRow(table, "name");
    row.setString("name", "b");
    // id is required, and the scoped row holds no id, so addRow is refused.
    DataSetException missing = assertThrows(DataSetException.class, () -> table.addRow(row));
    assertEquals(99, missing.getErrorCode());

    DataRow full = new DataRow(table);
    // Rows go in with ids 3, 2, 1, and after sorting by id first() is on id 1. Adding full again,
    // still holding id 1, is then refused.
    for (int i = 3; i > 0; --i) {
      full.setInt("id", i);
      full.setString("name", "n" + i);
      table.addRow(full);
    }
    table.setSort(new SortDescriptor("byId", new String[] {"id"}, null, false, true, null));
    table.first();
    assertEquals(1, table.getInt("id"));
    assertThrows(DataSetException.class, () -> table.addRow(full));
    // The descriptor is found by "BYID" though it was made as "byId", so the name lookup ignores
    // case.
    assertTrue(table.indexExists(new SortDescriptor("BYID", null, null, false, false, null), null));

    // The same Column object, already bound to one table, is refused by a second.
    assertEquals(40, assertThrows(DataSetException.class, () -> table(id)).getErrorCode());

    // Adding a column marks the data set for restructure. Reading afterward still gives the old
    // values and null in the new column.
    table.addColumn(new Column("extra", null, Variant.STRING));
    assertTrue(table.getNeedsRestructure());
    table.first();
    assertEquals("n1", table.getString("name"));
    assertNull(table.getString("extra"));
  }
}
