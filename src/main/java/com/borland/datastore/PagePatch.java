package com.borland.datastore;

/**
 * A change of one row stored in a leaf, applied in place when the page has room.
 */
class PagePatch
{
  Object replacement; // ready-made new row bytes
  boolean prepared;
  boolean applied;
  boolean deferred; // the source writes the new row, and the entry is removed and re-inserted
  boolean lengthChanged; // the patched field's long-form length changes
  PatchSource source;
  byte[] buffer; // the complete new row
  int start; // changed range of the old row, relative to the key offset
  int end;
  int length; // length of the new row
  int trailerOffset; // offset of the old row's column offset trailer, 0 if none
  short newLength; // new value of the patched field's length
}
