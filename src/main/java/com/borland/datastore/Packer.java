package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Packer
{
  static final int unpackUnsignedShort(byte[] buffer, int offset) {
    // Reads the two bytes after offset, skipping the byte at offset itself.
    return ((buffer[offset + 1] & 0xff) << 8) | (buffer[offset + 2] & 0xff);
  }

  /**
   * Writes code byte 0x08 and then the length big-endian in 4 bytes; 300 gives 08 00 00 01 2C.
   */
  static final void packBlobHeader(byte[] buffer, int offset, int blobLength) {
    buffer[offset] = (byte) 0x08;
    buffer[offset + 1] = (byte) (blobLength >> 24);
    buffer[offset + 2] = (byte) (blobLength >> 16);
    buffer[offset + 3] = (byte) (blobLength >> 8);
    buffer[offset + 4] = (byte) (blobLength);
  }

  public static final int getBlobLength(byte[] buf,
                                              int offset) {
    // The top byte is left signed, since it lands in bits 24..31 anyway.
    return buf[offset + 1] << 24 | (buf[offset + 2] & 0xff) << 16 |
    (buf[offset + 3] & 0xff) << 8 | (buf[offset + 4] & 0xff);
  }

  static final void setNullState(Variant var, int nullState) {
    // Only both high bits set (0xc0) mean assigned null; any other state becomes unassigned null.
    if ( (nullState & 0xc0) == 0xc0) {
      var.setAssignedNull();
    }
    else {
      var.setUnassignedNull();
    }
  }

  static final int getNullState(Variant var) {
    if (var.isNull()) {
      if (var.isAssignedNull()) {
        return 0xc0;
      }
      else {
        return 0x80;
      }
    }
    else {
      return 0x00;
    }
  }

  // unpack a blob long at the start of an unpacked byte array
  static final long unpackBlobLong(byte[] buf, int offset) {
    return unpackAsciiLong(buf, offset + 5);
  }

  public static final int getBlobHeaderLength(byte[] buf, int offset) {
    // A 0x08 header has just 5 bytes; otherwise the ascii value's length is added after them.
    if (buf[offset] == (byte) 0x08) {
      return 5;
    }
    else {
      // 5 header bytes followed by an ascii packed value
      return 1 + 5 + (buf[offset + 5] & 0x1f);
    }
  }

  public static final BigDecimal unpackBigDecimal(byte[] buffer,
                                                  int offset) {
    byte code = buffer[offset++];
    // The code's length field counts the scale byte too, so one is taken off to get magnitude
    // bytes.
    int len = (code & 0x1f) - 1;
    byte scaleCode = buffer[offset++];
    // high bit of the scale byte marks a value padded to fixed length
    boolean padded = (scaleCode & 0x80) != 0;
    int scale = scaleCode & 0x7f;
    // Bit 0x40 clear is negative; a positive code with no magnitude bytes is zero.
    int signum = (code & 0x40) == 0 ? -1 : (len > 0 ? 1 : 0);

    byte[] mag;

    if (padded) {
      // skip the fill bytes
      int fill = signum < 0 ? -1 : 0;
      // Leading fill bytes (0xff for negatives, 0x00 otherwise) are dropped, keeping at least one
      // byte; a negative's 0xff is dropped only when the next byte still has its high bit set.
      while (len > 1 && buffer[offset] == fill && (signum >= 0 || buffer[offset + 1] < 0)) {
        offset++;
        len--;
      }
    }
    mag = new byte[len];
    System.arraycopy(buffer, offset, mag, 0, len);
    if (padded && signum < 0) {
      // Padded negatives are stored in two's complement, so they are negated back to a magnitude.
      negate(mag);
    }

    return new java.math.BigDecimal(new BigInteger(signum, mag), scale);
  }

  /**
   * Returns the bytes written, or -1 when the magnitude needs more than maxBindianBytes.
   */
  public static final int packBigDecimal(byte[] buffer, int offset,
                                         BigDecimal val,
                                         int maxBindianBytes,
                                         int forceSignByte,
                                         int forcedScale,
                                         boolean trailing) {
    // maxBindianBytes covers the whole encoded value, take off the header bytes
    maxBindianBytes--; // scale byte
    maxBindianBytes--; // implied sign/length byte

    int retVal = offset;
    if (forcedScale > 0) {
      // With forcedScale 2, 12.345 becomes 1234.5, and toBigInteger keeps 1234.
      val = val.movePointRight(forcedScale);
    }
    BigInteger bi = val.toBigInteger();
    int signum = val.signum();
    if (signum < 0) {
      bi = bi.abs();
    }
    byte[] bindian = bi.toByteArray();

    int len = bindian.length;
    int actualLenSkip = 0;

    // skip a leading zero sign byte
    if (len > 0 && bindian[0] == 0) {
      actualLenSkip = 1;
    }
    len -= actualLenSkip;

    int writeLen = len;
    // Fixed-length output pads to maxBindianBytes; zero is never padded.
    if (!trailing && signum != 0) {
      writeLen = maxBindianBytes;
      // mark the value as padded to fixed length
      forcedScale += 128;
      if (signum < 0) {
        negate(bindian);
      }
    }

    int signBits;
    signBits = signum >= 0 ? 0x40 : 0x00;

    // check over specified column size
    if ( (bindian.length - actualLenSkip) > maxBindianBytes) {
      return -1;
    }

    // encode byte types and length code
    buffer[offset++] = (byte) ( (0x20 + signBits) + 1 + writeLen);
    buffer[offset++] = (byte) forcedScale;

    // for fixed length decimals
    if (!trailing) {
      if (signum < 0) {
        for (int i = len; i < maxBindianBytes; i++) {
          buffer[offset++] = (byte) 0xff;
        }
      }
      else if (signum > 0) {
        for (int i = len; i < maxBindianBytes; i++) {
          buffer[offset++] = 0x00;
        }
      }
    }

    // copy the data bindian
    for (int i = actualLenSkip; i < bindian.length; i++) {
      buffer[offset++] = bindian[i];
    }

    return offset - retVal;
  }

  /**
   * utility function to negate the bindian integer byte array (for negative numbers)
   * @param data byte[]
   */
  private static final void negate(byte[] data) {
    // Two's complement negation in place: invert every byte and add 1 from the low end; 00 01
    // becomes FF FF.
    boolean carry = true;
    for (int i = data.length - 1; i >= 0; --i) {
      data[i] = (byte) ~data[i];
      if (carry) {
        data[i]++;
        // The carry moves left only while a byte wraps to 0.
        carry = (data[i] == 0);
      }
    }
  }

  public static final short unpackShort(byte[] buffer, int offset) {
    return (short) ( (buffer[offset] << 8) | (buffer[offset + 1] & 0xff));
  }

  public static final void packShort(byte[] buffer, int offset, int val) {
    buffer[offset] = (byte) (val >> 8);
    buffer[offset + 1] = (byte) val;
  }

  // format for packed ascii data: a code byte followed by the value bytes
  //
  //  7 6 5 4..0   meaning
  //  ------------------------
  //  1 1 x x      assigned null
  //  1 0 x x      unassigned null
  //  0 1 1 len    non-negative value
  //  0 0 1 len    negative value
  //
  // len is the number of value bytes that follow the code byte.
  // A zero value is the code byte 0x60 alone.

  static final int getAsciiLength(byte code) {
    return (code & 0x1f) + 1;
  }

  public static final long unpackAsciiLong(byte[] buf, int offset) {
    byte code = buf[offset];
    long num = 0;
    // this is the length of the data bytes
    int dataLen = code & 0x1f;

    for (int i = 0; i < dataLen; i++) {
      // Bytes are read big-endian; 0x62 0x01 0x2C gives 300.
      num = (num << 8) | (buf[++offset] & 0xff);
    }

    // adjust the value if it is a negative number
    if ( (code & 0x40) == 0 && num > 0) {
      num = -num;
    }
    return num;
  }

  // unpack a long whose code byte is repeated after the value; endOffset
  // points at that trailing code byte
  static final long unpackTrailingAsciiLong(byte[] buf, int endOffset) {
    // Goes back over the value bytes to the leading code byte; the trailing copy lets a reader
    // move backwards.
    return unpackAsciiLong(buf, endOffset - (buf[endOffset] & 0x1f) - 1);
  }

  static final int packAsciiLongTrailing(byte[] dcol, int dcolc, long value) {
    // repeat the code byte after the value
    int len = packAsciiLong(dcol, dcolc, value, true);
    dcol[dcolc + len] = dcol[dcolc];
    return len + 1;
  }

  public static final int packAsciiLong(byte[] dcol, int dcolc, final long value,
                                        final boolean strict) {
    int ix = dcolc;
    int len;
    long val = value;

    if (val < 0) {
      dcol[ix] = 0x20;
      if (strict) {
        // Without strict, negative values are stored in two's complement rather than as a
        // magnitude.
        val = -val;
      }
    }
    else {
      dcol[ix] = 0x60;
    }

    if (val != 0) {
      // strip inital zeroes
      if ( (len = (int) (val >> 32)) != 0) {
        int clen;
        if ( (clen = len >> 24) != 0) {
          dcol[++ix] = (byte) clen;
        }
        if ( (clen = len >> 16) != 0 || ix > dcolc) {
          dcol[++ix] = (byte) clen;
        }
        if ( (clen = (byte) (len >> 8)) != 0 || ix > dcolc) {
          dcol[++ix] = (byte) clen;
        }
        dcol[++ix] = (byte) len;
      }
      len = (int) (val & 0xffffffff);
      int clen;
      if ( (clen = len >> 24) != 0 || ix > dcolc) {
        dcol[++ix] = (byte) clen;
      }
      if ( (clen = len >> 16) != 0 || ix > dcolc) {
        dcol[++ix] = (byte) clen;
      }
      if ( (clen = len >> 8) != 0 || ix > dcolc) {
        dcol[++ix] = (byte) clen;
      }
      dcol[++ix] = (byte) len;
      // Value 300 writes 0x62 0x01 0x2C and returns 3; zero writes only 0x60 and returns 1.
      dcol[dcolc] |= (ix - dcolc);
    }

    return (ix - dcolc) + 1;
  }

  public static final int unpackAsciiInt(byte[] buf, int offset) {
    byte code = buf[offset];
    int num = 0;
    // this is the length of the data bytes
    int dataLen = code & 0x1f;

    for (int i = 0; i < dataLen; i++) {
      num = (num << 8) | (buf[++offset] & 0xff);
    }

    // adjust the value if it is a negative number
    if ( (code & 0x40) == 0 && num > 0) {
      num = -num;
    }
    return num;
  }

  public static final int packAsciiInt(byte[] dcol, int dcolc, final int value,
                                       final boolean strict) {
    int ix = dcolc;
    int len;
    int val = value;

    if (val < 0) {
      dcol[ix] = 0x20;
      if (strict) {
        val = -val;
      }
    }
    else {
      dcol[ix] = 0x60;
    }

    if (val != 0) {
      // Casting to byte keeps a high byte of 0 from being written.
      if ( (len = (byte) (val >> 24)) != 0) {
        dcol[++ix] = (byte) len;
      }
      if ( (len = (byte) (val >> 16)) != 0 || ix > dcolc) {
        dcol[++ix] = (byte) len;
      }
      if ( (len = (byte) (val >> 8)) != 0 || ix > dcolc) {
        dcol[++ix] = (byte) len;
      }
      dcol[++ix] = (byte) val;
      dcol[dcolc] |= (ix - dcolc);
    }

    return (ix - dcolc) + 1;
  }

  public static final short unpackAsciiShort(byte[] buf, int offset) {
    byte code = buf[offset];
    short num = 0;
    // this is the length of the data bytes
    int dataLen = code & 0x1f;

    for (int i = 0; i < dataLen; i++) {
      num = (short) ( (num << 8) | (buf[++offset] & 0xff));
    }

    // adjust the value if it is a negative number
    if ( (code & 0x40) == 0 && num > 0) {
      num = (short) -num;
    }
    return num;
  }

  public static final int packAsciiShort(byte[] buf, int off, final int value,
                                         final boolean strict) {
    int ix = off;
    int len;
    int val = value;

    if (val < 0) {
      buf[ix] = 0x20;
      if (strict) {
        val = -value;
      }
    }
    else {
      buf[ix] = 0x60;
    }

    if (val != 0) {
      if ( (len = (byte) (val >> 8)) != 0) {
        buf[++ix] = (byte) len;
      }
      buf[++ix] = (byte) val;
      buf[off] |= (byte) (ix - off);
    }
    return (ix - off) + 1;
  }

  public static final int packFloat(byte[] buf, int off, float fval,
                                    boolean fixedWidth) {
    int fbits = Float.floatToIntBits(fval);
    // The float sign bit picks the sign code; trailing zero bytes are dropped, so 1.0f
    // (0x3F800000) stores 2 bytes.
    if (fbits < 0) {
      buf[off] = 0x20;
    }
    else {
      buf[off] = 0x60;
    }

    int ix = off;
    while (fbits != 0) {
      buf[++ix] = (byte) (fbits >> 24);
      fbits <<= 8;
    }

    buf[off] |= (ix - off);
    if (fixedWidth) {
      return repackFixedWidth(buf, off, buf, off, 4);
    }
    return (ix - off) + 1;
  }

  public static final float unpackFloat(byte[] buf, int off) {
    byte code = buf[off];
    int dataLen = code & 0x1f;
    int def = 4;
    int fval = 0;
    int i = 0;
    for (; i < dataLen; i++) {
      fval = (fval << 8) | (buf[++off] & 0xff);
    }
    // Dropped trailing zero bytes are shifted back into place.
    for (; i < def; i++) {
      fval = (fval << 8);
    }
    // A negative code with a non-negative value means the bits were inverted by repackFixedWidth,
    // so they are inverted back.
    if ( (code & 0x40) == 0 && fval >= 0) {
      fval = ~fval;
    }
    return Float.intBitsToFloat(fval);
  }

  public static final int packDouble(byte[] buf, int off, double dval,
                                     boolean fixedWidth) {
    long dbits = Double.doubleToLongBits(dval);
    int dhi = (int) (dbits >> 32);
    int dlo = (int) (dbits);
    if (dhi < 0) {
      buf[off] = 0x20;
    }
    else {
      buf[off] = 0x60;
    }

    int ix = off;
    // A nonzero low word needs all four high bytes; otherwise only the high word is trimmed.
    if (dlo != 0) {
      buf[++ix] = (byte) (dhi >> 24);
      buf[++ix] = (byte) (dhi >> 16);
      buf[++ix] = (byte) (dhi >> 8);
      buf[++ix] = (byte) (dhi);
      while (dlo != 0) {
        buf[++ix] = (byte) (dlo >> 24);
        dlo <<= 8;
      }
    }
    else {
      while (dhi != 0) {
        buf[++ix] = (byte) (dhi >> 24);
        dhi <<= 8;
      }
    }

    buf[off] |= (ix - off);
    if (fixedWidth) {
      return repackFixedWidth(buf, off, buf, off, 8);
    }
    return (ix - off) + 1;
  }

  public static final double unpackDouble(byte[] buf, int off) {
    byte code = buf[off];
    int dataLen = code & 0x1f;
    int def = 8;
    long dval = 0;
    int i = 0;
    for (; i < dataLen; i++) {
      dval = (dval << 8) | (buf[++off] & 0xff);
    }
    for (; i < def; i++) {
      dval = (dval << 8);
    }
    if ( (code & 0x40) == 0 && dval >= 0) {
      dval = ~dval;
    }
    return Double.longBitsToDouble(dval);
  }

  // widens a packed value to dataMax value bytes; negative values are stored inverted
  static final int repackFixedWidth(byte[] src, int soff, byte[] dst,
                                    int doff, int dataMax) {
    // The result always has dataMax value bytes, so packed values compare byte by byte at a fixed
    // width.
    int dataLen = src[soff] & 0x1f;

    // null test
    if ( (src[soff] & 0x80) != 0) {
      dst[doff] = src[soff];
      return 1;
    }
    else {
      // Adds the number of padding bytes to the length field of the code byte.
      dst[doff] = (byte) (src[soff] + (dataMax - dataLen)); // bump the len
    }

    // null (already handled above)
    if ( (src[soff] & 0x80) == 0x80) {
      return 1;
    }
    else if ( (src[soff] & 0x40) != 0) {
      if ( (src[soff] & 0x40) != 0) { // still positive
        int i = 0;
        for (; i < dataLen; i++) {
          dst[++doff] = src[++soff];
        }
        for (; i < dataMax; i++) {
          dst[++doff] = 0;
        }
      }
    }
    else {
      int i = 0; // negative
      for (; i < dataLen; i++) {
        // Negative values are inverted and padded with 0xff, the inverse of the zero padding.
        dst[++doff] = (byte) ~src[++soff];
      }
      for (; i < dataMax; i++) {
        dst[++doff] = (byte) 0xff;
      }
    }
    return dataMax + 1;
  }

  static final void packLong(byte[] buf, int offset, long val) {
    int hi = (int) (val >> 32);
    buf[offset] = (byte) (hi >> 24);
    buf[offset + 1] = (byte) (hi >> 16);
    buf[offset + 2] = (byte) (hi >> 8);
    buf[offset + 3] = (byte) hi;
    int lo = (int) val;
    buf[offset + 4] = (byte) (lo >> 24);
    buf[offset + 5] = (byte) (lo >> 16);
    buf[offset + 6] = (byte) (lo >> 8);
    buf[offset + 7] = (byte) lo;
  }

  static final long unpackLong(byte[] buf, int offset) {
    int hi = (buf[offset] << 24) | ( (buf[offset + 1] & 0xff) << 16) |
        ( (buf[offset + 2] & 0xff) << 8) |
        (buf[offset + 3] & 0xff);
    int lo = (buf[offset + 4] << 24) | ( (buf[offset + 5] & 0xff) << 16) |
        ( (buf[offset + 6] & 0xff) << 8) |
        (buf[offset + 7] & 0xff);
    // The low word is masked so its sign does not fill the high 32 bits.
    return ( (long) hi << 32) | (lo & 0xffffffffL);
  }

  // plain big-endian int packing
  public static final void packInt(byte[] buf, int offset, int val) {
    buf[offset] = (byte) (val >> 24);
    buf[offset + 1] = (byte) (val >> 16);
    buf[offset + 2] = (byte) (val >> 8);
    buf[offset + 3] = (byte) val;
  }

  public static final int unpackInt(byte[] buf, int offset) {
    return (buf[offset] << 24) | ( (buf[offset + 1] & 0xff) << 16) |
        ( (buf[offset + 2] & 0xff) << 8) |
        (buf[offset + 3] & 0xff);
  }


  Packer() {
  }

}
