package com.borland.datastore;

import java.io.ByteArrayInputStream;

/**
 * A field that may hold a large value: one longer than the row keeps is
 * stored as a blob of its table, and the row keeps the blob's header (code,
 * length, position; see BlobHolder.writeStream).
 */
abstract class BlobKeyElement extends KeyElement {
  /**
   * @param size the most bytes the row keeps of a value
   */
  BlobKeyElement(int size) {
    // The most bytes the row keeps of a value are held in fieldIndex.
    fieldIndex = size;
  }

  /**
   * The blobs of the table whose rows the cursor keeps; for a cursor that is
   * no table's, the blob store SqlHelp.setBlobUser gave it (null: its values
   * stay in the row).
   */
  final BlobHolder blobs() {
    // A cursor that is no table's uses the blob store set on it. A table cursor finds its table's
    // blobs lazily.
    if (!(cursor instanceof StoreCursor)) {
      return cursor == null ? null : cursor.blobStore;
    }
    StoreCursor c = (StoreCursor) cursor;
    StreamProperties p = c.storage.properties;
    // Looked up once and kept in the stream's properties. This needs a data set whose store is a
    // DataStoreConnection with a storage manager; otherwise the result stays null.
    if (p.blobHolder == null && c.dataSet != null
        && c.dataSet.getStore() instanceof DataStoreConnection) {
      DataStoreConnection dsc = (DataStoreConnection) c.dataSet.getStore();
      if (dsc.storageManager != null) {
        p.blobHolder = dsc.storageManager.tableBlobs(dsc, c.dataSet.getStoreName());
      }
    }
    return p.blobHolder;
  }

  /** Whether the value at pos of bytes is a stored blob's header. */
  static boolean isBlob(byte[] bytes, int pos) {
    // Only the first byte is tested, so an inline value's code (16 for bytes) must never equal
    // STORED.
    return bytes[pos] == BlobHolder.STORED;
  }

  /**
   * Stores length bytes of value as a blob of blobs, its header at index of the
   * cursor's buffer; returns the header's length.
   */
  final int storeBlob(BlobHolder blobs, int index, byte[] value, int length) {
    blobs.writeStream(cursor.buffer, index, new ByteArrayInputStream(value, 0, length));
    return Packer.getBlobHeaderLength(cursor.buffer, index);
  }

  /** The bytes of the blob whose header is at pos of bytes. */
  final byte[] readBlob(byte[] bytes, int pos) {
    byte[] value = new byte[Packer.getBlobLength(bytes, pos)];
    BlobHolder blobs = blobs();
    long start = Packer.unpackBlobLong(bytes, pos);
    int done = 0;
    // read may return fewer bytes than asked for, so the loop reads until the value is full. A
    // null holder or a read of 0 ends early.
    while (blobs != null && done < value.length) {
      int n = blobs.read(start + done, value, done, value.length - done);
      if (n <= 0) {
        break;
      }
      done += n;
    }
    // A blob shorter than its header's length is an error, named by its position.
    if (done < value.length) {
      DataStoreException.throwReadBlockError(String.valueOf(start));
    }
    return value;
  }

  /** A stream over the blob whose header is at pos of bytes; null for a value in the row. */
  BlobStream openBlob(byte[] bytes, int pos, boolean create, int mode) {
    BlobHolder blobs = blobs();
    // A value kept in the row has no stream; callers read it from the row.
    if (blobs == null || !isBlob(bytes, pos)) {
      return null;
    }
    BlobStream s = blobs.createStream(null);
    s.open(blobs, Packer.unpackBlobLong(bytes, pos), -1, Packer.getBlobLength(bytes, pos));
    return s;
  }
}
