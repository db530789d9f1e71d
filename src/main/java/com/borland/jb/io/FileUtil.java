package com.borland.jb.io;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {
  public static String getClassPath() {
    return System.getProperty("java.class.path");
  }

  /**
   * Deletes the files in the prefix's directory whose names start with its last segment.
   */
  public static void deleteFilesThatStartWith(String pathPrefix) {
    // Example: "dir/a_LOG" deletes "a_LOG1" and "a_LOGA_ANCHOR" in dir.
    File prefix = new File(pathPrefix);
    File dir = prefix.getAbsoluteFile().getParentFile();
    // With no parent, or a directory that cannot be listed, nothing is deleted. Failed deletes are
    // ignored.
    String[] names = dir == null ? null : dir.list();
    for (int i = 0; names != null && i < names.length; ++i) {
      if (names[i].startsWith(prefix.getName())) {
        new File(dir, names[i]).delete();
      }
    }
  }
}
