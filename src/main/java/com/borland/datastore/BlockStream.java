package com.borland.datastore;

import java.io.File;
import java.io.IOException;

/**
 * Chooses and opens the file I/O of a store.
 */
public class BlockStream {
  /** I/O kinds: default, java, native, java with synchronous writes */
  static final int DEFAULT_IO = 0, JAVA_IO = 1, NATIVE_IO = 2, SAFE_SYNC_IO = 3;

  public static File getAbsoluteFile(String name) {
    return new File(name).getAbsoluteFile();
  }

  /**
   * Maps a file I/O name ("java", "native", "safesync") to its kind; null or
   * an unknown name gives the default.
   */
  public static int getFileIO(String name) {
    if (name == null || name.length() == 0) {
      return DEFAULT_IO;
    }
    // Blanks and case are ignored, so " Java " gives JAVA_IO. A name of only blanks falls through
    // to the default.
    name = name.trim().toLowerCase();
    if (name.equals("java")) {
      return JAVA_IO;
    }
    if (name.equals("native")) {
      return NATIVE_IO;
    }
    if (name.equals("safesync")) {
      return SAFE_SYNC_IO;
    }
    return DEFAULT_IO;
  }

  static AbstractIOStream open(int fileIO, String name, String mode) throws IOException {
    AbstractIOStream io;
    // Only NATIVE_IO uses native I/O; the default, java and safesync all use Java I/O.
    if (fileIO == NATIVE_IO) {
      io = new NativeIOStream();
    }
    else {
      io = new JavaIOStream();
    }
    // Only safesync asks for synchronous writes.
    io.open(name, mode, fileIO == SAFE_SYNC_IO);
    return io;
  }
}
