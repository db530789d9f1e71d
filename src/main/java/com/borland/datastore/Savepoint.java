/*
 * Holds one savepoint's name, owning connection id, sequence number and log sequence number behind
 * final getters; release() only zeroes the connection id and leaves the other fields as they are.
 */
package com.borland.datastore;

public class Savepoint {
 
  public final long getLsn() {
    return _lsn;
  }

  public final int getSequence() {
    return _sequence;
  }

  public final int getConId() {
    return _conId;
  }

  public final String getSavepointName() {
    return (_name);
  }

  public void release() {
    _conId = 0;
  }

  protected Savepoint(String name) {
    this._name = name;
  }

  protected Savepoint() {
  }


  protected String _name; // null for unnamed savepoints
  protected int _conId; // reset to 0 by release()
  protected int _sequence;
  protected long _lsn;
  protected DataStoreConnection _con;

}
