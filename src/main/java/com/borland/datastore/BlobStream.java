package com.borland.datastore;

import java.io.InputStream;

/**
 * Input stream over a blob of a store.
 */
public class BlobStream extends InputStream {
  private BlobStore blob;
  private BlobHolder holder;
  private long start;
  private int length;
  private int position;

  final void setBlob(BlobStore blob, int length) {
    this.blob = blob;
    this.length = length;
    position = 0;
  }

  /**
   * Reads the blob of holder stored at start, length bytes long.
   * @param segment the segment of the blob to start at; -1 for the whole blob
   */
  final void open(BlobHolder holder, long start, int segment, int length) {
    this.holder = holder;
    // holder is the blob store itself, and is also kept to tell it when this stream closes.
    this.blob = holder;
    this.start = start;
    this.length = length;
    position = 0;
  }

  /** Ends this stream: its blob store no longer holds its bytes. */
  final void detach() {
    holder = null;
    blob = null;
    position = length;
  }

  public int read() {
    byte[] b = new byte[1];
    // The byte is masked to 0..255, so a byte of 0xff is not taken for the end (-1).
    return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
  }

  // The end of the bytes: a blob's length, or all of a file stream, which may grow.
  private int limit() {
    // After detach, blob is null and position equals length, so every further read ends.
    return holder == null && blob != null ? blob.size : length;
  }

  public int read(byte[] b, int off, int len) {
    if (position >= limit() || blob == null) {
      return -1;
    }
    // Positions are relative to start. The request is clamped to the limit, so a blob never reads
    // into the next one.
    int n = blob.read(start + position, b, off, Math.min(len, limit() - position));
    if (n > 0) {
      position += n;
    }
    return n;
  }

  public void reset() {
    position = 0;
  }

  public int available() {
    return Math.max(limit() - position, 0);
  }

  public void close() throws java.io.IOException {
    if (holder != null) {
      // holder is cleared, so the store is told only once.
      holder.streamClosed(this);
      holder = null;
    }
  }
}
