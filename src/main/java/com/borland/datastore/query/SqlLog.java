/*
 * Writes driver log lines through BConnection for connects, disconnects, commits, rollbacks,
 * statements, parameters and exceptions. It also turns a filter string into the bit mask that
 * BConnection receives. Most logging methods first call printLogHeader, which writes a one-time
 * explanation of the prefix format and the filter names. Lines start with hex hash codes of the
 * current thread, the connection and, for statement events, the State. Static fields remember the
 * last hash of each kind and swap a repeat for a fixed blank filler, and all callers share this
 * state.
 */
package com.borland.datastore.query;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.jdbc.BConnection;
import com.borland.dx.dataset.Variant;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.util.StringTokenizer;

/**
 * Statement logging static methods
 */

public class SqlLog {

  private static boolean prefixWritten;
  /**
   * Parallel to filterNames by position: INIT is 1, CONNECT 2, and so on. ERRORS maps to 192,
   * which is 128 + 64, so enabling ERRORS also sets the 128 bit that LOCK_ERRORS uses alone.
   */
  private static int filterMasks[] = {1, 2, 4, 8, 16, 32, 192, 128, 256};
  private static String filterNames[] = {"INIT", "CONNECT", "PREPARE", "SET_PARAMETER", "EXECUTE", "TRANSACTIONS", "ERRORS", "LOCK_ERRORS", "XA"};
  /**
   * Printed in place of a hash code that matches the previous one of the same kind.
   */
  private static String blankPrefix = "   \"    :";
  /**
   * Start at 0 and change on every prefix built, so each remembers only the most recent thread,
   * connection or statement seen.
   */
  private static int lastStateHash, lastConnectionHash, lastThreadHash;

  /**
   * Log a message prefixed with the thread and connection hash codes.
   */
  public static final void println(PrintWriter out, DataStoreConnection con, String msg) {
    println(out, threadHashPrefix() + connectionHashPrefix(con) + msg);
  }

  public static final void println(PrintWriter out, String msg) {
    // The writer is optional, and the message is passed to BConnection whether or not it is null.
    if (out != null)
      out.println(msg);
    BConnection.println(msg);
  }

  /**
   * connection properties logging
   */
  public static final void prop(String key, String val) {
    BConnection.println(key + " property set to: " + (val == null ? "NULL" : val));
  }

  /**
   * Log a rollback
   */
  public static final void rollback(DataStoreConnection con) {
    printLogHeader();
    BConnection.println(threadHashPrefix() + connectionHashPrefix(con) + "ROLLBACK");
  }

  /**
   * Log a commit
   */
  public static final void commit(DataStoreConnection con) {
    printLogHeader();
    BConnection.println(threadHashPrefix() + connectionHashPrefix(con) + "COMMIT");
  }

  /**
   * Log a connection closure
   */
  public static final void close(DataStoreConnection con) {
    printLogHeader();
    BConnection.println(threadHashPrefix() + connectionHashPrefix(con) + "DisConnect: " + con.getFileName());
  }

  /**
   * Log a connection opening
   */
  public static final void connect(DataStoreConnection con) {
    printLogHeader();
    BConnection.println(threadHashPrefix() + connectionHashPrefix(con) + "Connect: " + con.getFileName());
  }

  /**
   * Log an exception.
   */
  public static final void ex(Throwable ex) {
    printLogHeader();

    String msg = ex.getMessage();

    if (msg == null)
      msg = ex.toString();

    msg = threadHashPrefix() + "Exception: " + msg;
    // Prefers the DriverManager log writer. When none is set, the stack trace goes to the older
    // log stream instead. The chosen target is locked while both the message and the trace are
    // written.
    if (DriverManager.getLogWriter() == null) {
      synchronized (DriverManager.getLogStream()) {
        BConnection.println(msg);
        ex.printStackTrace(DriverManager.getLogStream());
      }
    } else {
      synchronized (DriverManager.getLogWriter()) {
        BConnection.println(msg);
        ex.printStackTrace(DriverManager.getLogWriter());
      }
    }
  }

  /**
   * Log an executeUpdate message.
   * @param state <code>State</code>
   */
  static final void logExecuteUpdate(State state) {
    printLogHeader();

    // An update count of -1 and 0 rows are reported when no parsed statement exists. The row count
    // is read only when a result cursor exists, and the reported update count is the value of the
    // tree's getKind.
    int updateCount = -1, rowCount = 0;

    if (state.ast != null) {
      updateCount = state.ast.getKind();
      if (state.resultCursor != null) {
        rowCount = state.resultCursor.getRowCount();
      }
    }
    BConnection.println(statePrefix(state) + "Execute updateCount:  " + updateCount + " rowCount:  " + rowCount);
  }

  /**
   * Log a prepare message.
   * @param state <code>State</code>
   */
  public static final void prepare(State state) {
    printLogHeader();
    BConnection.println(statePrefix(state) + "Prepare:  " + state.sql);

  }


  /**
   * Log an Execute message.
   * @param state <code>State</code>
   */
  static final void logExecute(State state) {
    printLogHeader();
    BConnection.println(statePrefix(state) + "Execute:  " + state.sql);

  }

  /**
   * Log a Set message.
   * @param state <code>State</code>
   * @param idx int
   * @param val <code>Variant</code>
   */
  static final void logSetParameter(State state, int idx, Variant val) {
    printLogHeader();
    BConnection.println(statePrefix(state) + "Set:  " + idx + " value:  " + (val == null ? "NULL" : val.toString()));
  }

  /**
   * Set the active log filters
   * @param filterString
   */
  public static final void setLogFilters(String filterString) {
    // Tokens are split on commas or semicolons and matched case-sensitively. For example,
    // "PREPARE,EXECUTE" gives 4 | 16 = 20. Unknown names add nothing to the mask but are reported,
    // and an empty string yields mask 0.
    StringTokenizer logFiltersSt = new StringTokenizer(filterString, ",;");
    int mask = 0;
    while (logFiltersSt.hasMoreTokens()) {
      String next = logFiltersSt.nextToken();
      int val = filterMaskFor(next);
      mask |= val;
      if (val == 0)
        BConnection.println("Unknown logFilter option:  " + next);
    }
    BConnection.setLogFilterMask(mask);
  }

  private static int filterMaskFor(String desc) {
    for (int i = 0; i < filterNames.length; i++) {
      if (filterNames[i].equals(desc)) {
        return filterMasks[i];
      }
    }
    return 0;
  }

  private static final void printLogHeader() {
    // Writes at most once per loaded class, because the flag is set before writing. It writes only
    // while logging for bit 1, the INIT value, is on, so later calls retry until that holds.
    if ( !prefixWritten && BConnection.isLogging(1)) {
      prefixWritten = true;
      String s = "";
      BConnection.println("Prefix format: <thread.hashCode()>:[<connection.hashCode()>[:<statement.hashCode():>]]");
      BConnection.println("");
      BConnection.println("Set logFilters extended property to filter log output.");
      BConnection.println("Concatenate one or more of the following string values with ',' as a separator:");
      // Adds a comma only when another name follows, giving
      // "INIT,CONNECT,PREPARE,SET_PARAMETER,EXECUTE,TRANSACTIONS,ERRORS,LOCK_ERRORS,XA" with no
      // trailing separator.
      for (int i = 0;;) {
        s += filterNames[i];
        if (++i < filterNames.length) {
          s += ',';
        } else {
          break;
        }
      }
      BConnection.println(s);
      BConnection.println("");
      BConnection.println("Product Version:  " + DataStoreConnection.getProductVersion());
      BConnection.println("");
    }
  }

  private static final String statePrefix(State state) {
    return (threadHashPrefix() +
            connectionHashPrefix(state.getCon()) +
            stateHashPrefix(state));
  }

  private static final String stateHashPrefix(State state) {
    int hash = state.hashCode();
    // A statement whose hash matches the last one logged gets the blank filler, so in a run of
    // lines only the first shows its hash.
    if (hash == lastStateHash) {
      return blankPrefix;
    }
    lastStateHash = hash;
    return Integer.toHexString(hash) + ':';
  }

  private static final String connectionHashPrefix(DataStoreConnection con) {
    int hash = con.hashCode();
    if (hash == lastConnectionHash) {
      return blankPrefix;
    }
    lastConnectionHash = hash;
    return Integer.toHexString(hash) + ':';
  }

  private static final String threadHashPrefix() {
    // The thread and connection prefixes use the same rule, so consecutive lines from one thread
    // show its hash once.
    int hash = Thread.currentThread().hashCode();
    if (hash == lastThreadHash) {
      return blankPrefix;
    }
    lastThreadHash = hash;
    return Integer.toHexString(hash) + ':';
  }

}
