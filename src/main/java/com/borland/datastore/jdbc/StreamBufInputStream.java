/*
 * Adapts a Stream that copies bytes out of a StreamBuf from a fixed position into an InputStream
 * for bulk reads only; single-byte read throws IOException and reset does nothing.
 */
package com.borland.datastore.jdbc;

import java.io.IOException;
import java.io.InputStream;

class StreamBufInputStream extends InputStream{
  private StreamBuf buffer;
  private Stream stream;
  private int position;
  private boolean firstRead;
  private boolean eof;
  public void reset()throws IOException{
  }
  public int read(byte[] data, int startPos, int len) throws IOException {
    if (eof)
      return -1;
    // firstRead is false only on the first call.
    int bytes = stream.read(buffer, position, data, startPos, len, firstRead);
    firstRead = true;
    // Fewer bytes than asked for means the empty packet that ends the stream was read.
    if (bytes < len)
      eof = true;
    // A short final read still returns its bytes; -1 comes from a call that got nothing, or from
    // any later call through eof.
    return bytes == 0 && len > 0 ? -1 : bytes;
  }
  public int read() throws IOException {
    throw new IOException();
  }
  public StreamBufInputStream(Stream inputStream, StreamBuf buf, int bufPos){
    stream = inputStream;
    buffer = buf;
    position = bufPos;
  }
}
