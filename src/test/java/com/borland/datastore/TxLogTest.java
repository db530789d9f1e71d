package com.borland.datastore;

import static com.borland.datastore.Stores.open;
import static com.borland.datastore.Stores.shutdown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Page changes logged through a connection's TxLog: commit, rollback, savepoint rollback and
 * recovery of a store that was not shut down.
 */
class TxLogTest {
  /**
   * Every test page keeps the value it checks at this byte offset, so a read and a logged change
   * of the same page always agree.
   */
  private static final int OFF = 100;

  @TempDir
  Path dir;

  /**
   * Every store here uses a fresh TxManager with its default settings; the overload below takes
   * one that is set up first.
   */
  private String createStore(Path where) {
    return createStore(where, new TxManager());
  }

  private String createStore(Path where, TxManager tm) {
    return Stores.create(where.resolve("tx.jds").toString(), tm);
  }

  /** A logged change of the int at OFF, the way the B-tree pages log theirs. */
  private static void set(DataStoreConnection con, CacheEntry page, int value) {
    // The change is logged before Packer writes the bytes, and the action is marked complete only
    // after both, the way the B-tree pages log theirs.
    con.beginTransaction();
    page.touch();
    con.txLog.logSetInt(page, OFF, value);
    Packer.packInt(page.data, OFF, value);
    con.txLog.logActionComplete();
  }

  private static CacheEntry page(DataStoreConnection con, int id) {
    return con.dataStore.mainLocator.readPage(id, null);
  }

  private static int value(DataStoreConnection con, int id) {
    return Packer.unpackInt(page(con, id).data, OFF);
  }

  /**
   * The page is allocated and given its first value in a transaction of its own that is committed,
   * so a later rollback in a test leaves the page and that value.
   */
  private static int newPage(DataStoreConnection con, int value) {
    con.beginTransaction();
    int id = con.dataStore.mainLocator.allocatePage(null, con.accessState, false);
    set(con, page(con, id), value);
    con.commit();
    return id;
  }

  @Test
  void commitSurvivesReopenAndRollbackRestores() {
    String name = createStore(dir);
    DataStoreConnection con = open(name, "*");
    int id = newPage(con, 1);
    set(con, page(con, id), 2);
    set(con, page(con, id), 3);
    // Both uncommitted changes, 2 and 3, go back to the value 1 committed by newPage.
    con.rollback();
    assertEquals(1, value(con, id));
    set(con, page(con, id), 4);
    con.commit();
    shutdown(con);

    con = open(name, "*");
    assertEquals(4, value(con, id));
    shutdown(con);
  }

  @Test
  void savepointRollbackKeepsEarlierWork() {
    String name = createStore(dir);
    DataStoreConnection con = open(name, "*");
    int id = newPage(con, 1);
    set(con, page(con, id), 2);
    Savepoint sp = con.setSavepoint("sp");
    set(con, page(con, id), 3);
    set(con, page(con, id), 4);
    // Only the changes after the savepoint, 3 and 4, are undone; 2 stays.
    con.rollback(sp);
    assertEquals(2, value(con, id));
    // the transaction is still open: a full rollback undoes the work before the savepoint too
    con.rollback();
    assertEquals(1, value(con, id));
    set(con, page(con, id), 5);
    sp = con.setSavepoint("sp2");
    set(con, page(con, id), 6);
    con.rollback(sp);
    // The commit keeps 5 from before the savepoint; 6 was undone by the savepoint rollback.
    con.commit();
    shutdown(con);

    con = open(name, "*");
    assertEquals(5, value(con, id));
    shutdown(con);
  }

  /** Copies the store and log files, as a backup taken while the store is open would. */
  private Path copyFiles() throws IOException {
    Path copy = Files.createDirectory(dir.resolve("copy"));
    for (File f : dir.toFile().listFiles()) {
      if (f.isFile())
        Files.copy(f.toPath(), copy.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
    }
    return copy;
  }

  /**
   * The files are copied while the store is open, after a checkpoint wrote a page that holds an
   * uncommitted change, and the copy's log ends in a torn record.
   */
  @Test
  void recoveryKeepsCommittedAndUndoesUncommitted() throws IOException {
    String name = createStore(dir);
    DataStoreConnection con = open(name, "*");
    int id = newPage(con, 1);
    int other = newPage(con, 10);
    set(con, page(con, id), 5);
    con.commit();
    // rollback to a savepoint must not end the transaction in the log
    set(con, page(con, other), 11);
    // The savepoint rollback below undoes 12, but 11 stays uncommitted, so recovery must still
    // undo it.
    Savepoint sp = con.setSavepoint("sp");
    set(con, page(con, other), 12);
    con.rollback(sp);
    set(con, page(con, id), 7);
    // The checkpoint writes the page that holds the uncommitted 7 into the store file, so recovery
    // has to undo it from the log rather than just ignore it.
    con.dataStore.checkpoint(con.dataStore.getTxManager());
    // The log records up to here must be on disk before the files are copied.
    con.txLog.flushLogManager();

    Path copy = copyFiles();
    try (FileOutputStream out = new FileOutputStream(copy.resolve("tx_LOGA_0000000001").toFile(),
                                                     true)) {
      // These bytes leave a record cut short at the end of the copied log; recovery has to stop
      // there instead of failing.
      out.write(new byte[] {0x24, 0, 0, 1, 0, 7, 7});
    }
    // Only the original store is rolled back; the copy keeps the state of an open, uncommitted
    // transaction.
    con.rollback();
    shutdown(con);

    con = open(copy.resolve("tx.jds").toString(), "*");
    assertEquals(5, value(con, id));
    // 11 was never committed, so recovery brings the other page back to 10.
    assertEquals(10, value(con, other));
    shutdown(con);
    // recovery's own work is durable: a second open finds the same
    con = open(copy.resolve("tx.jds").toString(), "*");
    assertEquals(5, value(con, id));
    shutdown(con);
  }

  /**
   * A transaction that fills more log files than may be open at once is written out, rolled
   * back across the files and recovered: a checkpoint while it runs keeps the file it began in.
   */
  @Test
  void transactionAcrossLogFilesAndCheckpoint() throws IOException {
    TxManager tm = new TxManager();
    // With the smallest log size, 12000 logged changes fill several log files.
    tm.setMaxLogSize(TxManager.MIN_LOG_SIZE);
    String name = createStore(dir, tm);
    DataStoreConnection con = open(name, "*");
    int id = newPage(con, 1);
    for (int i = 2; i < 12000; i++)
      set(con, page(con, id), i);
    // This checkpoint runs while the transaction is open; the log file the transaction began in
    // must be kept for its rollback and for recovery.
    con.dataStore.getTxManager().run();
    con.txLog.flushLogManager();
    Path copy = copyFiles();
    con.rollback();
    assertEquals(1, value(con, id));
    shutdown(con);

    con = open(copy.resolve("tx.jds").toString(), "*");
    assertEquals(1, value(con, id));
    shutdown(con);
  }

  /** A store refuses to open with the log of another store, or with none. */
  @Test
  void openChecksItsLog() throws IOException {
    String name = createStore(dir);
    Path other = Files.createDirectory(dir.resolve("other"));
    createStore(other);
    // The anchor and the first log file now come from another store, so their birthstamp differs
    // from this store's.
    for (String f : new String[] {"tx_LOGA_ANCHOR", "tx_LOGA_0000000001"})
      Files.copy(other.resolve(f), dir.resolve(f), StandardCopyOption.REPLACE_EXISTING);
    TxException ex = assertThrows(TxException.class, () -> open(name, "*"));
    assertEquals(TxException.BIRTHSTAMP_MISMATCH, ex.getErrorCode());

    // With no anchor there is no log to find, and open fails with MISSING_LOG_FILE instead.
    Files.delete(dir.resolve("tx_LOGA_ANCHOR"));
    ex = assertThrows(TxException.class, () -> open(name, "*"));
    assertEquals(TxException.MISSING_LOG_FILE, ex.getErrorCode());
  }
}
