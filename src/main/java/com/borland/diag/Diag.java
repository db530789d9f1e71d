/*
 * Holds static diagnostic helpers: fixed boolean switches, a stack trace capture, and a single
 * shared Diag whose toString formats a label with up to two numbers stored by set.
 */
package com.borland.diag;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Diag {

  private static int extra;
  private static int value;
  private static int mode;
  private static String label;
  private static Diag instance = new Diag();

  private static final int EXTRA_FLAG = 2;
  private static final int VALUE_FLAG = 1;

  public static final boolean RO=false;
  public static final boolean READONLY=false;
  public static final boolean CHECK_TPC=false;
  public static final boolean TX_PRINT=false;
  public static final boolean PRINT_UNDO=false;
  public static final boolean DUMP_DIR=false;
  public static final boolean DAEMON_ENABLED=true;
  public static final boolean IOMONITOR=false;
  public static final boolean LOGCHECK=false;
  public static final boolean SORT=false;
  public static final boolean CLOSE=false;
  public static final boolean STATS=false;
  public static final boolean LOC=false;
  public static final boolean DEL=false;
  public static final boolean ADD=false;
  public static final boolean FIND=false;
  public static final boolean VERIFY_CHECK=false;
  public static final boolean FORCE_JDBC_LOG=false;
  public static final boolean CHECK=false;
  public static final boolean MONITOR_CHECKING=false;
  public static final boolean TX_TIMERS=false;

  /**
   * Dereferences a null local to raise a NullPointerException and prints that exception's trace
   * into a byte buffer, so the returned text shows the chain of calls that reached this method.
   */
  public static String getStackTrace() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(bytes);
    String s = null;
    try {
      s.toString();
    } catch (NullPointerException e) {
      e.printStackTrace(out);
    }
    out.flush();
    return bytes.toString();
  }

  public static final boolean hasMonitor(Object o) {
    return true;
  }
  public static final boolean hasNotMonitor(Object o) {
    return true;
  }
  /**
   * Appends value and then extra only when their bit is set in mode; after set("read", 3, 7) the
   * result is "read 3 7", and after set("read", 3) it is "read 3".
   */
  public String toString() {
    String s = label;
    if ((mode & VALUE_FLAG) != 0) {
      s += " " + value;
    }
    if ((mode & EXTRA_FLAG) != 0) {
      s += " " + extra;
    }
    return s;
  }

  /**
   * All fields are static, so each call overwrites what the previous set stored and every caller
   * gets the same instance back.
   */
  public static Diag set(String s,int i,int e) {
    label=s;
    value=i;
    extra=e;
    mode = EXTRA_FLAG | VALUE_FLAG;
    return instance;
  }
  public Diag set(String s,int i) {
    label=s;
    value=i;
    mode = VALUE_FLAG;
    return instance;
  }

}
