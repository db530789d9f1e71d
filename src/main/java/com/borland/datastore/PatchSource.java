package com.borland.datastore;

/**
 * Supplies the new contents of a row patched in place.
 */
interface PatchSource
{
  /** Puts the whole new row into the cursor's key buffer. */
  void apply();

  /** Loads the new values before the patch is prepared. */
  void load();
}
