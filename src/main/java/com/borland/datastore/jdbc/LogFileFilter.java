/*
 * Accepts a file name only if it starts with the fixed log prefix, is exactly ten characters
 * longer than the given prefix length, and those last ten characters are all decimal digits.
 */
package com.borland.datastore.jdbc;

import java.io.File;
import java.io.FilenameFilter;

class LogFileFilter implements FilenameFilter {

  private int filenamePrefixLength;

  public boolean accept(File dir, String name)
  {
    boolean isGood = false;
    if (name.startsWith("datastoreserver_log_") &&
        name.length() == filenamePrefixLength + 10)
    {
      isGood = true;
      // With prefixLength 20, "datastoreserver_log_0000000123" passes, but a letter among the last
      // ten characters rejects it.
      for (int i = filenamePrefixLength; i < filenamePrefixLength + 10; i++)
      {
        char c = name.charAt(i);
        if ((c < '0') || (c > '9'))
        {
          isGood = false;
          break;
        }
      }
    }
    return isGood;
  }

  LogFileFilter(int prefixLength) {
    filenamePrefixLength = prefixLength;
  }

}
