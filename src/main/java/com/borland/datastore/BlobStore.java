package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

/**
 * Storage of a large value (blob) or file stream of a store. Its bytes are
 * a tree of the store whose rows are chunks of them in order, each a full
 * chunk but the last (for a table's blobs: of each blob, see blobRows);
 * before it is bound to a tree (a store of temporary blobs) they are kept
 * in memory.
 */
class BlobStore {
  int size;
  private FileStream streams;
  /** the chunks of the bytes; null while they are kept in memory */
  StreamManager chunks;
  private int chunk;
  private byte[] bytes = new byte[0];
  private final Variant[] row = {new Variant()};

  /**
   * Keeps the bytes in the tree root of locator (a new tree when root is 0),
   * changed in the transactions of c, and returns the root.
   */
  final int bind(String name, BlobLocator locator, int root, DataStoreConnection c) {
    // chunk is the byte length of every full chunk row, half the longest row of the block format.
    // All position arithmetic divides by it, so a tree must be bound with the same block format
    // each time.
    chunk = DataStore.maxRowLength(locator.store.blockFormat(), false) / 2;
    StreamProperties p = new StreamProperties();
    p.pageManager = locator.locator;
    // A root of 0 asks for a new tree; the root in use is read back from p.id and returned.
    p.id = root;
    Column data = new Column("Data", null, Variant.BINARY);
    data.setMaxInline(chunk);
    chunks = new StreamManager(name, p, new Column[] {data}, c == null ? null : c.accessState);
    chunks.connection = c;
    // From here on the in-memory bytes are never read; size comes from the rows of the tree.
    size = storedSize();
    return p.id;
  }

  private int storedSize() {
    DirectIndex order = chunks.openIndex(null);
    int count = order.getRowCount();
    if (count == 0) {
      return 0;
    }
    chunks.getRow(order.internalRowAt(count - 1), row);
    // Every row but the last is full. For example, chunk 1000 and 3 rows, the last holding 200
    // bytes: 2 * 1000 + 200 = 2200.
    return (count - 1) * chunk + row[0].getArrayLength();
  }

  final void addStream(FileStream s) {
    s.nextStream = streams;
    streams = s;
  }

  boolean checkPosition(FileStream s, int position) {
    // A position equal to size is allowed, so a stream can write on at the end.
    return position >= 0 && position <= size;
  }

  void release(DataStoreConnection c, FileStream s) {
    FileStream prev = null;
    for (FileStream f = streams; f != null; prev = f, f = f.nextStream) {
      if (f == s) {
        if (prev == null) {
          streams = f.nextStream;
        }
        else {
          prev.nextStream = f.nextStream;
        }
        break;
      }
    }
  }

  /** Writes length bytes of buffer at the position of s, which moves past them. */
  void write(FileStream s, byte[] buffer, int offset, int length) {
    writeAt(s.position, buffer, offset, length);
    s.position += length;
  }

  /**
   * Whether the bytes are separate blobs, each kept in chunk rows that follow one another and
   * found by the position append gives it; false: one run of bytes, chunk by chunk in row order.
   */
  boolean blobRows() {
    return false;
  }

  /** Copies up to len bytes from pos into b at off; -1 past the end. */
  int read(long pos, byte[] b, int off, int len) {
    if (blobRows()) {
      // another connection may have made the tree since this store was bound
      prepare();
      return readRows(pos, b, off, len);
    }
    // The read may pass the size known here, so the size is taken again from the tree before the
    // end is judged.
    if (pos + len > size) {
      refresh();
    }
    if (pos >= size) {
      return -1;
    }
    // The request is clamped to the bytes there are, so the loops below never pass the end.
    len = (int) Math.min(len, size - pos);
    if (chunks == null) {
      System.arraycopy(bytes, (int) pos, b, off, len);
      return len;
    }
    DirectIndex order = chunks.openIndex(null);
    int done = 0;
    while (done < len) {
      // For example, chunk 1000 and position 2500: row index 2, byte 500 within it.
      int i = (int) ((pos + done) / chunk);
      int in = (int) ((pos + done) % chunk);
      chunks.getRow(order.internalRowAt(i), row);
      int n = Math.min(len - done, row[0].getArrayLength() - in);
      System.arraycopy(row[0].getByteArray(), in, b, off + done, n);
      done += n;
    }
    return len;
  }

  // Reads from the chunk whose internal row is pos / chunk, on through the rows after it.
  private int readRows(long pos, byte[] b, int off, int len) {
    int done = 0;
    // The internal row of a chunk is its position divided by chunk (see nextBlob). The loop ends
    // when that row is missing.
    while (done < len && chunks.getRow((pos + done) / chunk, row)) {
      int in = (int) ((pos + done) % chunk);
      int n = Math.min(len - done, row[0].getArrayLength() - in);
      // The position is past the bytes of this row, the short last chunk of a blob.
      if (n <= 0) {
        break;
      }
      System.arraycopy(row[0].getByteArray(), in, b, off + done, n);
      done += n;
    }
    // Nothing read gives -1, not 0, so callers see the end.
    return done > 0 ? done : -1;
  }

  /**
   * Writes the bytes of in as new chunk rows one after another, and returns their length. With no
   * other write between, the first takes the internal row of nextBlob, the others the rows after.
   */
  final int append(InputStream in) throws IOException {
    int length = 0;
    byte[] b = new byte[chunk];
    // Reading goes on while the last chunk came back full. For example, chunk 1000 and 2500 bytes
    // give rows of 1000, 1000 and 500. Exactly 2000 bytes give two rows; the third read finds
    // nothing and inserts no row. Empty input writes no row and returns 0.
    for (int n = chunk; n == chunk; ) {
      n = 0;
      // Fills the chunk unless the stream ends; a read giving 0 or -1 stops it.
      for (int r; n < chunk && (r = in.read(b, n, chunk - n)) > 0; ) {
        n += r;
      }
      if (n > 0) {
        row[0].setByteArray(Variant.BINARY, b, n);
        chunks.insertRow(row);
        length += n;
      }
    }
    return length;
  }

  /** The position the next blob append writes takes. */
  final long nextBlob() {
    // The next internal row times chunk, so that readRows and free map the position back to the
    // same rows.
    return chunks.storage.nextRow() * chunk;
  }

  /**
   * Deletes the chunk rows of the blob of length bytes at start (see append), in the transaction
   * of the connection, so a rollback gives them back and their room is used again otherwise.
   */
  final void free(long start, int length) {
    // For example, chunk 1000, start 3000 and length 2500: rows 3, 4 and 5 are deleted. A length
    // of 0 deletes none.
    for (long r = start / chunk; r * chunk < start + length; ++r) {
      chunks.deleteRow(r);
    }
  }

  /** Writes len bytes of b at pos, at most size; the bytes grow when they pass the end. */
  final void writeAt(long pos, byte[] b, int off, int len) {
    if (chunks == null) {
      if (pos + len > bytes.length) {
        // The capacity doubles, or grows to the end of this write if that is more; the product is
        // taken as a long so doubling does not overflow.
        byte[] grown = new byte[(int) Math.max(bytes.length * 2L, pos + len)];
        // Only the first size bytes hold data, so only they are copied.
        System.arraycopy(bytes, 0, grown, 0, size);
        bytes = grown;
      }
      System.arraycopy(b, off, bytes, (int) pos, len);
    }
    else {
      DirectIndex order = chunks.openIndex(null);
      int count = order.getRowCount();
      int done = 0;
      while (done < len) {
        int i = (int) ((pos + done) / chunk);
        int in = (int) ((pos + done) % chunk);
        // A write never passes the end of its chunk; the rest goes on in the next row.
        int n = Math.min(len - done, chunk - in);
        byte[] value;
        long internalRow = -1;
        if (i < count) {
          internalRow = order.internalRowAt(i);
          chunks.getRow(internalRow, row);
          // A row keeps its old length when the write ends inside it, so writing in the middle
          // never shortens a chunk.
          value = new byte[Math.max(row[0].getArrayLength(), in + n)];
          System.arraycopy(row[0].getByteArray(), 0, value, 0, row[0].getArrayLength());
        }
        else {
          value = new byte[in + n];
        }
        System.arraycopy(b, off + done, value, in, n);
        row[0].setByteArray(Variant.BINARY, value, value.length);
        if (internalRow < 0) {
          chunks.insertRow(row);
          ++count;
        }
        else {
          chunks.updateRow(internalRow, row);
        }
        done += n;
      }
    }
    // Size only grows here; setLength and truncate are the ways to shorten.
    size = (int) Math.max(size, pos + len);
  }

  /** Cuts the bytes to length, when they are longer. */
  final void setLength(int length) {
    if (length >= size) {
      return;
    }
    if (chunks != null) {
      DirectIndex order = chunks.openIndex(null);
      // keep is the number of rows still needed, rounded up. For example, chunk 1000 and length
      // 1500: keep 2, and the last one is cut to 500 bytes.
      int keep = (length + chunk - 1) / chunk;
      // The internal rows to drop are all collected before any delete, so the index is read as it
      // was before the cut.
      long[] cut = new long[order.getRowCount() - keep];
      for (int i = 0; i < cut.length; ++i) {
        cut[i] = order.internalRowAt(keep + i);
      }
      long internalRow = keep > 0 ? order.internalRowAt(keep - 1) : -1;
      for (int i = 0; i < cut.length; ++i) {
        chunks.deleteRow(cut[i]);
      }
      // A length that is a multiple of chunk leaves the last kept row full. This also covers
      // length 0, where keep is 0 and there is no row to cut.
      if (length % chunk != 0) {
        chunks.getRow(internalRow, row);
        byte[] value = new byte[length % chunk];
        System.arraycopy(row[0].getByteArray(), 0, value, 0, value.length);
        row[0].setByteArray(Variant.BINARY, value, value.length);
        chunks.updateRow(internalRow, row);
      }
    }
    size = length;
  }

  /** Drops the bytes. */
  final void truncate() {
    if (chunks != null) {
      chunks.deleteAllRows();
    }
    bytes = new byte[0];
    size = 0;
  }

  /** Forgets what was written since the last commit (called after a rollback). */
  void reset() {
    // All streams are dropped from the list, and the size is read again from the tree.
    streams = null;
    refresh();
  }

  /** Makes ready the tree the bytes are written to. */
  void prepare() {
  }

  /** Takes the size the tree has now, which a rollback or another connection may have changed. */
  final void refresh() {
    if (chunks != null) {
      chunks.storage.changed();
      size = storedSize();
    }
  }
}
