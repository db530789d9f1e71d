/*
 * Runs SQL statements for a DataStoreConnection. parse builds the ast with QueryParser and
 * compiles it under the open monitor and the connection lock, and execute evaluates it in a shared
 * EvalContext, retrying after lock timeouts. Both serialize on the store's SQL monitor when one
 * exists, and both reset a State's result when it moves to a different monitor. A State's
 * parameter values live in the value holders of its ast's argument nodes; the static accessors
 * read and write them, and reparse carries them over to a rebuilt ast. Transaction calls pass
 * straight to the EvalContext.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.Savepoint;
import com.borland.datastore.TxException;
import com.borland.datastore.jdbc.BConnection;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

/**
 * Parses and executes SQL statements on a DataStoreConnection.
 */
public class QueryEngine {
  /**
   * An identifier needs quoting unless each character is uppercase, or is '_', '$' or a digit
   * after the first position, and the whole is not a keyword: FOO_1 passes, while _FOO and Foo do
   * not.
   */
  public static boolean quotesNeededForId (String id)
                   {
    for (int x = 0; x < id.length(); ++x) {
      char c = id.charAt(x);
      if (((c == '_') || (c == '$') || ((c >= '0') && (c <= '9'))) && (x > 0))
        continue;
      if (java.lang.Character.isUpperCase(c))
        continue;
      return true;
    }
    if (KeywordTable.isKeyword(id))
      return true;
    return false;
  }

  /**
   * Savepoint opcode for connection.
   */
  public void setSavepoint (Savepoint s)
                   {
    context.setSavepoint (s);
  }

  public void rollback (Savepoint s)
                   {
    context.rollbackTo (s);
  }

  public void commit ()
                   {
    context.commit ();
  }

  public void autoRollback ()
                   {
    context.rollback ();
  }

  public void autoCommit ()
                   {
    context.commitPending ();
  }

  public boolean isAutoCommit ()
                   {
    return context.isAutoCommitMode ();
  }

  public void setAutoCommit (boolean mode)
                   {
    context.setAutoCommitMode (mode);
  }

  /**
   * Creates and validates a PatternMatch for the LIKE operator.
   */
  public static final PatternMatch createPatternMatch (int position, String pattern, char escape)
                   throws QueryError
                   {
    PatternMatch pm = new PatternMatch ();
    pm.setPattern (pattern);
    pm.setEscapeChar (escape);
    pm.setMultiChar ('%');
    pm.setSingleChar ('_');
    // A result above -1 is an offset within the pattern, which is added to position for the error
    // report.
    int err = pm.validate ();
    if (err > -1)
      QueryError.throwInvalidPattern (position + err);
    return pm;
  }

  /**
   * Rebuilds a stale statement's ast and copies parameter values by index from the old ast to the
   * new. If parse throws, the finally block restores the old ast and marks it stale again, so a
   * later call retries.
   */
  private final void reparse (State client)
                   {
    QueryNode val = client.ast;
    if (!client.stale)
      return;
    client.model.evictStale();
    Expr[] oldParams = val.getArgs();
    try {
      parse (client);
      val = null;
    } finally {
      if (val != null) {
        client.stale = true;
        client.ast = val;
      }
    }
    // Values are matched purely by index between the old and new argument arrays.
    Expr[] newParams = client.ast.getArgs();
    if (newParams != null) {
      for (int ixP = 0; ixP < newParams.length; ++ixP)
        newParams[ixP].getValueHolder().value.setVariant
          (oldParams[ixP].getValueHolder().value);
    }
  }

  /**
   * Uses flags computed from the compiled statement's source column definition when the index is
   * in range; otherwise it falls back to fixed flag values chosen by the column's type code.
   */
  public static final int getColumnFlags (State s, int colIndex, int colType)
                   {
    SelectExpr cDef = null;
    if ((s != null) && (s.ast != null))
      cDef = s.ast.getStatementInfo();
    ColumnSet short_desc;
    if (cDef != null) {
      short_desc = cDef.getSourceDef();
      if ((short_desc != null) && (colIndex >= 0) &&
          (colIndex < short_desc.columns.length))
        return short_desc.columns[colIndex].computeFlags (cDef.tableBacked);
    }
    // give up with type guess
    switch (colType) {
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 10:
      return 25;
    case 16:
      return 41;
    default:
      return 9;
    }
  }

  /**
   * Each parameter must hold a value before execution; when there are parameters, the statement is
   * then recompiled with a freshly reset compile context.
   */
  private void validateParams (QueryNode client)
                   {
    Expr[] params = client.getArgs();
    if ((params != null) && (params.length > 0)) {
      for (int ix = 0; ix < params.length; ++ix) {
        ValueExpr v = params[ix].getValueHolder();
        if (!v.isAssigned())
          QueryError.throwParameterValueNotSet (v.position);
      }
      compileContext.reset();
      client.compileWith (compileContext, -6);
    }
  }

  /**
   * Loops until a run ends without a timeout that has not yet waited. Each pass reparses if
   * needed, validates parameters and evaluates under the connection lock, then waits for the lock
   * through sqlHelp outside that lock and tries again.
   */
  private final void executeStatement (State client)
                   {
    boolean keepOpen = false;
    String sql = client.sql;
    QueryNode val = client.ast;
    CompileContext ec = compileContext;
    TxException rowLockError, tableLockError;

    ec.model = client.model;
    if (BConnection.isLogging(8)) {
      Expr[] lParams = val.getArgs();
      if (lParams != null) {
        for (int ixP  = 0; ixP < lParams.length; ++ixP)
          SqlLog.logSetParameter (client, ixP, lParams[ixP].getValueHolder().value);
      }
      SqlLog.logExecute (client);
    }
    for (;;) {
      synchronized (connection) {
        tableLockError = null;
        rowLockError = null;
        if (sql != null) {
          reparse (client);
          val = client.ast;
        }
        validateParams (val);
        try {
          context.state = client;
          val.evaluate (context);
          client.recordResult (context);
          keepOpen = true;
          if (BConnection.isLogging(16))
            SqlLog.logExecuteUpdate (client);
        } catch (TxException ex) {
          // Only timeouts without a message are retried. Any other TxException propagates, and a
          // deadlock first clears the State's locked tables and rolls back the connection.
          int code = ex.getErrorCode ();
          // a timeout with a message (LockManager's) has waited already
          if ((code == TxException.ROW_LOCK_TIMEOUT) && (ex.getMessage() == null))
            rowLockError = ex;
          else if ((code == TxException.LOCK_TIMEOUT) && (ex.getMessage() == null))
            tableLockError = ex;
          else {
            if (ex.getErrorCode() == TxException.DEADLOCK) {
              client.clearLockedTables();
              connection.rollback();
            }
            throw ex;
          }
        } finally {
          if (client != null)
            client.lockTables (false);
          context.closeCursors();
          if (!keepOpen)
            context.reset();
        }
      } // synch connection
      // The wait runs after the connection lock is released, and a deadlock during the wait is
      // handled the same way as during evaluation.
      if ((rowLockError != null) || (tableLockError != null)) {
        try {
          if (rowLockError != null)
            context.sqlHelp.lockRow (rowLockError);
          else if (tableLockError != null)
            context.sqlHelp.lock (tableLockError);
        } catch (TxException ex) {
          if (ex.getErrorCode() == TxException.DEADLOCK) {
            client.clearLockedTables();
            connection.rollback();
          }
          throw ex;
        }
      } else
        break;
    } // lock wait loop
  }

  /**
   * Executes the statement, serialized on the store's SQL monitor
   * when there is one.
   */
  public final void execute (State client)
                   {
    Object monitor = context.sqlHelp.getSqlMonitor();

    // A State that last ran under a different monitor has its result reset before it is rebound to
    // this one.
    if (client.owner != monitor) {
      client.resetResult();
      client.owner = monitor;
    }
    if (monitor != null) {
      synchronized (monitor) {
        executeStatement (client);
      } // synch on global lock
    } else
      executeStatement (client);
  }

  /**
   * Bindvar access. Public interfaces exist here to allow
   * extension of the jdbc support classes or implementations.
   */
  public final com.borland.dx.dataset.Variant getParameterValue (QueryNode q, int ix)
                   {
    // Returns null when there is no compile context; otherwise it returns the parameter's own
    // Variant, so changes made through it alter the bound value.
    if (compileContext == null)
      return null;
    else
      return getParamValue (q, ix);
  }

  /**
   * An out-of-range index or a statement without parameters yields null here, whereas the State
   * overloads raise a no-such-parameter error.
   */
  static final com.borland.dx.dataset.Variant getParamValue (QueryNode q, final int ix)
                   {
    Expr[] params = q.getArgs();

    if ((params != null) && (params.length > ix) && (ix >= 0)) {
      ValueExpr v = params[ix].getValueHolder();
      return v.value;
    }
    return null;
  }

  public static final com.borland.dx.dataset.Variant getParameterValue (State q, final int ix)
                   {
    Expr[] params = q.ast.getArgs();

    if ((params == null) || (params.length <= ix) || (ix < 0))
      QueryError.throwNoSuchParameter();
    ValueExpr v = params[ix].getValueHolder();
    return v.value;
  }

  /**
   * Each value is copied into a new Variant, so later changes to the statement's parameters leave
   * the copies alone; a statement without parameters gets an empty array.
   */
  public static final com.borland.dx.dataset.Variant[] copyParameterValues (State q)
                   {
    Expr[] params = q.ast.getArgs();
    com.borland.dx.dataset.Variant[] vals =
        new com.borland.dx.dataset.Variant[(params == null) ? 0 : params.length];
    for (int ix = 0; ix < vals.length; ++ix) {
      vals[ix] = new com.borland.dx.dataset.Variant();
      vals[ix].setVariant (params[ix].getValueHolder().value);
    }
    return vals;
  }

  public static final void registerOutputParameter (State client, int ix, int type, int subType)
                   {
    Expr[] params = client.ast.getArgs();

    if ((params == null) || (params.length <= ix) || (ix < 0))
      QueryError.throwNoSuchParameter();
    // Records the expected type and subtype on the parameter's value holder.
    params[ix].getValueHolder().setTypeInfo (type, subType);
  }

  public static final void setParameter (State client, int ix, com.borland.dx.dataset.Variant value)
                   {
    Expr[] params = client.ast.getArgs();

    if ((params == null) || (params.length <= ix) || (ix < 0))
      QueryError.throwNoSuchParameter();
    // A null value clears every parameter to an unassigned null, not only the one at ix, though ix
    // must still be valid.
    if (value == null) {
      for (int xI = 0; xI < params.length; ++xI)
        params[xI].getValueHolder().value.setUnassignedNull();
    } else {
      ValueExpr v = params[ix].getValueHolder();
      v.assignValue (value);
    }
  }

  /**
   * Wrapper for statement building scope.
   */
  final QueryNode buildStatement (State client)
                   {
    QueryNode val;

    // Parsing happens outside the locks. Only compilation holds the open monitor and then the
    // connection, in that order, and a deadlock rolls back the connection before it is rethrown.
    client.resetState();
    val = parser.parse (client.sql, null);
    compileContext.model = client.model;
    synchronized (openMonitor) {
      synchronized (connection) {
        compileContext.reset ();
        compileContext.model = client.model;
        compileContext.state = client;
        client.model.evictStale();
        try {
          val.compileWith (compileContext, -6);
        } catch (TxException ex) {
          if (ex.getErrorCode() == TxException.DEADLOCK)
            connection.rollback();
          throw ex;
        }
      } // synch connection
    } // synch cursor creation
    return val;
  }

  /**
   * Parses the statement's SQL into its ast.
   */
  public final void parse (State client)
                   {
    // Uses the same monitor handling as execute, so parsing and execution on one store serialize
    // on the same lock.
    Object monitor = context.sqlHelp.getSqlMonitor();

    if (client.owner != monitor) {
      client.resetResult();
      client.owner = monitor;
    }
    if (monitor != null) {
      synchronized (monitor) {
        client.ast = buildStatement (client);
      } // synch on global lock
    } else {
      client.ast = buildStatement (client);
    }
  }

  /**
   * The parser, compile context and evaluation context share one ExprBuilder, and the two contexts
   * are linked to each other.
   */
  public QueryEngine (DataStoreModel cat)
                   {
    connection = cat.con;
    openMonitor = connection.getStoreInternals().getOpenMonitor (null);
    exprFactory = new ExprBuilder();
    parser = new QueryParser (exprFactory);
    compileContext = new CompileContext (exprFactory);
    context = new EvalContext (this, cat, exprFactory, 16);
    context.evalContext = compileContext;
    compileContext.context = context;
  }

  /**
   * One evaluation context and one compile context are shared by every statement this engine runs,
   * and each is reset between uses.
   */
  private EvalContext context;
  private Cursor cursor;
  private int level;
  private int depth;
  private CompileContext compileContext;
  private Object openMonitor;
  private DataStoreConnection connection;
  private QueryParser parser;
  private ExprBuilder exprFactory;

}
