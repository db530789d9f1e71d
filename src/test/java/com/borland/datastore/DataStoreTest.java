package com.borland.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreTest {
  @TempDir
  Path dir;

  private String path(String name) {
    return dir.resolve(name + ".jds").toString();
  }

  private void create(String name) {
    Stores.create(path(name), new TxManager());
  }

  /** A connection whose rollbacks undo physically: these changes have no logical records. */
  private DataStoreConnection open(String name) {
    return Stores.open(path(name), "*");
  }

  /** Sets an int on a page inside c's transaction, logged before and after the change. */
  private static void setInt(DataStoreConnection c, int page, int offset, int value) {
    c.beginTransaction();
    CacheEntry e = c.dataStore.mainLocator.pinRecord(page);
    try {
      c.txLog.logClear(e, offset, 4);
      Packer.packInt(e.data, offset, value);
      c.txLog.logSet(e, offset, 4);
    }
    finally {
      e.release();
    }
  }

  private static int getInt(DataStoreConnection c, int page, int offset) {
    CacheEntry e = c.dataStore.mainLocator.pinRecord(page);
    try {
      return Packer.unpackInt(e.data, offset);
    }
    finally {
      e.release();
    }
  }

  private static int allocate(DataStoreConnection c) {
    c.beginTransaction();
    return c.dataStore.mainLocator.allocatePage(null, c.accessState, false);
  }

  @Test
  void createdStoreReopensWithItsHeader() {
    DataStore store = new DataStore();
    store.setFileName(path("h"));
    store.setTxManager(new TxManager());
    store.create();
    long birth = store.storeHeader.birthStamp;
    String locale = store.storeHeader.locale;
    store.shutdown();
    assertFalse(store.isOpen());

    DataStoreConnection c = open("h");
    DataStore reopened = c.dataStore;
    assertEquals(655360, reopened.version);
    assertEquals(4, c.getBlockSize());
    assertEquals(birth, reopened.storeHeader.birthStamp);
    assertEquals(locale, reopened.storeHeader.locale);
    assertEquals(3, DateTimeUtil.getFormat(c));
    assertNotNull(reopened.storeHeader.txSettings);
    assertNotNull(c.txLog);
    c.close();
    reopened.shutdown();
  }

  @Test
  void openRefusesMissingAndForeignFiles() throws IOException {
    DataStoreException missing = assertThrows(DataStoreException.class, () -> open("none"));
    assertEquals(2011, missing.getErrorCode());
    Files.write(dir.resolve("junk.jds"), new byte[8192]);
    assertThrows(DataStoreException.class, () -> open("junk"));
  }

  @Test
  void committedPageChangeSurvivesShutdownAndReopen() {
    create("p");
    DataStoreConnection c = open("p");
    int page = allocate(c);
    setInt(c, page, 100, 0x12345678);
    c.commit();
    c.close();
    c.dataStore.shutdown();

    DataStoreConnection r = open("p");
    assertEquals(0x12345678, getInt(r, page, 100));
    int next = allocate(r);
    assertTrue(next != page);
    r.rollback();
    r.close();
    r.dataStore.shutdown();
  }

  @Test
  void storeCopiedBeforeShutdownRecoversCommittedWork() throws IOException {
    create("k");
    DataStoreConnection c = open("k");
    int page = allocate(c);
    setInt(c, page, 100, 0x11111111);
    c.commit();
    DataStoreConnection d = open("k");
    setInt(d, page, 200, 0x22222222);
    d.txLog.flushLogBuffer();
    // the first checkpoint logs the block image, the second writes the block
    // with d's uncommitted change into the file
    c.dataStore.checkpoint(c.dataStore.txManager);
    c.dataStore.checkpoint(c.dataStore.txManager);
    // a change still in c's log buffer while a checkpoint runs, committed after it
    setInt(c, page, 300, 0x33333333);
    c.dataStore.checkpoint(c.dataStore.txManager);
    c.commit();
    for (File f : dir.toFile().listFiles()) {
      if (f.getName().startsWith("k")) {
        Files.copy(f.toPath(), dir.resolve("copy" + f.getName().substring(1)));
      }
    }
    d.rollback();
    d.close();
    c.close();
    c.dataStore.shutdown();

    DataStoreConnection r = open("copy");
    assertEquals(0x11111111, getInt(r, page, 100));
    assertEquals(0, getInt(r, page, 200));
    assertEquals(0x33333333, getInt(r, page, 300));
    r.close();
    r.dataStore.shutdown();
  }
}
