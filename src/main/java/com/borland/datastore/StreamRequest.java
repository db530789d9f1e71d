package com.borland.datastore;

/**
 * A connection's request on a stream: the lock mask granted so far and how often it was taken.
 */
class StreamRequest extends TxDescriptor {
  boolean create;
  boolean temporary;
  boolean locked;
  int lockCount;
  int options;
  /** The granted lock mask. */
  int flags;
  /** The stream type: 1 table, 8 file. */
  int access;
  int connectionId;
  int lockId;
  int tableId;
  /** The store-wide stream set of an access record, else null. */
  Object streams;

  StreamRequest(String label, int streamType) {
    this.label = label;
    this.access = streamType;
  }

  /**
   * The store-wide access record of a connection.
   */
  StreamRequest(StreamSet streams) {
    this.streams = streams;
    // The access record gets an empty label and no stream type, so access stays 0.
    this.label = "";
  }

  /**
   * The copy is a clone of this request; it is null when cloning is refused.
   */
  TxDescriptor copy() {
    return (TxDescriptor) clone();
  }

  protected Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }
}
