package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A blob store holding the blobs of a table: each blob is written once,
 * after the ones before it, and read back through BlobStreams.
 */
class BlobHolder extends BlobStore {
  /** blob header code of a stored blob: its length, then its position */
  static final int STORED = 0x09;

  /** the cursor over the table whose blobs these are */
  Object tableCursor;
  /** how many blobs were written */
  int blobCount;
  private final Vector open = new Vector();

  final int getOpenCount() {
    return open.size();
  }

  /** Ends the streams that read these blobs. */
  final void closeStreams() {
    for (int i = open.size() - 1; i >= 0; i--) {
      ((BlobStream) open.elementAt(i)).detach();
    }
    open.removeAllElements();
  }

  /**
   * Stores the bytes of in as a new blob, and writes its header (code,
   * length, position) into header at off.
   */
  final void writeStream(byte[] header, int off, InputStream in) {
    prepare();
    refresh();
    int start = size;
    try {
      byte[] chunk = new byte[4096];
      int n;
      while ((n = in.read(chunk, 0, chunk.length)) > 0) {
        writeAt(size, chunk, 0, n);
      }
    }
    catch (IOException ex) {
      DataSetException.IOException(ex);
    }
    Packer.packBlobHeader(header, off, size - start);
    header[off] = STORED;
    Packer.packAsciiLong(header, off + 5, start, true);
    blobCount++;
  }

  /** s, or a new stream, to be opened on a blob of this holder. */
  final BlobStream createStream(BlobStream s) {
    if (s == null) {
      s = new BlobStream();
    }
    if (!open.contains(s)) {
      open.addElement(s);
    }
    return s;
  }

  final void streamClosed(BlobStream s) {
    open.removeElement(s);
  }

  /** Drops the blobs; all also ends the streams still reading them. */
  final void release(boolean all) {
    if (all) {
      closeStreams();
    }
    truncate();
    blobCount = 0;
  }
}
