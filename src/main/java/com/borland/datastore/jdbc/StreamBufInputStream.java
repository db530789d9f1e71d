package com.borland.datastore.jdbc;

import java.io.IOException;
import java.io.InputStream;

class StreamBufInputStream extends InputStream{
  private StreamBuf buffer;
  private Stream stream;
  private int position;
  private boolean firstRead;
  public void reset()throws IOException{
  }
  public int read(byte[] data, int startPos, int len) throws IOException {
    // Passes false on the first call only; every later call passes true.
    int bytes = stream.read(buffer, position, data, startPos, len, firstRead);
    firstRead = true;
    return bytes;
  }
  public int read() throws IOException {
    // Single-byte reads are not supported; use the array form.
    throw new IOException();
  }
  public StreamBufInputStream(Stream inputStream, StreamBuf buf, int bufPos){
    stream = inputStream;
    buffer = buf;
    position = bufPos;
  }
}
