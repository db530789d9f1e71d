/*
 * Stores the header block of a store file and reads it back. Fixed fields sit at set byte offsets
 * and are packed with Packer. Length-prefixed UTF-8 strings follow from STRINGS in a set order:
 * the locale, then the two log directories only when the log flag byte at TX is set, and then the
 * cipher type. read must walk the strings in exactly the order write lays them down, because each
 * string's position depends on the ones before it.
 */
package com.borland.datastore;

import java.util.Locale;

/**
 * The header block (block 0) of a store file.
 */
class StoreHeader {
  /**
   * Kept at offset 12, where isHeader looks for it.
   */
  static final int MAGIC = 0x53544F52;
  /** state bits: the store is open; the last shutdown was clean */
  static final int OPEN = 1, CLEAN = 2;

  int version;
  /** block size in bytes */
  int blockSize;
  int blockFormat;
  int storeOptions;
  String locale;
  int dateTimeFormat;
  int state;
  long birthStamp;
  int nextConnectionId;
  int blockCount;
  /** the persisted log settings; null for a store without a log */
  TxSettings txSettings;
  int directoryRoot;
  /** the tree of the blobs of the directory's rows (BlobLocator.directory), 0 for none */
  int directoryBlobs;
  int usersRoot;
  /** the cipher of an encrypted store (BlockCipher), else null */
  String cipherType;

  /**
   * Byte offsets into the block. The log settings take one flag byte at TX, then seven ints and a
   * long at TX+1 to TX+36, ending before DIRECTORY_BLOBS.
   */
  private static final int VERSION = 16, BLOCK_SIZE = 20, BLOCK_FORMAT = 24, OPTIONS = 28,
      DATE_TIME = 32, STATE = 36, BIRTH = 40, NEXT_CON = 48, BLOCK_COUNT = 52,
      DIRECTORY = 56, USERS = 60, TX = 64, DIRECTORY_BLOBS = 104, STRINGS = 128;

  Locale getLocale() {
    if (locale == null || locale.length() == 0) {
      return Locale.getDefault();
    }
    // Stored tags may use '_' as in "en_US", which becomes the language tag "en-US". A null or
    // empty value falls back to the default locale.
    return Locale.forLanguageTag(locale.replace('_', '-'));
  }

  /** Whether b holds a header of this format. */
  static boolean isHeader(byte[] b) {
    // The block must reach past STRINGS so the string area exists before any field is trusted.
    return b.length > STRINGS && Packer.unpackInt(b, 12) == MAGIC;
  }

  static int readBlockSize(byte[] b) {
    return Packer.unpackInt(b, BLOCK_SIZE);
  }

  void read(byte[] b) {
    version = Packer.unpackInt(b, VERSION);
    blockSize = Packer.unpackInt(b, BLOCK_SIZE);
    blockFormat = Packer.unpackInt(b, BLOCK_FORMAT);
    storeOptions = Packer.unpackInt(b, OPTIONS);
    dateTimeFormat = Packer.unpackInt(b, DATE_TIME);
    state = Packer.unpackInt(b, STATE);
    birthStamp = Packer.unpackLong(b, BIRTH);
    nextConnectionId = Packer.unpackInt(b, NEXT_CON);
    blockCount = Packer.unpackInt(b, BLOCK_COUNT);
    directoryRoot = Packer.unpackInt(b, DIRECTORY);
    usersRoot = Packer.unpackInt(b, USERS);
    directoryBlobs = Packer.unpackInt(b, DIRECTORY_BLOBS);
    // The locale is always the first string, whether or not log settings follow.
    int pos = STRINGS;
    locale = readString(b, pos);
    pos = skipString(b, pos);
    // A zero flag byte means no log settings were written, so no log directory strings sit between
    // the locale and the cipher type.
    if (b[TX] != 0) {
      TxSettings s = new TxSettings();
      s.enabledState = Packer.unpackInt(b, TX + 1);
      s.commitMode = Packer.unpackInt(b, TX + 5);
      s.checkFrequency = Packer.unpackInt(b, TX + 9);
      s.recordStatus = Packer.unpackInt(b, TX + 13);
      s.maxLogSize = Packer.unpackInt(b, TX + 17);
      s.maxOpenLogs = Packer.unpackInt(b, TX + 21);
      s.logBlockSize = Packer.unpackInt(b, TX + 25);
      s.checkpointLsn = Packer.unpackLong(b, TX + 29);
      s.aLogDir = readString(b, pos);
      pos = skipString(b, pos);
      s.bLogDir = readString(b, pos);
      pos = skipString(b, pos);
      txSettings = s;
    }
    else {
      txSettings = null;
    }
    cipherType = readString(b, pos);
  }

  void write(byte[] b) {
    // Every byte but the first and last is cleared, so fields and strings from an earlier header
    // cannot survive. The two end bytes are set just below.
    java.util.Arrays.fill(b, 1, b.length - 1, (byte) 0);
    b[0] = 0x55;
    b[b.length - 1] = 0x55;
    b[9] = 1;
    Packer.packInt(b, 12, MAGIC);
    Packer.packInt(b, VERSION, version);
    Packer.packInt(b, BLOCK_SIZE, blockSize);
    Packer.packInt(b, BLOCK_FORMAT, blockFormat);
    Packer.packInt(b, OPTIONS, storeOptions);
    Packer.packInt(b, DATE_TIME, dateTimeFormat);
    Packer.packInt(b, STATE, state);
    Packer.packLong(b, BIRTH, birthStamp);
    Packer.packInt(b, NEXT_CON, nextConnectionId);
    Packer.packInt(b, BLOCK_COUNT, blockCount);
    Packer.packInt(b, DIRECTORY, directoryRoot);
    Packer.packInt(b, USERS, usersRoot);
    Packer.packInt(b, DIRECTORY_BLOBS, directoryBlobs);
    // writeString returns the position just after what it wrote, which chains each string onto the
    // next.
    int pos = writeString(b, STRINGS, locale);
    TxSettings s = txSettings;
    if (s != null) {
      b[TX] = 1;
      Packer.packInt(b, TX + 1, s.enabledState);
      Packer.packInt(b, TX + 5, s.commitMode);
      Packer.packInt(b, TX + 9, s.checkFrequency);
      Packer.packInt(b, TX + 13, s.recordStatus);
      Packer.packInt(b, TX + 17, s.maxLogSize);
      Packer.packInt(b, TX + 21, s.maxOpenLogs);
      Packer.packInt(b, TX + 25, s.logBlockSize);
      Packer.packLong(b, TX + 29, s.checkpointLsn);
      pos = writeString(b, pos, s.aLogDir);
      pos = writeString(b, pos, s.bLogDir);
    }
    writeString(b, pos, cipherType);
  }

  private static String readString(byte[] b, int pos) {
    // The prefix is the byte length plus one, so 0 can mean null. For "ab" the prefix is 3, and
    // bytes pos+2 and pos+3 hold the text.
    int len = Packer.unpackShort(b, pos) & 0xffff;
    if (len == 0) {
      return null;
    }
    try {
      return new String(b, pos + 2, len - 1, "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException ex) {
      return null;
    }
  }

  /** The position after the string at pos. */
  private static int skipString(byte[] b, int pos) {
    // A null string takes only its two prefix bytes. For "ab" the next string starts at pos+4.
    return pos + 2 + Math.max((Packer.unpackShort(b, pos) & 0xffff) - 1, 0);
  }

  /** Writes a string as its length + 1 (0 for null) and its UTF-8 bytes. */
  private static int writeString(byte[] b, int pos, String s) {
    byte[] bytes = null;
    if (s != null) {
      try {
        // If encoding fails, bytes stays null and the string is stored as null.
        bytes = s.getBytes("UTF-8");
      }
      catch (java.io.UnsupportedEncodingException ex) {
      }
    }
    // A string that would reach the block's last byte is stored as null instead. For example, with
    // a 512-byte block, pos 500 and 10 bytes: 513 >= 512.
    if (bytes == null || pos + 3 + bytes.length >= b.length) {
      Packer.packShort(b, pos, 0);
      return pos + 2;
    }
    Packer.packShort(b, pos, bytes.length + 1);
    System.arraycopy(bytes, 0, b, pos + 2, bytes.length);
    return pos + 2 + bytes.length;
  }
}
