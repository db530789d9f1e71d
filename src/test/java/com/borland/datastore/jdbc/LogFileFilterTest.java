package com.borland.datastore.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LogFileFilterTest {
  /** The server continues its status log in the file with the highest index, so those files must be found. */
  @Test
  void acceptsOnlyStatusLogsWithATenDigitIndex() {
    LogFileFilter filter = new LogFileFilter("datastoreserver_log_".length());
    assertTrue(filter.accept(null, "datastoreserver_log_0000000012"));
    assertFalse(filter.accept(null, "datastoreserver_log_00000000x2"));
    assertFalse(filter.accept(null, "datastoreserver_log_000000012"));
    assertFalse(filter.accept(null, "other_log_0000000012"));
  }
}
