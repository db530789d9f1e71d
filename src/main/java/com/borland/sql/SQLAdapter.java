package com.borland.sql;

import java.sql.SQLException;

/**
 * Lets a caller switch a driver object into a special mode and back. The part says which mode;
 * adapt returns false for a part the object does not know.
 */
public interface SQLAdapter {
  boolean adapt(int part, Object parameter) throws SQLException;

  /**
   * Takes the same part that was given to adapt, to leave that mode.
   */
  void revert(int part) throws SQLException;
}
