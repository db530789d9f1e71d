/*
 * An AbstractIOStream over RandomAccessFile that can keep two handles on one file: a primary
 * handle opened with the given mode and, with safeSync, a sync handle opened with that mode plus
 * "d", so content writes on it are synchronous. Reads, writes, seeks and length use whichever
 * handle is active, and selectFile switches it while carrying over the file pointer. sync forces
 * the primary handle to disk only when it is active, retrying on failure, and afterSync runs in
 * both cases.
 */
package com.borland.datastore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;

/**
 * File stream backed by java.io.RandomAccessFile.
 *
 * When opened with safeSync, a second handle opened with the "d" mode suffix
 * is used as the active file.
 */
public class JavaIOStream extends AbstractIOStream {
  /**
   * Builds a report on a failed fd.sync, with c as the attempt index. Below 10 it is printed so
   * sync can retry; at 10 a space test is added and the report is thrown as an IOException.
   */
  private final void reportSyncFailure(FileDescriptor fd, SyncFailedException sfx, int c) throws IOException {
    StringBuffer sb = new StringBuffer();
    sb.append(c+" sync failure for:  "+fileName);
    sb.append("\nFileDescriptor.sync():  "+sfx.getMessage());
    final boolean fileExists = new File(fileName).exists();
    sb.append("\nFile.exists():  " + fileExists);
    try {
      sb.append("\nFileDescriptor.valid():  " + fd.valid());
    } catch(Exception vx) {
      sb.append("\nFileDescriptor.valid() failed:  " + vx.getMessage());
    }
    try {
      // Try to read the first byte of the active file
      long pos = activeFile.getFilePointer();
      activeFile.seek(0l);
      sb.append("\nRead first byte:  " + activeFile.read());
      activeFile.seek(pos);
    } catch(Exception isx) {
      sb.append("\nRead first byte failed:  " + isx.getMessage());
    }
    if(c == 10) {
      // Try writing a test file next to the database file
      String wtFile = new File(fileName).getParent()+File.separator+"TestSyncFailureLog";
      try {
        // Deletes any old test file, opens the database file for append and closes it unwritten,
        // then writes 1000 blocks of 4096 bytes (4,096,000 bytes) to the test file and records its
        // size before deleting it.
        new File(wtFile).delete();
        new FileOutputStream(fileName, true).close();
        RandomAccessFile tf = new RandomAccessFile(wtFile, "rw");
        int tries = 1000;
        byte[] b = new byte[4096];
        for(int t = 0; t < tries; t++) {
          tf.seek(t*b.length);
          tf.write(b);
        }
        tf.close();
        sb.append("\nwrote "+wtFile+" to size of "+new File(wtFile).length());
        new File(wtFile).delete();
      } catch(Exception afx) {
        sb.append("\nSpace allocation test on "+wtFile+" failed:  "+afx.getMessage());
      }
      sb.append('\n');
      throw new IOException(sb.toString());
    } else {
      System.out.println(sb.toString());
      System.out.flush();
    }
  }

  private RandomAccessFile primaryFile, syncFile, activeFile;

  /**
   * activeFile is always one of these two handles, so it needs no separate close.
   */
  public void close() throws IOException {
    if(primaryFile != null)
      primaryFile.close();
    if(syncFile != null)
      syncFile.close();
  }


  // AbstractIOStream support

  long getLength() throws IOException {
    return(activeFile.length());
  }

  public void sync() throws IOException {
    if (activeFile == primaryFile) {
      FileDescriptor fd;

      fd = activeFile.getFD();
      int c = 0;
      // c runs from 0 to 10: failures at 0 through 9 are printed and retried, and a failure at 10
      // throws, so at most 11 attempts are made before success or an exception.
      do {
        try {
          fd.sync();
          break;
        } catch(SyncFailedException sfx) {
          reportSyncFailure(fd, sfx, c);
        }
      } while(c++ < 10);
    }
    afterSync();
  }

  public void seek(long offset) throws IOException {
    activeFile.seek(offset);
  }

  int readBytes(byte[] dst, int offset, int length) throws IOException {
    return activeFile.read(dst, offset, length);
  }

  public void write(byte[] buffer, int offset, int numBytes)
      throws IOException {
    beforeWrite();
    activeFile.write(buffer, offset, numBytes);
  }

  /**
   * true selects the primary handle and false the sync handle, seeked to the other's pointer; both
   * handles are read, so this needs an open made with safeSync.
   */
  void selectFile(boolean which) throws IOException {
    if (which) {
      activeFile = primaryFile;
      activeFile.seek(syncFile.getFilePointer());
    }
    else {
      activeFile = syncFile;
      activeFile.seek(primaryFile.getFilePointer());
    }
  }

  public void open(String filename, String mode, boolean safeSync) throws IOException {
    init(filename, safeSync);
    primaryFile = new RandomAccessFile(filename, mode);
    if (safeSync) {
      syncFile = new RandomAccessFile(filename, mode + "d");
      activeFile = syncFile;
    }
    else {
      activeFile = primaryFile;
    }
  }
}
