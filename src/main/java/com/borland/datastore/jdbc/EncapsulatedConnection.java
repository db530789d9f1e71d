package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.State;

import java.sql.SQLException;

/**
 * An LConnection that wraps an existing DataStoreConnection.
 * For internal JDataStore use only!
 * @hidden
 */
public class EncapsulatedConnection extends LConnection {
  private State  callingState;

	void registerStatement(LStatement s) {
		// Statements made on this connection inherit the calling query state set by
		// setCallingStatement.
		s.callingState = callingState;
	}

  public void setCallingStatement(State s) {
		callingState = s;
	}

	/**
	 * The wrapped DataStoreConnection belongs to the caller, so closing this wrapper leaves it
	 * open.
	 */
	public void close() throws SQLException {
		// No-op
	}

	public static Cursor getCursorFromResultSet(Object rs) {
		Cursor	c = null;

		// Only CursorResultSet values yield a cursor; anything else, or null, gives null.
		if ( (null != rs) && (rs instanceof CursorResultSet)) {
			CursorResultSet crs = (CursorResultSet) rs;
			c = crs.stealCursor();
			try {
				LStatement stmt = (LStatement) crs.getStatement();
				if (null != stmt) {
					// The cursor was taken from the result set, so the statement's reference is
					// cleared before close to leave the cursor open for the caller.
					stmt.resultCursor = null;
					stmt.close();
				}
			} catch (SQLException e) {
				// Ignore.  Only done for cleanup
			}
		}
		return (c);
	}

  /**
   * Creates a new LConnection from the supplied parent connection.
   */
  public EncapsulatedConnection(DataStoreConnection c, QueryEngine engine, DataStoreModel model) {
		super(c, engine, model);
	}
}
