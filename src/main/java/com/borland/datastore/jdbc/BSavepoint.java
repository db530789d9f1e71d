/*
 * Adapts the datastore's Savepoint to the JDBC Savepoint interface. Package methods create a named
 * savepoint, which one form registers with a QueryEngine, or rebuild one from its name, connection
 * id, sequence and lsn.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Savepoint;
import com.borland.datastore.query.QueryEngine;

import java.sql.SQLException;

public final class BSavepoint extends Savepoint implements java.sql.Savepoint
{
  /**
   * The id is the object's hashCode, not the stored sequence.
   */
  public int getSavepointId() throws SQLException
  {
    return hashCode();
  }

  // package level methods
  static java.sql.Savepoint create(QueryEngine qeBase, String name) {
    BSavepoint sp = new BSavepoint(name);
    qeBase.setSavepoint(sp);

    return sp;
  }

  static java.sql.Savepoint create(String name, int conId, int sequence, long lsn)
  {
    return new BSavepoint(name, conId, sequence, lsn);
  }

  static Savepoint create(String name)
  {
    return new BSavepoint(name);
  }

  static Savepoint restore(String name, int conId, int sequence, long lsn)
  {
    return new BSavepoint(name, conId, sequence, lsn);
  }

  /**
   * rollback and releaseSavepoint both cast the JDBC savepoint to this package's types, so a
   * savepoint from another driver raises ClassCastException.
   */
  static void rollback(QueryEngine qeBase, java.sql.Savepoint svpt)
  {
    qeBase.rollback((Savepoint) svpt);
  }

  static void releaseSavepoint(java.sql.Savepoint svpt)
  {
    ((BSavepoint) svpt).release();
  }

  /**
   * Assigns the inherited fields directly to rebuild a savepoint with a known identity.
   */
  BSavepoint(String name, int conId, int sequence, long lsn)
  {
    _name = name;
    _conId = conId;
    _sequence = sequence;
    _lsn = lsn;
  }

  BSavepoint(String name)
  {
    super(name);
  }
}
