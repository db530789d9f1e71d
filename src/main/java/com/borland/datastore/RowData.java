package com.borland.datastore;

/**
 * A row's bytes and where it, or its current field, starts in them: in a page, a row buffer or a
 * key buffer.
 */
class RowData
{
  byte[] bytes; // the array holding the row
  int offset; // start of the row or field in bytes
  int flags; // position state kept by the owner
  int streamId; // stream the rows belong to

  /**
   * Points at the bytes the locator holds (a RowData positioned on a value).
   */
  void load(Object locator, int mode)
  {
    // Any other locator leaves bytes and offset unchanged; mode is not used. The source's array is
    // shared, not copied.
    if (locator instanceof RowData)
    {
      RowData source = (RowData)locator;
      bytes = source.bytes;
      offset = source.offset;
    }
  }
}
