package com.borland.datastore;

import java.io.IOException;

/**
 * File stream implementation that performs its io through native (JNI) calls.
 */
public class NativeIOStream
  extends AbstractIOStream
{
  private int primaryHandle;
  private int secondaryHandle;
  private int currentHandle;
  //
  private native int open0(String name, int mode);
  private native int write0(int handle, byte[] buf, int offset, int amount);
  private native int read0(int handle, byte[] buf, int offset, int amount);
  private native int seek0(int handle, int offset, int whence);
  private native int sync0(int handle);
  private native int length0(int handle);
  private native int close0(int handle);

  public NativeIOStream()
  {
    super();
    // The native library must be loaded before any native method is called, so this runs in the
    // constructor.
    System.loadLibrary("jdsnativeio");
  }

  /**
   * Close file
   */
  public void close()
  {
    close0(primaryHandle);
    // A handle of 0 means no secondary was opened, so only the primary is closed.
    if (secondaryHandle != 0) {
      close0(secondaryHandle);
    }
  }
  /**
   * Return file size
   */
  long getLength()
  {
    return length0(currentHandle);
  }
  /**
   * Flush buffer
   */
  public void sync()
    throws IOException
  {
    // Only the primary handle is synced; afterSync still runs either way.
    if (currentHandle == primaryHandle) {
      sync0(currentHandle);
    }
    afterSync();
  }
  /**
   * Seek to position
   */
  public void seek(long pos)
    throws IOException
  {
    // Offsets are cast to int, so positions past 2^31-1 do not survive the cast and the result
    // check throws.
    int result = seek0(currentHandle, (int)pos, 0);
    if (result != pos) {
      throw new IOException("seek failed:  "+result+" != "+pos);
    }
  }
  /**
   * Reads amount bytes; throws if a different number of bytes was read.
   */
  int readBytes(byte[] buffer, int offset, int amount)
    throws IOException
  {
    int result = read0(currentHandle, buffer, offset, amount);
    if (result != amount) {
      throw new IOException("read failed:  "+result+" != "+amount);
    }
    return result;
  }
  /**
   * Write amount from buffer
   */
  public void write(byte[] buffer, int offset, int amount)
    throws IOException
  {
    beforeWrite();
    int result = write0(currentHandle, buffer, offset, amount);
    if (result != amount) {
      throw new IOException("write failed:  "+result+" != "+amount);
    }
  }
  /**
   * Select the primary or the secondary file handle, carrying over the
   * current position
   */
  void selectFile(boolean usePrimary)
  {
    if (usePrimary) {
      currentHandle = primaryHandle;
      // Seeking by 0 with whence 1 returns the other handle's position, which is applied to the
      // new handle.
      seek0(currentHandle, seek0(secondaryHandle, 0, 1), 0);
    }
    else {
      currentHandle = secondaryHandle;
      seek0(currentHandle, seek0(primaryHandle, 0, 1), 0);
    }
  }
  /**
   * Open file.
   */
  public void open(String name, String fileMode, boolean mirrored)
  {
    init(name, mirrored);
    primaryHandle = open0(name, 0);
    if (mirrored) {
      secondaryHandle = open0(name, 1);
      // A mirrored open starts on the secondary handle; selectHandle(true) moves to the primary.
      currentHandle = secondaryHandle;
    }
    else {
      currentHandle = primaryHandle;
    }
  }
}
