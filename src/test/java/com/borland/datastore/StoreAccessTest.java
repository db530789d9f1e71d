/*
 * Exercises what a store enforces between its users and connections: accounts with passwords and
 * rights, encryption, table and row locks with their timeouts and deadlock refusals, table-lock
 * tables, transaction manager settings and read-only transactions. Each test makes a fresh store
 * through create, which sets path, and every later call to open in that test connects to that same
 * file. Refusals are checked through code, which expects a DataStoreException and returns its
 * error code; lock failures are checked as TxException codes. Tests end with Stores.shutdown,
 * which closes the given connections and shuts their store down.
 */
package com.borland.datastore;

import static com.borland.datastore.Stores.shutdown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Users, locks between connections, read-only transactions and settings of a store. */
class StoreAccessTest {
  @TempDir
  Path dir;

  /**
   * The store file of the running test; open always reads it, so a test that makes a second store
   * must set it back before reopening the first.
   */
  private String path;

  private void create() {
    // Stores.create makes the file, shuts the store down and returns the path it was given, so
    // every open below starts from a closed store.
    path = Stores.create(dir.resolve("a.jds").toString(), new TxManager());
  }

  private DataStoreConnection open(String user, String password) {
    // Each call makes a new connection to path, so two calls give two connections that lock
    // against each other; a null password is used while the store has no users.
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(path);
    c.setUserName(user);
    c.setPassword(password);
    c.open();
    return c;
  }

  private static int code(Runnable r) {
    // assertThrows fails the test if r throws nothing or throws another type; only when it throws
    // a DataStoreException is the code returned.
    return assertThrows(DataStoreException.class, r::run).getErrorCode();
  }

  @Test
  void usersProtectTheStore() {
    create();
    // Before any user is added, the admin connection opens with no password and the store reports
    // itself unprotected.
    DataStoreConnection admin = open("admin", null);
    assertFalse(admin.isProtected());
    // The first addUser passes a null current password; from then on the store is protected and
    // each later addUser here passes admin's password "secret".
    admin.addUser(null, "admin", "secret", 123);
    admin.addUser("secret", "reader", "pw", 8);
    assertTrue(admin.isProtected());
    assertEquals(123, admin.getRights());
    // Both of these calls are expected to fail with SECURITY_ERROR even though admin passes its
    // correct password, so a right password alone does not let every addUser through.
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> admin.addUser("secret", "Reader", "x", 0)));
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> admin.addUser("secret", "w", "x", 16)));

    // reader's rights of 8 still let it write, as canWrite shows, but its own addUser is refused.
    DataStoreConnection reader = open("reader", "pw");
    assertEquals(8, reader.getRights());
    assertTrue(reader.canWrite());
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> reader.addUser("pw", "x", "x", 8)));
    // After changePassword and close, the old password is refused and the new one opens, so the
    // change was stored rather than kept on the closed connection.
    reader.changePassword("pw", "new");
    reader.close();
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> open("reader", "pw")));
    open("reader", "new").close();
    // without the WRITE right a user reads the rows of a table and adds none
    tableT(admin).close();
    // With rights of 1, viewer opens T but its insert is refused with READ_ONLY; cancel drops the
    // half-made row before the connection closes.
    admin.addUser("secret", "viewer", "pw", 1);
    DataStoreConnection viewer = open("viewer", "pw");
    com.borland.dx.dataset.TableDataSet tv = tableT(viewer);
    assertEquals(DataStoreException.READ_ONLY, code(() -> insert(tv, 1)));
    tv.cancel();
    viewer.close();
    // Shutting the store down and opening again checks what was kept on disk: a wrong admin
    // password and reader's last password are both expected to be refused, while admin with
    // "secret" opens a store still protected.
    shutdown(admin);

    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> open("admin", "wrong")));
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> open("reader", "new")));
    DataStoreConnection again = open("admin", "secret");
    assertTrue(again.isProtected());
    // Removing the admin user is refused even with its own password, while removing reader goes
    // through.
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> again.removeUser("secret", "admin")));
    again.removeUser("secret", "reader");
    shutdown(again);
  }

  /** Opens the table store of c with the one column column of type. */
  private static com.borland.dx.dataset.TableDataSet table(DataStoreConnection c, String store,
                                                            String column, int type) {
    // Columns, store name and store are all set before open, which then opens or makes the stream
    // named store in c.
    com.borland.dx.dataset.TableDataSet t = new com.borland.dx.dataset.TableDataSet();
    t.setColumns(new com.borland.dx.dataset.Column[] {new com.borland.dx.dataset.Column(column, column, type)});
    t.setStoreName(store);
    t.setStore(c);
    t.open();
    return t;
  }

  private static com.borland.dx.dataset.TableDataSet tableT(DataStoreConnection c) {
    return table(c, "T", "ID", com.borland.dx.dataset.Variant.INT);
  }

  /**
   * Reads the whole store file as ISO-8859-1, where each byte maps to exactly one char, and
   * searches for text's UTF-16BE bytes read the same way; for "ab" it looks for the chars 0, 'a',
   * 0, 'b'. This tells whether the string lies unencrypted in the file.
   */
  private boolean fileHolds(String text) throws Exception {
    // strings are kept two bytes a character
    java.nio.charset.Charset bytes = java.nio.charset.StandardCharsets.ISO_8859_1;
    return new String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(path)), bytes)
        .contains(new String(text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE), bytes));
  }

  @Test
  void encryptedStoreNeedsThePasswordAndRightsLimitUsers() throws Exception {
    create();
    DataStoreConnection admin = open("admin", null);
    admin.addUser(null, "admin", "secret", 123);
    // clerk gets rights 8 | 16, which is 24.
    admin.addUser("secret", "clerk", "pw", 8 | 16);
    com.borland.dx.dataset.TableDataSet t = table(admin, "N", "NAME", com.borland.dx.dataset.Variant.STRING);
    t.insertRow(false);
    t.setString("NAME", "plain-marker-0042");
    t.post();
    admin.commit();
    t.close();
    // The marker row is committed and the store shut down first, so the raw file must hold the
    // marker in plain form before encryption.
    admin.getDataStore().shutdown();
    assertTrue(fileHolds("plain-marker-0042"));

    admin.open();
    // admin reopened the same connection with its stored user and password; a second encrypt on
    // the now encrypted store is refused with SECURITY_ERROR.
    admin.encrypt("a key", null, 4);
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> admin.encrypt("a key", null, 4)));
    DataStoreConnection clerk = open("clerk", "pw");
    // Although clerk can open the encrypted store, deleting or renaming stream N is refused to it.
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> clerk.deleteStream("N")));
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> clerk.renameStream("N", "M")));
    clerk.close();
    shutdown(admin);
    // After encryption and shutdown the marker's bytes no longer appear in the file, yet opening
    // with admin's right password below reads the row back intact.
    assertFalse(fileHolds("plain-marker-0042"));

    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> open("admin", "wrong")));
    DataStoreConnection again = open("admin", "secret");
    t = table(again, "N", "NAME", com.borland.dx.dataset.Variant.STRING);
    assertEquals(1, t.getRowCount());
    assertEquals("plain-marker-0042", t.getString("NAME"));
    t.close();
    // admin may delete N, which clerk could not.
    again.deleteStream("N");
    shutdown(again);
  }

  @Test
  void copyingUsersOverTheAdministratorOfAnEncryptedStoreIsRefused() {
    create();
    // Keeps the encrypted store's path, since the create below replaces path with b.jds and open
    // always uses path.
    String encrypted = path;
    DataStoreConnection target = open("admin", null);
    target.addUser(null, "admin", "secret", 123);
    target.encrypt("a key", null, 4);
    path = Stores.create(dir.resolve("b.jds").toString(), new TxManager());
    DataStoreConnection source = open("admin", null);
    source.addUser(null, "admin", "other", 123);
    // Copying users from the unencrypted store, with "true" as the last argument, onto the
    // encrypted target is refused; the final open then checks that target's admin still opens with
    // "secret".
    assertEquals(DataStoreException.SECURITY_ERROR, code(() -> source.copyUsers(target, "other", true)));
    shutdown(source);
    shutdown(target);
    path = encrypted;
    shutdown(open("admin", "secret"));
  }

  @Test
  void setUserOnAnOpenConnectionTakesTheOtherUserAndPassword() {
    create();
    DataStoreConnection admin = open("admin", null);
    admin.addUser(null, "admin", "secret", 123);
    admin.addUser("secret", "reader", "pw", 8);
    // This connection is never opened; it only carries a user name and a password for setUser.
    DataStoreConnection reader = new DataStoreConnection();
    reader.setUserName("reader");
    reader.setPassword("pw");
    // setUser switches the open admin connection to reader's account: it stays open and reports
    // reader's name and rights of 8.
    admin.setUser(reader);
    assertTrue(admin.isOpen());
    assertEquals("reader", admin.getUserName());
    assertEquals(8, admin.getRights());
    admin.close();
    // A fresh admin connection is opened only so shutdown has one to close and shut the store down
    // with; admin itself was already closed.
    shutdown(open("admin", "secret"));
  }

  @Test
  void tableLocksBetweenConnections() throws Exception {
    create();
    DataStoreConnection a = open("a", null);
    DataStoreConnection b = open("b", null);
    // b gives up on a lock after 50 ms, so its attempt on T, held by a until a commits, fails fast
    // with LOCK_TIMEOUT.
    b.setLockWaitTime(50);
    a.lockTableStream("T");
    TxException timeout = assertThrows(TxException.class, () -> b.lockTableStream("T"));
    assertEquals(TxException.LOCK_TIMEOUT, timeout.getErrorCode());
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    b.dumpLocks(new java.io.PrintStream(out, true));
    // The dump names a's lock by "a#" and a's connection id; the failure message shows the whole
    // dump.
    assertTrue(out.toString().contains("a#" + a.connectionId + "'s table lock for T"), out.toString());
    // a's commit releases its table lock on T, so b then gets T at once.
    a.commit();
    b.lockTableStream("T");

    // a waits for T, held by b, while b asks for U, held by a: b is refused at once
    a.lockTableStream("U");
    // Five seconds is far longer than the test needs, so a is still waiting for T when b asks for
    // U. The thread ignores a TxException because the test only needs it to be waiting.
    a.setLockWaitTime(5000);
    Thread t = new Thread(() -> {
      try {
        a.lockTableStream("T");
      }
      catch (TxException ex) {
      }
    });
    t.start();
    // Polls until the thread is in a timed wait, which here means a is blocked on T; without this,
    // b could ask for U before a waits and no deadlock would exist.
    while (t.getState() != Thread.State.TIMED_WAITING) {
      Thread.sleep(5);
    }
    b.setLockWaitTime(5000);
    assertEquals(TxException.DEADLOCK,
                 assertThrows(TxException.class, () -> b.lockTableStream("U")).getErrorCode());
    // b's rollback frees T, so a's waiting lock is granted and join returns.
    b.rollback();
    t.join();
    shutdown(a, b);
  }

  private static void insert(com.borland.dx.dataset.TableDataSet t, int id) {
    t.insertRow(false);
    t.setInt("ID", id);
    t.post();
  }

  @Test
  void rowLocksBetweenConnections() throws Exception {
    create();
    DataStoreConnection a = open("a", null);
    // Two rows are committed so both connections see IDs 1 and 2 in that order.
    com.borland.dx.dataset.TableDataSet ta = tableT(a);
    insert(ta, 1);
    insert(ta, 2);
    a.commit();
    DataStoreConnection b = open("b", null);
    b.setLockWaitTime(50);
    com.borland.dx.dataset.TableDataSet tb = tableT(b);
    // a updates the first row and holds an exclusive lock on it until it commits.
    ta.first();
    ta.setInt("ID", 10);
    ta.post();
    // goToClosestRow takes a row position, so 1 is the second row; b's update there locks it,
    // while b's update of the first row, held by a, times out after 50 ms with ROW_LOCK_TIMEOUT.
    tb.goToClosestRow(1);
    tb.setInt("ID", 20);
    tb.post();
    tb.first();
    tb.setInt("ID", 11);
    assertEquals(TxException.ROW_LOCK_TIMEOUT,
                 assertThrows(TxException.class, tb::post).getErrorCode());
    // cancel drops b's unposted edit so tb can move to another row.
    tb.cancel();
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    b.dumpLocks(new java.io.PrintStream(out, true));
    assertTrue(out.toString().contains("a#" + a.connectionId + "'s granted exclusive lock for row"),
               out.toString());

    // a waits for b's row while b asks for a's: b is refused at once
    a.setLockWaitTime(5000);
    // a asks for the second row, locked by b, and waits up to five seconds for it.
    Thread t = new Thread(() -> {
      ta.goToClosestRow(1);
      ta.setInt("ID", 21);
      ta.post();
    });
    t.start();
    while (t.getState() != Thread.State.TIMED_WAITING) {
      Thread.sleep(5);
    }
    b.setLockWaitTime(5000);
    tb.first();
    tb.setInt("ID", 12);
    // b asks for the first row, locked by a, who waits on b: a deadlock, so b is refused at once
    // with DEADLOCK.
    assertEquals(TxException.DEADLOCK, assertThrows(TxException.class, tb::post).getErrorCode());
    tb.cancel();
    // b's rollback drops its change and its row locks; a's post then goes through, and after a
    // commits the second row has ID 21.
    b.rollback();
    t.join();
    a.commit();
    assertEquals(21, ta.getInt("ID"));
    shutdown(a, b);
  }

  @Test
  void tableLockTablesKeepOthersOutUntilCommit() {
    create();
    DataStoreConnection a = open("a", null);
    com.borland.dx.dataset.TableDataSet ta = tableT(a);
    // a's data set makes T and the commit lets b open it.
    a.commit();
    DataStoreConnection b = open("b", null);
    b.setLockWaitTime(50);
    com.borland.dx.dataset.TableDataSet tb = tableT(b);
    insert(tb, 1);
    b.commit();
    // With T named in setTableLockTables, a's insert takes a lock on all of T, so b's insert waits
    // 50 ms and fails with LOCK_TIMEOUT instead of getting a row lock.
    a.setTableLockTables("T");
    insert(ta, 2);
    assertEquals(TxException.LOCK_TIMEOUT,
                 assertThrows(TxException.class, () -> insert(tb, 3)).getErrorCode());
    tb.cancel();
    // a's commit releases T; b's retried insert goes through, leaving rows 1, 2 and 3.
    a.commit();
    insert(tb, 3);
    b.commit();
    assertEquals(3, tb.getRowCount());
    shutdown(a, b);
  }

  @Test
  void diagnosticsAndSettings() {
    create();
    DataStoreConnection c = open("u", null);
    DataStore store = c.getDataStore();
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // Only that the dump wrote something is checked, not its content.
    c.dumpTxLog(new java.io.PrintStream(out, true), 0L);
    assertTrue(out.size() > 0);

    String logs = dir.resolve("logs").toString();
    new java.io.File(logs).mkdirs();
    TxManager tm = store.getTxManager();
    // create passed a new TxManager with no settings, so the store reports the defaults.
    assertEquals(TxManager.DEFAULT_OPEN_LOGS, tm.getMaxOpenLogs());
    assertEquals(TxManager.DEFAULT_LOG_BLOCK_SIZE, tm.getLogBlockSize());
    // The settings are changed on the live TxManager; the store reopened below still reports soft
    // commit on, so they were kept with the store.
    tm.setSoftCommit(true);
    tm.setRecordStatus(true);
    tm.setCheckFrequency(TxManager.MIN_CHECK_FREQUENCY);
    // The logs directory is made first; after shutdown the test expects an a_LOGA_ANCHOR file in
    // it, and a file starting with a_STATUS_ beside the store, with setRecordStatus(true) set.
    tm.setALogDir(logs);
    c.close();
    store.shutdown();

    DataStoreConnection again = open("u", null);
    tm = again.getDataStore().getTxManager();
    assertTrue(tm.isSoftCommit());
    again.getDataStore().shutdown();
    assertTrue(new java.io.File(logs, "a_LOGA_ANCHOR").exists());
    String[] files = dir.toFile().list();
    assertTrue(java.util.Arrays.stream(files).anyMatch(f -> f.startsWith("a_STATUS_")), String.join(",", files));
  }

  @Test
  void readOnlyTransactionSeesItsStart() throws Exception {
    create();
    // Row 1 is committed before a opens, so a's read-only transaction sees it.
    DataStoreConnection b = open("b", null);
    com.borland.dx.dataset.TableDataSet tb = tableT(b);
    insert(tb, 1);
    b.commit();
    DataStoreConnection a = new DataStoreConnection();
    a.setFileName(path);
    a.setUserName("a");
    // a sees the store as of its transaction's start: b's row 2 is hidden both before and after b
    // commits, even to a data set opened later, until a commits.
    a.setReadOnlyTx(true);
    a.setReadOnlyTxDelay(500);
    a.open();
    com.borland.dx.dataset.TableDataSet ta = tableT(a);
    insert(tb, 2);
    assertEquals(1, ta.getRowCount());
    b.commit();
    assertEquals(1, tableT(a).getRowCount());
    // a's commit starts a view that includes row 2; but row 3, committed by b, still stays hidden
    // after a's next commit, which comes within the 500 ms delay.
    a.commit();
    assertEquals(2, ta.getRowCount());
    insert(tb, 3);
    b.commit();
    a.commit();
    assertEquals(2, ta.getRowCount());
    // Writes through a read-only transaction are refused with READ_ONLY.
    assertEquals(DataStoreException.READ_ONLY, code(() -> insert(ta, 4)));
    ta.cancel();
    // Sleeping past the 500 ms delay lets a's next commit take a new view that shows row 3.
    Thread.sleep(600);
    a.commit();
    assertEquals(3, ta.getRowCount());

    // logged changes not committed keep a read-only transaction from starting
    insert(tb, 5);
    // b's insert of row 5 is logged but not committed, so reopening a fails after its 50 ms wait
    // with READONLYTX_START_FAILED; b's rollback then clears the change.
    a.close();
    a.setLockWaitTime(50);
    assertEquals(TxException.READONLYTX_START_FAILED,
                 assertThrows(TxException.class, a::open).getErrorCode());
    b.rollback();
    shutdown(b);
  }
}
