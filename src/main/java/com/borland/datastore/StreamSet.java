package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The streams (tables and files) of a store, as one lockable whole.
 */
class StreamSet {
  /**
   * Copies the tables and file streams of from whose names match tableName (null: all; '*' and
   * '?' are wildcards) into the store of to, each named toFile (null: nothing) followed by its
   * name, a table with its rows and indexes, and commits them there. A name already in use there is refused unless options has
   * COPY_OVERWRITE; with COPY_IGNORE_ERRORS a stream that fails is left out and the copy goes
   * on. log, when given, gets a line for each stream.
   */
  final void copyStreams(DataStoreConnection from, String toFile, String tableName,
                         DataStoreConnection to, String cipherType, int options,
                         PrintStream log) {
    boolean caseSensitive = (options & DataStoreConnection.COPY_CASE_SENSITIVE) != 0;
    StorageDataSet dir = from.openDirectory();
    dir.first();
    // Matching names are collected before any copy starts. files holds, at the same index, whether
    // each name is a file stream (type 8192) rather than a table.
    java.util.Vector names = new java.util.Vector();
    java.util.Vector files = new java.util.Vector();
    while (dir.inBounds()) {
      String name = dir.getString("StoreName");
      short type = dir.getShort("Type");
      // Only directory rows in state 1 are copied, and only those of type -32768 (table) or 8192
      // (file stream).
      if (dir.getShort("State") == 1 && (type == -32768 || type == 8192)
          && (tableName == null || matches(tableName, 0, name, 0, caseSensitive))) {
        names.addElement(name);
        files.addElement(Boolean.valueOf(type == 8192));
      }
      dir.next();
    }
    for (int i = 0; i < names.size(); ++i) {
      String name = (String) names.elementAt(i);
      // With toFile "bak_" and name "ORDERS", the target is "bak_ORDERS".
      String target = toFile == null ? name : toFile + name;
      boolean started = false;
      try {
        if (to.streamExists(target, -1)) {
          if ((options & DataStoreConnection.COPY_OVERWRITE) == 0) {
            DataStoreException.throwNameNotUnique(target);
          }
          to.deleteStream(target);
        }
        // started is set only once the old target is gone. A failure in the name check therefore
        // never deletes an existing stream, while a later failure removes the partial copy.
        started = true;
        if (((Boolean) files.elementAt(i)).booleanValue()) {
          copyFile(from, name, to, target);
        }
        else {
          copyTable(from, name, to, target);
        }
        if (log != null) {
          log.println(name + " -> " + target);
        }
      }
      catch (DataSetException ex) {
        if ((options & DataStoreConnection.COPY_IGNORE_ERRORS) == 0) {
          throw ex;
        }
        if (log != null) {
          log.println(name + ": " + ex.getMessage());
        }
        if (started && to.streamExists(target, -1)) {
          to.deleteStream(target);
        }
      }
    }
    // A single commit covers every stream copied and every stream overwritten or removed.
    to.commit();
  }

  private static void copyFile(DataStoreConnection from, String name, DataStoreConnection to,
                               String target) {
    FileStream in = from.openFileStream(name);
    FileStream out = to.createFileStream(target);
    try {
      byte[] b = new byte[4096];
      int n;
      // Copies in chunks of 4096 bytes until read returns 0 or less.
      while ((n = in.read(b, 0, b.length)) > 0) {
        out.write(b, 0, n);
      }
      in.close();
      out.close();
    }
    catch (IOException ex) {
      DataSetException.IOException(ex);
    }
  }

  private static void copyTable(DataStoreConnection from, String name, DataStoreConnection to,
                                String target) {
    TableDataSet in = new TableDataSet();
    in.setStoreName(name);
    in.setStore(from);
    in.open();
    Column[] columns = in.getColumns();
    TableDataSet out = new TableDataSet();
    Column[] copies = new Column[columns.length];
    for (int i = 0; i < copies.length; ++i) {
      // The target gets copies of the source's columns, in the same order, so values below can be
      // moved by position.
      copies[i] = (Column) columns[i].clone();
    }
    out.setColumns(copies);
    out.setStoreName(target);
    out.setStore(to);
    out.open();
    Variant v = new Variant();
    in.first();
    while (in.inBounds()) {
      out.insertRow(false);
      for (int i = 0; i < columns.length; ++i) {
        in.getVariant(i, v);
        out.setVariant(i, v);
      }
      out.post();
      in.next();
    }
    // the indexes of the table
    StorageDataSet dir = from.openDirectory();
    dir.first();
    while (dir.inBounds()) {
      // Type -16377 rows are the table's indexes. Each live index whose StoreName equals the
      // source name is set as a sort on the copy.
      if (dir.getShort("State") == 1 && dir.getShort("Type") == -16377
          && MatrixData.identifierEquals(dir.getString("StoreName"), name)) {
        out.setSort(from.getStreamProperties(dir).sort);
      }
      dir.next();
    }
    in.close();
    out.close();
  }

  // Whether name from n on matches pattern from p on.
  private static boolean matches(String pattern, int p, String name, int n,
                                 boolean caseSensitive) {
    for (; p < pattern.length(); ++p, ++n) {
      char c = pattern.charAt(p);
      if (c == '*') {
        // '*' matches any run, including an empty one, which is why k goes up to name.length().
        // "A*" matches both "A" and "AB".
        for (int k = n; k <= name.length(); ++k) {
          if (matches(pattern, p + 1, name, k, caseSensitive)) {
            return true;
          }
        }
        return false;
      }
      // Any pattern character other than '*' needs a name character left to match against.
      if (n >= name.length()) {
        return false;
      }
      char d = name.charAt(n);
      if (c != '?' && c != d
          && (caseSensitive || Character.toUpperCase(c) != Character.toUpperCase(d))) {
        return false;
      }
    }
    // The whole name must be used up, so "A?" does not match "ABC".
    return n == name.length();
  }
}
