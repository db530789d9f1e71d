package com.borland.datastore;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes the log manager's status lines to a <store>_STATUS_<n> file next to the store.
 */
class StatusRecorder {
  private PrintWriter out;

  /**
   * Opens the status file of the store if it is not open yet. The number is the first one not
   * taken.
   */
  final synchronized void open(String storeName) {
    if (out != null || storeName == null)
      return;
    // Example: "db.jds" gives "db_STATUS_0000000001" for the first file.
    String base = storeName.endsWith(".jds") ?
      storeName.substring(0, storeName.length() - 4) : storeName;
    int n = 1;
    // Takes the first unused number, so earlier status files are never overwritten.
    while (new java.io.File(base + "_STATUS_" + format(n)).exists())
      n++;
    String fileName = base + "_STATUS_" + format(n);
    try {
      out = new PrintWriter(new FileWriter(fileName, true));
    }
    catch (IOException ex) {
      // If the file cannot be opened, out stays null; each later record tries again with a fresh
      // number search.
      out = null;
    }
  }

  private static String format(int n) {
    String s = Integer.toString(n);
    // Pads to 10 digits, enough for any int: 7 becomes "0000000007".
    return "0000000000".substring(s.length()) + s;
  }

  final synchronized void record(String storeName, String text) {
    open(storeName);
    if (out != null) {
      out.println(new Date() + " " + text);
      // Each line is flushed so the file stays current.
      out.flush();
    }
  }

  void shutDownBegin(String storeName) {
    record(storeName, "Shutdown started: " + storeName);
  }

  void shutDownEnd(String storeName) {
    record(storeName, "Shutdown completed: " + storeName);
  }

  synchronized void close() {
    if (out != null) {
      out.close();
      out = null;
    }
  }
}
