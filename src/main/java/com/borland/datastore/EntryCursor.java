package com.borland.datastore;

/**
 * Position of the current entry inside a page.
 */
class EntryCursor extends RowData
{
  int entryEnd; // end of the current entry
  boolean compressed; // leaves of this tree are prefix compressed
  int lengthOffset; // offset from the entry base of the patched field's length
}
