package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.sql.Timestamp;

/**
 * A DATE or TIME field as epoch milliseconds, or a TIMESTAMP as epoch nanoseconds, packed like
 * LongElement so that the bytes sort in time order.
 */
class DateElement extends KeyElement {
  private final int dataType;

  DateElement(int dataType) {
    this.dataType = dataType;
  }

  int getValueSize() {
    return 9;
  }

  int storeValue(int index, Variant variant) {
    if (variant.isNull())
      return writeNull(cursor.buffer, index, variant);
    long value;
    // Type 15 takes the nanosecond timestamp path; other types store the long as given.
    if (dataType == 15) {
      Timestamp t = variant.getTimestamp();
      // Whole seconds times 10^9 plus the nanos, since getTime() already holds the milliseconds.
      // For example, 1500 ms with 500000000 nanos gives 1500000000. floorDiv keeps times before
      // 1970 right: -500 ms gives -500000000.
      value = Math.floorDiv(t.getTime(), 1000L) * 1000000000L + t.getNanos();
    }
    else
      value = variant.getAsLong();
    return Packer.packAsciiLong(cursor.buffer, index, value, false);
  }

  int decodeValue(byte[] bytes, int pos, Variant variant) {
    long value = Packer.unpackAsciiLong(bytes, pos);
    switch (dataType) {
      case 13:
        variant.setDate(value);
        break;
      case 14:
        variant.setTime(value);
        break;
      default:
        // This is the inverse of the store step: it splits nanoseconds into epoch milliseconds of
        // whole seconds plus the nanos.
        variant.setTimestamp(Math.floorDiv(value, 1000000000L) * 1000L,
                             (int) Math.floorMod(value, 1000000000L));
        break;
    }
    // Bytes consumed are the low five bits of the lead byte plus the lead byte itself.
    return (bytes[pos] & 0x1f) + 1;
  }
}
