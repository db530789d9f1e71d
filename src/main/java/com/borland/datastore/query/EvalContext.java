package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlExecLog;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.jdbc.BConnection;
import com.borland.datastore.jdbc.EncapsulatedConnection;
import com.borland.dx.dataset.Variant;

import java.sql.Connection;
import java.util.Locale;
import java.util.Vector;

/**
 * Per-evaluation state for one query: a stack of value-provider frames for nested scopes, a
 * reusable stack of Variant slots, the cursors opened while evaluating, and the transaction mode.
 */
class EvalContext {

    // Initial variants stack size
  private final int initialStackSize = 16;

  // Model of the database being queried
  DataStoreModel      model;
  DataStoreConnection connection; // connection from model
  // Reference to engine
  QueryEngine         queryEngine;
  // Compile context; its state follows setState
  CompileContext evalContext;
  // When auto commit mode is off, commit() and rollbackTo() act on the connection
  private boolean     autoCommitMode;
  SqlExecLog          execLog;
  ExprBuilder         owner;
  // current state codes
  State               state;
  SqlHelp             sqlHelp;
  private EncapsulatedConnection jdbcConnection;
  private ValueProvider[] frames;
  // Current depth in the frames stack
  private int frameDepth;
  // Frame with aggregated values provider
  private ValueProvider frame;
  // Counter accumulated through addCount
  private int count;
  private Cursor[] cursors; // cursors registered during evaluation, closed by closeCursors
  private int cursorCount;
  private final Vector caches = new Vector(); // exprs whose cached subquery result lasts one run

  /**
   * Keeps the JDBC connection's calling statement and the compile context's state in step with
   * this one; each call also pops one frame.
   */
  final void setState(State s) {
    popFrame();
    if (jdbcConnection != null) {
      jdbcConnection.setCallingStatement(s);
    }
    state = s;
    evalContext.state = s;
  }

  final State getState() {
    pushFrame();
    if (jdbcConnection != null) {
      jdbcConnection.setCallingStatement(state);
    }
    return state;
  }

  void setSavepoint(Savepoint sp) {
    sqlHelp.setSavepoint(sp);
  }

  /**
   * Rollback modifications up to the specified savepoint
   *
   * @param sp savepoint to roll back to
   */
  void rollbackTo(Savepoint sp) {
    if (!autoCommitMode) {
      sqlHelp.rollback(sp);
      if (BConnection.isLogging(32)) {
        SqlLog.rollback(connection);
      }
    }
  }

  /** *
   * Commit pending transaction unless in auto commit mode
   *
   */
  void commit() {
    if (!autoCommitMode) {
      connection.commit();
      if (BConnection.isLogging(32)) {
        SqlLog.commit(connection);
      }
    }
  }

  /** *
   * Rollback pending transaction and log it, if needed
   *
   */

  void rollback() {
    if (autoCommitMode) {
      connection.rollback();
      if (BConnection.isLogging(32)) {
        SqlLog.rollback(connection);
      }
    }
  }

  /** *
   * Commit pending transaction when in auto commit mode
   *
   */
  void commitPending() {
    if (autoCommitMode) {
      connection.commit();
      if (BConnection.isLogging(32)) {
        SqlLog.commit(connection);
      }
    }
  }

  boolean isAutoCommitMode() {
    return autoCommitMode;
  }

  /**
   * Commits only when the mode changes to auto commit, since commitPending acts only then;
   * switching from true to false commits nothing.
   */
  void setAutoCommitMode(boolean autoCommittingMode) {
    if (autoCommittingMode != autoCommitMode) {
      autoCommitMode = autoCommittingMode;
      commitPending();
    }
  }

  final int getCount() {
    return count;
  }

  final void addCount(int i) {
    count += i;
  }

  final Connection getJdbcConnection() {
    if (jdbcConnection == null) {
      jdbcConnection = new EncapsulatedConnection(connection, queryEngine, model);
    }
    return jdbcConnection;
  }

  /**
   * closes all cursors registered during evaluation, and clears the caches registered with addCache
   */
  final void closeCursors() {
    // Slots are nulled so closed cursors are not kept; cursorCount is zeroed even when nothing was
    // registered.
    if (cursors != null) {
      for (int i = 0; i < cursorCount; i++) {
        cursors[i].close();
        cursors[i] = null;
      }
    }
    cursorCount = 0;
    for (int i = 0; i < caches.size(); i++)
      ((Expr) caches.elementAt(i)).clearCache();
    caches.removeAllElements();
  }

  final void addCache(Expr e) {
    caches.addElement(e);
  }

  final void addCursor(Cursor c) {
    // The array starts with 5 slots and doubles when full: 5, 10, 20.
    if (cursors == null) {
      cursors = new Cursor[5];
    }
    if (cursorCount == cursors.length) {
      Cursor[] newarr;
      newarr = new Cursor[cursors.length * 2];
      System.arraycopy(cursors, 0, newarr, 0, cursors.length);
      cursors = newarr;
    }
    cursors[cursorCount++] = c;
  }

  /**
   * @param i index of aggregated value, e.g. sum, avg, etc
   * @param j 0 if this value belongs to current scope, otherwise relative offset in stack
   * @return  value of aggregated column
   */

  Variant getAggregateValue(int i, int j) {
    if (j == 0) {
      return frame.getAggValue(i);
    }
    else {
      // j counts frames back from the top; with frameDepth 3 and j 1, frames[2] is read, which is
      // the frame saved by the latest pushFrame.
      return frames[frameDepth - j].getAggValue(i);
    }
  }

  Variant getValueFrom(ColumnVar c, int j) {
    if (j == 0) {
      return frame.getValue(c);
    }
    else {
      return frames[frameDepth - j].getValue(c);
    }
  }

  void popFrame() {
    // Popping past the bottom of the frame stack is an internal error.
    if (--frameDepth < 0) {
      QueryError.throwInternalError();
    }
    frame = frames[frameDepth];
  }

  void pushFrame() {
    // First allocation ?
    if (frames == null) {
      // Grows 1, 2, 4, 8 as frames are pushed.
      frames = new ValueProvider[1];
    }
    if (frameDepth == frames.length) {
      ValueProvider[] vs;
      vs = new ValueProvider[frames.length + frames.length];
      System.arraycopy(frames, 0, vs, 0, frames.length);
      frames = vs;
    }
    // Saves the current frame; setFrame then installs the provider for the new scope.
    frames[frameDepth++] = frame;
  }

  void setFrame(ValueProvider f) {
    frame = f;
  }

  /**
   * Variants stack is used for storing intermediate values in order to avoid memory reallocation
   */

  private Variant[] stack;
  /**
   * Index of variant located on top of stack
   */

  private int stackTop;
  /**
   * Variant located on top of stack
   */
  Variant current;

  /**
   * i counts down from the top: 0 is current, 1 is the slot below it.
   */
  Variant getVariantAt(int i) {
    return stack[stackTop - i];
  }

  /**
   * Drops number of top variants from stack
   * @param i number of topmost variants
   */

  final void dropVariants(int i) {
    // Precondition: i must not exceed stackTop, or the index goes negative.
    stackTop -= i;
    current = stack[stackTop];
  }

  /**
   * Allocates new variant on top of stack and returns this evaluation context object
   * @return evaluation context
   */
  final EvalContext pushVariant() {
    // New slots get fresh Variants, so every index below stack.length holds an object; 16 slots
    // grow to 32.
    if (++stackTop == stack.length) {
      int newLength = stack.length + stack.length;
      Variant[] vars = new Variant[newLength];
      System.arraycopy(stack, 0, vars, 0, stack.length);
      for (int i = stack.length; i < newLength; i++) {
        vars[i] = new Variant();
      }
      stack = vars;
    }
    current = stack[stackTop];
    return this;
  }

  /**
   * Reset evaluation context to its initial state.
   */

  final void reset() {
    // Slots are reused, not cleared; only the indexes and the current frame return to their start.
    frameDepth = 0;
    stackTop = 0;
    current = stack[0];
    frame = null;
  }

  private final void allocateVariants(int i) {
    stack = new Variant[i];
    for (int j = 0; j < i; j++) {
      stack[j] = new Variant();
    }
    current = stack[0];
  }

  /**
   * Initializes empty evaluation context
   */
  EvalContext(QueryEngine engine, DataStoreModel m, ExprBuilder eb, int initialCount) {
    queryEngine = engine;
    model = m;
    connection = m.con;
    sqlHelp = new SqlHelp(connection);
    execLog = sqlHelp.execLog;
    owner = eb;
    autoCommitMode = true;
    m.sqlHelp = sqlHelp;
    // Falls back to the JVM default locale when the connection has none.
    locale = connection.getLocale();
    if (locale == null) {
      locale = Locale.getDefault();
    }
    allocateVariants(initialStackSize);

  }

  /**
   * Default locale for the evaluation context
   */
  Locale locale;

}
