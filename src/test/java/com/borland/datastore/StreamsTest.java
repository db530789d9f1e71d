/*
 * Exercises the streams a store keeps besides tables: file streams and serialized objects written,
 * read, renamed, deleted, undeleted and freed; binary values kept as blobs and the room they give
 * back on delete, update and rollback; copies of streams into another store; and rows of the
 * stream directory. create makes a fresh store in the test directory and opens it; reopen shuts it
 * down and opens it again, so checks read what was kept on disk. bytes gives a fixed pattern, so
 * contents compare byte for byte.
 */
package com.borland.datastore;

import static com.borland.datastore.Stores.shutdown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File streams, objects and the stream calls of a store through DataStoreConnection. */
class StreamsTest {
  @TempDir
  Path dir;

  private DataStoreConnection create(String name) {
    return Stores.open(Stores.create(dir.resolve(name).toString(), new TxManager()), null);
  }

  private static DataStoreConnection reopen(DataStoreConnection c) {
    String path = c.getFileName();
    shutdown(c);
    return Stores.open(path, null);
  }

  private static byte[] bytes(int length) {
    // Byte i is (i*7 + i/251) cast to byte; for i = 300 that is 2100 + 1 = 2101, whose low eight
    // bits are 53. Every bytes(n) is the first n bytes of any longer bytes(m).
    byte[] b = new byte[length];
    for (int i = 0; i < length; ++i) {
      b[i] = (byte) (i * 7 + i / 251);
    }
    return b;
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads in 700-byte pieces until read returns 0 or less, then closes the stream.
    byte[] b = new byte[700];
    int n;
    while ((n = in.read(b, 0, b.length)) > 0) {
      out.write(b, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  /** Inserts and posts the row id with the blob data into t of blobTable. */
  private static void insert(TableDataSet t, int id, byte[] data) {
    t.insertRow(false);
    t.setInt("ID", id);
    Variant v = new Variant();
    v.setByteArray(Variant.BINARY, data, data.length);
    t.setVariant(1, v);
    t.post();
  }

  private static void write(DataStoreConnection c, String name, byte[] data) throws Exception {
    FileStream s = c.createFileStream(name);
    s.write(data, 0, data.length);
    s.close();
  }

  // The directory row of name in state, of type (0: any), for undeleteStream and dropIndexStream.
  private static StorageDataSet directoryRow(DataStoreConnection c, String name, int state,
                                             int type) {
    // The directory is closed and opened again on each call and scanned from its first row; the
    // first row matching name, state and type is returned, positioned on it, or null if none
    // matches.
    c.closeDirectory();
    StorageDataSet d = c.openDirectory();
    d.first();
    while (d.inBounds()) {
      if (name.equals(d.getString("StoreName")) && d.getShort("State") == state
          && (type == 0 || d.getShort("Type") == type)) {
        return d;
      }
      d.next();
    }
    return null;
  }

  @Test
  void fileStreamWrittenRenamedDeletedUndeletedAndFreed() throws Exception {
    DataStoreConnection c = create("f.jds");
    byte[] data = bytes(5000);
    // notes and list are committed and lost rolled back; after reopen lost is gone, notes reads
    // back byte for byte and list compares equal.
    write(c, "notes", data);
    c.writeObject("list", new java.util.ArrayList(Arrays.asList("a", "b")));
    c.commit();
    write(c, "lost", bytes(10));
    c.rollback();
    c = reopen(c);
    assertFalse(c.fileExists("lost"));
    assertArrayEquals(data, readAll(c.openFileStream("notes")));
    assertEquals(Arrays.asList("a", "b"), c.readObject("list"));

    c.renameStream("notes", "memo");
    assertFalse(c.fileExists("notes"));
    // The id is kept so the undelete below can be shown to give back the same stream, through the
    // state-0 row that the delete left in the directory.
    int id = c.getStreamProperties("memo", false).id;
    c.deleteStream("memo");
    assertFalse(c.fileExists("memo"));
    assertTrue(c.undeleteStream(directoryRow(c, "memo", 0, 0)));
    assertEquals(id, c.getStreamProperties("memo", false).id);
    c.commit();
    c = reopen(c);
    assertArrayEquals(data, readAll(c.openFileStream("memo")));

    // freed, a deleted stream can no longer be undeleted
    c.deleteStream("list");
    // The commit comes before freeDeletedFiles, which runs with every table locked; afterwards
    // list has no state-0 row left to undelete, while memo still reads back.
    c.commit();
    c.setTableLockTables("*");
    assertTrue(c.freeDeletedFiles(0));
    c.commit();
    assertEquals(null, directoryRow(c, "list", 0, 0));
    assertArrayEquals(data, readAll(c.openFileStream("memo")));
    shutdown(c);
  }

  @Test
  void largeBinaryValuesKeptAsBlobsThroughRollback() {
    DataStoreConnection c = create("v.jds");
    TableDataSet t = blobTable(c);
    for (int i = 0; i < 3; ++i) {
      // Rows 0 and 2 get values of 40000 and 40002 bytes, row 1 only 10 bytes.
      insert(t, i, bytes(i == 1 ? 10 : 40000 + i));
    }
    c.commit();
    // a blob rolled back leaves its room to the next one
    insert(t, 3, bytes(30000));
    // The 30000-byte row is rolled back and a 20000-byte one inserted through a new data set;
    // after reopen all four values read back exactly, with no fifth row.
    c.rollback();
    t.close();
    t = blobTable(c);
    insert(t, 3, bytes(20000));
    t.close();
    c.commit();
    c = reopen(c);
    t = blobTable(c);
    t.first();
    Variant v = new Variant();
    for (int i = 0; i < 4; ++i, t.next()) {
      t.getVariant(1, v);
      assertArrayEquals(bytes(i == 3 ? 20000 : i == 1 ? 10 : 40000 + i), v.getByteArray());
    }
    assertFalse(t.inBounds());
    t.close();
    shutdown(c);
  }

  @Test
  void blobsOfDeletedAndUpdatedRowsGiveTheirRoomBack() {
    DataStoreConnection c = create("r.jds");
    TableDataSet t = blobTable(c);
    // a second connection whose table had no blobs yet when it opened it
    DataStoreConnection d = Stores.open(c.getFileName(), null);
    // u opens B on its own connection before any blob is written.
    TableDataSet u = blobTable(d);
    Variant v = new Variant();
    int blocks = 0;
    // Each round inserts a 50000-byte blob, replaces it with 50001 bytes and deletes the row,
    // committing each step; the block count after round 2 must equal the final one.
    for (int i = 0; i < 8; ++i) {
      insert(t, i, bytes(50000));
      c.commit();
      v.setByteArray(Variant.BINARY, bytes(50001), 50001);
      t.setVariant(1, v);
      t.post();
      c.commit();
      t.deleteRow();
      c.commit();
      blocks = i == 2 ? c.dataStore.blockFile.blockCount : blocks;
    }
    // the store's length in blocks stopped growing
    assertEquals(blocks, c.dataStore.blockFile.blockCount);
    for (int i = 0; i < 2; ++i) {
      // Two rows are committed, then a delete and a blob update are both rolled back, so both rows
      // keep their old values.
      insert(t, i, bytes(40000 + i));
    }
    c.commit();
    t.first();
    t.deleteRow();
    v.setByteArray(Variant.BINARY, bytes(30000), 30000);
    t.setVariant(1, v);
    t.post();
    c.rollback();
    t.close();
    t = blobTable(c);
    t.first();
    for (int i = 0; i < 2; ++i, t.next()) {
      t.getVariant(1, v);
      assertArrayEquals(bytes(40000 + i), v.getByteArray());
    }
    t.close();
    // u, opened before any blob existed, still reads the first row's committed 40000-byte value.
    u.first();
    u.getVariant(1, v);
    assertArrayEquals(bytes(40000), v.getByteArray());
    d.close();
    shutdown(c);
  }

  private static TableDataSet blobTable(DataStoreConnection c) {
    // Stream B has columns ID and DATA; insert writes DATA by ordinal 1.
    TableDataSet t = new TableDataSet();
    t.setColumns(new Column[] {new Column("ID", null, Variant.INT),
                               new Column("DATA", null, Variant.BINARY)});
    t.setStoreName("B");
    t.setStore(c);
    t.open();
    return t;
  }

  @Test
  void streamNameThatIsNotThere() {
    DataStoreConnection c = create("m.jds");
    // A stream name not in the store fails with FILE_NOT_FOUND.
    DataStoreException e = assertThrows(DataStoreException.class, () -> c.openFileStream("none"));
    assertEquals(DataStoreException.FILE_NOT_FOUND, e.getErrorCode());
    shutdown(c);
  }

  @Test
  void tableSortedAndCopiedWithAFileToAnotherStore() throws Exception {
    DataStoreConnection c = create("a.jds");
    TableDataSet t = new TableDataSet();
    t.setColumns(new Column[] {new Column("ID", null, Variant.INT)});
    t.setStoreName("T");
    t.setStore(c);
    t.open();
    int[] ids = {3, 1, 2};
    for (int i = 0; i < ids.length; ++i) {
      t.insertRow(false);
      t.setInt("ID", ids[i]);
      t.post();
    }
    t.close();
    // IDs were posted as 3, 1, 2; after sortTable by ID, the copy in the other store reads back 1,
    // 2, 3.
    c.sortTable("T", "ID", null);
    write(c, "F", bytes(3000));
    c.commit();
    DataStoreConnection d = create("b.jds");
    // Every stream is copied into d under the prefix "C_", giving C_T and C_F.
    c.copyStreams("C_", null, d, null, 0, null);
    // a second copy meets the names already there: refused, and taken with COPY_OVERWRITE
    assertThrows(DataStoreException.class, () -> c.copyStreams("C_", "f", d, null, 0, null));
    // With COPY_OVERWRITE the same copy goes through where it was refused a line above.
    c.copyStreams("C_", "f", d, null, DataStoreConnection.COPY_OVERWRITE, null);
    d.commit();
    DataStoreConnection e = reopen(d);
    assertArrayEquals(bytes(3000), readAll(e.openFileStream("C_F")));
    TableDataSet u = new TableDataSet();
    u.setStoreName("C_T");
    u.setStore(e);
    u.open();
    u.first();
    for (int i = 1; i <= 3; ++i, u.next()) {
      assertEquals(i, u.getInt("ID"));
    }
    u.close();
    // The copy of T has a row in state 1 of type -16377 in d; dropIndexStream removes that row of
    // T in c, after which none is found.
    assertTrue(directoryRow(e, "C_T", 1, -16377) != null);
    assertTrue(c.dropIndexStream(directoryRow(c, "T", 1, -16377)));
    assertEquals(null, directoryRow(c, "T", 1, -16377));
    shutdown(e);
    shutdown(c);
  }

  /** A copy with COPY_IGNORE_ERRORS but no COPY_OVERWRITE leaves a stream already there. */
  @Test
  void copyIgnoringErrorsKeepsAStreamAlreadyThere() throws Exception {
    DataStoreConnection c = create("a.jds");
    write(c, "F", bytes(10));
    c.commit();
    DataStoreConnection d = create("b.jds");
    write(d, "C_F", bytes(3));
    d.commit();
    // d's own 3-byte C_F is left in place and no error is thrown.
    c.copyStreams("C_", null, d, null, DataStoreConnection.COPY_IGNORE_ERRORS, null);
    assertArrayEquals(bytes(3), readAll(d.openFileStream("C_F")));
    shutdown(d);
    shutdown(c);
  }
}
