package com.borland.datastore;

/**
 * The view through which key elements read a row: the row starts at base in bytes, and offset is
 * the field last sought.
 */
class DataBlock extends RowData
{
  int base; // start of the row in bytes

  /** Points at the row starting at `start` in `row`. */
  final void setRow(byte[] row, int start)
  {
    bytes = row;
    base = start;
    offset = start;
  }

  /** Moves offset to the field at pos, counted from the row start. */
  void seek(int pos, int mode)
  {
    // offset is absolute in bytes: base 100 and pos 8 give 108. mode doesn't change it.
    offset = base + pos;
  }

  /** Header byte of the field at pos, counted from the row start. */
  int getHeader(int pos)
  {
    // The mask reads the byte as 0..255, never negative.
    return bytes[base + pos] & 0xff;
  }
}
