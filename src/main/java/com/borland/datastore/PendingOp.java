package com.borland.datastore;

/**
 * A row update being rolled back: LOG_UPDATE opens it and the images that precede it in the log
 * fill it in.
 */
class PendingOp {
  int tableId;
  int rowId;
  int initialFlags;
  int flags;
  int dataLength;
  long rowKey;
  byte[] afterImage;
  byte[] beforeImage;
  short shortValue;
}
