package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A blob store holding the blobs of a table: each blob is written once,
 * after the ones before it, and read back through BlobStreams; a table's
 * blob goes when its row is deleted or changed (freeBlobs).
 */
class BlobHolder extends BlobStore {
  /** blob header code of a stored blob: its length, then its position */
  static final int STORED = 0x09;

  /** the cursor over the table whose blobs these are */
  Object tableCursor;
  /** how many blobs were written */
  int blobCount;
  /**
   * Streams handed out by createStream that are not closed yet; closeStreams detaches them.
   */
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
    long start = 0;
    int length = 0;
    try {
      if (chunks != null && blobRows()) {
        // the tree's writes wait for the page manager, so none comes between the chunks
        synchronized (chunks.storage.pageAllocator) {
          // nextBlob and append run under one lock, so no other blob takes the position between
          // them and the bytes are contiguous from start.
          start = nextBlob();
          length = append(in);
        }
      }
      else {
        // Without a tree the blob goes at the current end. Each chunk is written at size, so the
        // loop relies on writeAt moving size past the bytes written; length is then how far size
        // moved.
        refresh();
        start = size;
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk, 0, chunk.length)) > 0) {
          writeAt(size, chunk, 0, n);
        }
        length = size - (int) start;
      }
    }
    catch (IOException ex) {
      DataSetException.IOException(ex);
    }
    // STORED is written after packBlobHeader, so it, and not what packBlobHeader put at off, is
    // the code byte. The position follows from off + 5.
    Packer.packBlobHeader(header, off, length);
    header[off] = STORED;
    Packer.packAsciiLong(header, off + 5, start, true);
    blobCount++;
  }

  /**
   * Frees the blobs that the fields of the row was (elements' encodings from 0) hold and the row
   * now, its new form (null when it is deleted), does not.
   */
  final void freeBlobs(KeyElement[] elements, byte[] was, byte[] now) {
    // Only with blobRows does a blob belong to one row, and only then is it freed here.
    if (!blobRows()) {
      return;
    }
    for (int i = 0, pos = 0, at = 0; i < elements.length; ++i) {
      if (elements[i] instanceof BlobKeyElement && BlobKeyElement.isBlob(was, pos)) {
        long start = Packer.unpackBlobLong(was, pos);
        // A blob the new row keeps at the same position stays. One the row dropped, or replaced
        // with an inline value or another blob, is freed.
        if (now == null || !BlobKeyElement.isBlob(now, at)
            || Packer.unpackBlobLong(now, at) != start) {
          prepare();
          free(start, Packer.getBlobLength(was, pos));
        }
      }
      // pos and at advance separately, as the old and new encodings of a field may differ in
      // length.
      pos += elements[i].getEncodedLength(was, pos);
      if (now != null) {
        at += elements[i].getEncodedLength(now, at);
      }
    }
  }

  /** s, or a new stream, to be opened on a blob of this holder. */
  final BlobStream createStream(BlobStream s) {
    if (s == null) {
      s = new BlobStream();
    }
    // A stream passed in again is not listed twice.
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
