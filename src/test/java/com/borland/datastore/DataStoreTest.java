/*
 * Checks that opening a store fails with a DataStoreException both for a path with no file and for
 * a file that is not a store. The missing case must report error code 2011.
 */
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

  /** A connection whose rollbacks undo physically: these changes have no logical records. */
  private DataStoreConnection open(String name) {
    return Stores.open(path(name), "*");
  }

  @Test
  void openRefusesMissingAndForeignFiles() throws IOException {
    DataStoreException missing = assertThrows(DataStoreException.class, () -> open("none"));
    assertEquals(2011, missing.getErrorCode());
    // Eight kilobytes of zero bytes under the name path("junk") resolves to, so open finds a file
    // but no store in it.
    Files.write(dir.resolve("junk.jds"), new byte[8192]);
    assertThrows(DataStoreException.class, () -> open("junk"));
  }
}
