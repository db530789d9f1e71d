package com.borland.datastore;

/**
 * A row lock as a ROWLOCK log record keeps it.
 */
class JoinEntry {
  int id;
  boolean exclusive;
}
