/*
 * Reads length-prefixed blocks from a file in 16384-byte chunks, where each block is preceded by a
 * two-byte big-endian length. open loads the first chunk and length, and each advance steps past
 * the current block. When fewer than overlap bytes remain, advance swaps in a spare buffer. The
 * unread tail is copied ahead of the new chunk, so a block can span two reads.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Buffered sequential reader of length-prefixed blocks from a file
 */
class BufferedFileStream {
  private FileInputStream input;
  int position;
  private int bufferEnd;
  byte[] buffer;
  private byte[] spareBuffer;
  private int bufferBase;
  BufferedFileStream next;
  String path;
  private int bytesRead;
  private int overlap;
  int blockLength;

  final boolean advance() {
    position += (blockLength + 2);
    int gap = bufferEnd - position;
    // Refills only if the previous read filled a whole chunk, so a short read is taken as the end
    // of the file.
    if (gap < overlap && bytesRead == 16384) {
      // Copies the tail together with its length prefix so it ends at bufferBase. For example,
      // with overlap 100 (bufferBase 102) and gap 30, it fills bytes 70 to 101 and position
      // becomes 72.
      System.arraycopy(buffer, position - 2, spareBuffer,
                       bufferBase - gap - 2,
                       gap + 2);
      position = bufferBase - gap;
      byte[] b = buffer;
      buffer = spareBuffer;
      spareBuffer = b;
      try {
        bytesRead = input.read(buffer, bufferBase, 16384);
      } catch (IOException ex) {
        DataSetException.IOException(ex);
      }
      if (bytesRead > 0) {
        bufferEnd = bufferBase + bytesRead;
      } else {
        bufferEnd = bufferBase;
      }
    }
    if (bufferEnd <= position) {
      return false;
    }
    // read the block length
    blockLength = (buffer[position - 2] & 0xff) << 8;
    blockLength |= buffer[position - 1] & 0xff;
    return true;
  }

  final void deleteFile() {
    position = bufferEnd = -1;
    try {
      if (input != null) {
        input.close();
        input = null;
      }
      BlockStream.getAbsoluteFile(path).delete();
    } catch (IOException ex) {
      DataSetException.IOException(ex);
    }
  }

  final void open() {
    try {
      input = new FileInputStream(path);
      bytesRead = input.read(buffer, bufferBase, 16384);
      bufferEnd = bufferBase + bytesRead;
      // An empty file, where read returns -1, leaves no data; both bounds drop to zero, so advance
      // then returns false.
      if (bufferEnd <= bufferBase) {
        bufferBase = 0;
        bufferEnd = 0;
      }
      position = bufferBase + 2;
      // read the block length
      blockLength = (buffer[position - 2] & 0xff) << 8;
      blockLength |= buffer[position - 1] & 0xff;
    } catch (IOException ex3) {
      DataSetException.IOException(ex3);
    }
  }

  BufferedFileStream(String path, int overlap) {
    // Reserves overlap bytes plus two for a length prefix ahead of each chunk, so a carried-over
    // tail fits.
    bufferBase = overlap + 2;
    this.overlap = overlap;
    this.path = path;
    buffer = new byte[bufferBase + 16384];
    spareBuffer = new byte[bufferBase + 16384];
  }

}
