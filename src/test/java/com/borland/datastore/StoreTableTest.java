/*
 * Exercises tables kept in a store: rows posted, updated, located and deleted through
 * TableDataSet, with commits, savepoints and rollbacks of row changes, index builds, restructures
 * and drops, reuse of pages freed by deletes, wide rows, sorts and auto shutdown. create makes a
 * fresh store and opens a connection without table locks; table binds a data set to stream T; add
 * and intAt reach columns by ordinal through a Variant; locate finds a row by ID. Some tests call
 * setTableLockTables("*"), so rollbacks undo page changes physically instead of by logical
 * records.
 */
package com.borland.datastore;

import static com.borland.datastore.Stores.shutdown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tables of a store through DataStoreConnection and TableDataSet. */
class StoreTableTest {
  @TempDir
  Path dir;

  private String path;

  private DataStoreConnection create() {
    // path is kept so a test can reopen the same file after shutdown.
    path = Stores.create(dir.resolve("t.jds").toString(), new TxManager());
    return Stores.open(path, null);
  }

  private static TableDataSet table(DataStoreConnection c, Column[] columns) {
    TableDataSet t = new TableDataSet();
    // With columns null the data set takes the columns already kept for T, which the reopen checks
    // rely on.
    if (columns != null) {
      t.setColumns(columns);
    }
    t.setStoreName("T");
    t.setStore(c);
    t.open();
    return t;
  }

  private static void add(TableDataSet t, int id, String name) {
    t.insertRow(false);
    // Column 0 is the ID and column 1 the name; the one Variant is reused for both, and a null
    // name is posted as an assigned null.
    Variant v = new Variant();
    v.setInt(id);
    t.setVariant(0, v);
    if (name == null) {
      v.setAssignedNull();
    }
    else {
      v.setString(name);
    }
    t.setVariant(1, v);
    t.post();
  }

  private static int intAt(TableDataSet t, int ordinal) {
    Variant v = new Variant();
    t.getVariant(ordinal, v);
    return v.getInt();
  }

  private static boolean locate(TableDataSet t, int id) {
    // Builds a one-column key row for ID and locates with options 32; on success the data set is
    // on the found row, which the tests then read, edit or delete.
    DataRow key = new DataRow(t, "ID");
    key.setInt("ID", id);
    return t.locate(key, 32);
  }

  @Test
  void tableKeepsCommittedRowsThroughRollbackReopenAndRestructure() {
    DataStoreConnection c = create();
    TableDataSet t = table(c, new Column[] {new Column("ID", null, Variant.INT),
                                            new Column("NAME", null, Variant.STRING)});
    int n = 3000; // enough rows for a tree of more than two levels
    for (int i = 0; i < n; i++) {
      add(t, i, "row" + i);
    }
    c.commit();
    // rows updated to bytes below their old ones are still found by internal row
    t.first();
    // Every name is shortened, for example "row5" to "a5", and then all n rows are read back in
    // order.
    for (int i = 0; i < n; i++, t.next()) {
      t.setString(1, "a" + i);
      t.post();
    }
    t.first();
    for (int i = 0; i < n; i++, t.next()) {
      assertEquals("a" + i, t.getString(1));
    }
    c.commit();
    // After the commit, row 1234 is edited and row 10 deleted in a new transaction.
    assertTrue(locate(t, 1234));
    assertEquals("a1234", t.getString(1));
    t.setString(1, "edited");
    t.post();
    assertTrue(locate(t, 10));
    t.deleteRow();
    // rollback(sp) undoes only the row added after the savepoint, so the following commit keeps
    // the edit and the delete: n - 1 rows.
    Savepoint sp = c.setSavepoint("sp");
    add(t, n, "after savepoint");
    c.rollback(sp);
    c.commit();
    // deleteAllRows and then rollback give back all n - 1 rows.
    t.deleteAllRows();
    c.rollback();
    assertEquals(n - 1, t.getRowCount());
    // Deleting row 11 and adding n + 1 are both rolled back; after close and open, rows 10, n and
    // n + 1 are absent and row 11 is back.
    assertTrue(locate(t, 11));
    t.deleteRow();
    add(t, n + 1, "rolled back");
    c.rollback();
    t.close();
    t.open();
    assertEquals(n - 1, t.getRowCount());
    assertFalse(locate(t, 10) || locate(t, n) || locate(t, n + 1));
    assertTrue(locate(t, 11));
    // a rollback also takes back an index built in the transaction
    SortDescriptor byName = new SortDescriptor(null, new String[] {"NAME"}, null, false, false, null);
    // setSort builds a NAME index in the open transaction; closing and rolling back removes it.
    t.setSort(byName);
    t.close();
    c.rollback();
    assertFalse(t.indexExists(byName, null));
    // a data set left open on it builds it again: its rows keep its order and take new ones
    t.open();
    // The open data set rebuilds the index after this rollback; the new name "0" sorts before
    // "a0", the lowest of the other names, which all start with 'a' except "edited".
    c.rollback();
    add(t, n, "0");
    t.first();
    assertEquals("0", t.getString(1));
    t.next();
    assertEquals("a0", t.getString(1));
    // rollback drops the added row, and dropIndex with a commit removes the NAME index for good;
    // with no sort T again shows n - 1 rows.
    c.rollback();
    t.dropIndex();
    c.commit();
    t.setSort(null);
    t.open();
    assertEquals(n - 1, t.getRowCount());
    t.close();
    shutdown(c);

    // Reopening after shutdown checks that the count and the edit of row 1234 were kept on disk.
    c = Stores.open(path, null);
    t = table(c, null);
    assertEquals(n - 1, t.getRowCount());
    assertTrue(locate(t, 1234));
    assertEquals("edited", t.getString(1));
    // The test expects the directory's first row to name T.
    StorageDataSet directory = c.openDirectory();
    directory.first();
    assertEquals("T", directory.getString("StoreName"));
    t.close();
    // Each column change is applied at the next open: EXTRA is added, then NAME is dropped,
    // leaving ID and EXTRA with every row still found by ID.
    t.addColumn(new Column("EXTRA", null, Variant.INT));
    t.open();
    t.close();
    t.dropColumn("NAME");
    t.open();
    assertEquals(2, t.getColumns().length);
    assertTrue(locate(t, 1234));
    assertEquals(n - 1, t.getRowCount());
    c.commit();
    t.close();
    // a rollback of a restructure and of a drop gives back the old trees with their rows
    t.addColumn(new Column("MORE", null, Variant.INT));
    t.open();
    t.close();
    // The table is dropped in the same transaction as the MORE restructure; the rollback undoes
    // both, giving back two columns and all rows.
    c.storageManager.deleteTable(c, "T");
    c.rollback();
    t.open();
    assertEquals(2, t.getColumns().length);
    assertEquals(n - 1, t.getRowCount());
    assertTrue(locate(t, 1234));
    t.close();
    shutdown(c);
  }

  @Test
  void restructureToAnotherColumnTypeConvertsTheRows() {
    DataStoreConnection c = create();
    TableDataSet t = table(c, new Column[] {new Column("ID", null, Variant.INT),
                                            new Column("NAME", null, Variant.STRING)});
    // The row holds ID 7 and the text "12".
    add(t, 7, "12");
    t.close();
    // The column changes are made on the closed data set; at open the rows are converted, so INT 7
    // reads as LONG 7 and STRING "12" as INT 12.
    t.changeColumn(0, new Column("ID", null, Variant.LONG));
    t.changeColumn(1, new Column("NAME", null, Variant.INT));
    t.open();
    Variant v = new Variant();
    t.getVariant(0, v);
    assertEquals(7L, v.getLong());
    assertEquals(12, intAt(t, 1));
    t.close();
    shutdown(c);
  }

  @Test
  void rowsKeptInMemoryGoIntoTheStoreGivenLater() {
    DataStoreConnection c = create();
    // With no store set, the two rows are kept in memory; after setting a store name and store and
    // reopening, they are written to T, where a second data set finds both after the commit.
    TableDataSet t = new TableDataSet();
    t.setColumns(new Column[] {new Column("ID", null, Variant.INT),
                               new Column("NAME", null, Variant.STRING)});
    t.open();
    add(t, 1, "one");
    add(t, 2, "two");
    t.close();
    t.setStoreName("T");
    t.setStore(c);
    t.open();
    c.commit();
    t.close();
    TableDataSet u = table(c, null);
    assertEquals(2, u.getRowCount());
    u.close();
    shutdown(c);
  }

  @Test
  void openTableShowsTheValuesARollbackGaveBack() {
    DataStoreConnection c = create();
    TableDataSet t = table(c, new Column[] {new Column("ID", null, Variant.INT),
                                            new Column("NAME", null, Variant.STRING)});
    add(t, 1, "old");
    c.commit();
    t.setString(1, "new");
    t.post();
    assertEquals("new", t.getString(1));
    // The rollback shows "old" on the still open data set, without any reopen.
    c.rollback();
    assertEquals("old", t.getString(1));
    t.close();
    shutdown(c);
  }

  @Test
  void pagesEmptiedByDeletesAreMergedReusedAndPhysicallyUndone() {
    DataStoreConnection c = create();
    c.setTableLockTables("*"); // no logical logging: a rollback undoes the page changes
    TableDataSet t = table(c, new Column[] {new Column("ID", null, Variant.INT),
                                            new Column("NAME", null, Variant.STRING)});
    // A fixed seed gives the same deletes on every run.
    java.util.Random random = new java.util.Random(5);
    int blocks = 0;
    // Each round adds 3000 rows with new IDs and deletes 2900 at random positions, so 100 survive
    // per round. The block count after round 1 is the baseline, and rounds 2 and 3 must grow the
    // file by fewer than 10 blocks, so emptied pages are reused.
    for (int round = 0; round < 4; round++) {
      for (int i = 0; i < 3000; i++) {
        add(t, round * 3000 + i, "row" + i);
      }
      c.commit();
      for (int i = 0; i < 2900; i++) {
        t.goToClosestRow(random.nextInt(t.getRowCount()));
        t.deleteRow();
      }
      c.commit();
      if (round == 1) {
        blocks = c.dataStore.blockFile.blockCount;
      }
    }
    assertTrue(c.dataStore.blockFile.blockCount < blocks + 10);
    // Records the 400 surviving IDs, deletes all but 10 rows and rolls back; after reopening, the
    // count and every 37th ID must be back.
    int[] ids = new int[t.getRowCount()];
    t.first();
    for (int i = 0; i < ids.length; i++, t.next()) {
      ids[i] = intAt(t, 0);
    }
    while (t.getRowCount() > 10) {
      t.first();
      t.deleteRow();
    }
    c.rollback();
    t.close();
    t.open();
    assertEquals(ids.length, t.getRowCount());
    for (int i = 0; i < ids.length; i += 37) {
      assertTrue(locate(t, ids[i]));
    }
    t.close();
    shutdown(c);
  }

  @Test
  void restructureUndoneByPagesGivesBackTheRows() {
    DataStoreConnection c = create();
    // With every table locked, the rollback undoes the MORE restructure at page level; reopened, T
    // has its two columns and its "kept" row.
    c.setTableLockTables("*");
    TableDataSet t = table(c, new Column[] {new Column("ID", null, Variant.INT),
                                            new Column("NAME", null, Variant.STRING)});
    add(t, 1, "kept");
    c.commit();
    t.close();
    t.addColumn(new Column("MORE", null, Variant.INT));
    t.open();
    c.rollback();
    t.close();
    t = table(c, null);
    assertEquals(2, t.getColumns().length);
    assertEquals("kept", t.getString(1));
    t.close();
    shutdown(c);
  }

  @Test
  void rowWiderThanHalfAPageIsRefusedAndTheTableStaysUsable() {
    DataStoreConnection c = create();
    Column text = new Column("NAME", null, Variant.STRING);
    // Precision 5000 lets the data set take a 3000-character value, but the store refuses that row
    // at post with ROW_TOO_WIDE.
    text.setPrecision(5000);
    TableDataSet t = table(c, new Column[] {new Column("ID", null, Variant.INT), text});
    t.insertRow(false);
    Variant v = new Variant();
    v.setInt(1);
    t.setVariant(0, v);
    v.setString("x".repeat(3000));
    t.setVariant(1, v);
    DataStoreException wide = assertThrows(DataStoreException.class, () -> t.post());
    assertEquals(DataStoreException.ROW_TOO_WIDE, wide.getErrorCode());
    // cancel drops the refused row; a 500-character row then posts, so the table holds exactly one
    // row.
    t.cancel();
    add(t, 2, "x".repeat(500));
    assertEquals(1, t.getRowCount());
    c.commit();
    t.close();
    shutdown(c);
  }

  @Test
  void secondaryIndexOrdersNegativesNullsAndStringsAndRefusesDuplicates() {
    DataStoreConnection c = create();
    TableDataSet t = table(c, new Column[] {new Column("ID", null, Variant.INT),
                                            new Column("NAME", null, Variant.STRING)});
    // IDs mix negatives, zero, values around one byte (255, -256) and one above 65535; three names
    // are null.
    int[] ids = {5, -1, 0, -300, 70000, -2, 255, -256};
    String[] names = {null, "b", "ab", null, "abc", "a", null, "ba"};
    for (int i = 0; i < ids.length; i++) {
      add(t, ids[i], names[i]);
    }
    // The expected order is numeric; posting a second row with ID -2 is refused, so this sort on
    // ID is unique.
    t.setSort(new SortDescriptor(null, new String[] {"ID"}, null, false, true, null));
    int[] sorted = {-300, -256, -2, -1, 0, 5, 255, 70000};
    t.first();
    for (int i = 0; i < sorted.length; i++, t.next()) {
      assertEquals(sorted[i], intAt(t, 0));
    }
    assertTrue(locate(t, 255));
    t.insertRow(false);
    Variant v = new Variant();
    v.setInt(-2);
    t.setVariant(0, v);
    assertThrows(DataSetException.class, () -> t.post());
    t.cancel();

    // Names sort as strings, with the three null names after them.
    t.setSort(new SortDescriptor(null, new String[] {"NAME"}, null, false, false, null));
    String[] sortedNames = {"a", "ab", "abc", "b", "ba", null, null, null};
    t.first();
    for (int i = 0; i < sortedNames.length; i++, t.next()) {
      assertEquals(sortedNames[i], t.getString(1));
    }
    c.commit();
    t.close();
    shutdown(c);
  }

  /** A case-insensitive unique sort orders and refuses keys whatever their case. */
  @Test
  void caseInsensitiveSortFoldsCase() {
    DataStoreConnection c = create();
    TableDataSet t = table(c, new Column[] {new Column("ID", null, Variant.INT),
                                            new Column("NAME", null, Variant.STRING)});
    add(t, 1, "cherry");
    add(t, 2, "Banana");
    add(t, 3, "apple");
    // "apple", "Banana", "cherry" come in this order only when case is folded, since 'B' is below
    // 'a' in plain char order; ID 2 is found at row 1, and "BANANA" is refused as a duplicate.
    t.setSort(new SortDescriptor(null, new String[] {"NAME"}, null, true, true, null));
    String[] sorted = {"apple", "Banana", "cherry"};
    t.first();
    for (int i = 0; i < sorted.length; i++, t.next()) {
      assertEquals(sorted[i], t.getString(1));
    }
    assertTrue(locate(t, 2) && t.getRow() == 1);
    assertThrows(DataSetException.class, () -> add(t, 4, "BANANA"));
    t.cancel();
    t.close();
    shutdown(c);
  }

  /** A store set to shut down automatically does so when its last data set closes. */
  @Test
  void autoShutdownWhenTheLastDataSetCloses() {
    // A DataStore is passed where table takes a DataStoreConnection, so it is one.
    DataStore store = new DataStore();
    store.setFileName(Stores.create(dir.resolve("auto.jds").toString(), new TxManager()));
    store.setAutoShutdown(true);
    store.open();
    TableDataSet a = table(store, new Column[] {new Column("ID", null, Variant.INT)});
    TableDataSet b = table(store, null);
    // Closing a leaves b open and the store with it; closing b, the last, shuts the store down.
    a.close();
    assertTrue(store.isOpen());
    b.close();
    assertFalse(store.isOpen());
  }
}
