/*
 * Base node for column references, linked to a parent, an owner and a chain of first children,
 * with the default answers for table and column-variable lookups.
 */
package com.borland.datastore.query;

abstract class ColumnNode {
  TableObj getTable() { return null; }

  ColumnVar asColumnSpec() { return null; }

  /**
   * False with no children; a null alias then matches, and otherwise any node down the firstChild
   * chain whose name has the same interned offset matches.
   */
  final boolean refersTo(InternedString alias) {
    if (firstChild == null)
      return false;
    if (alias == null)
      return true;
    ColumnNode walk = firstChild;
    while (walk != null) {
      if (walk.name != null && alias.offset == walk.name.offset)
        return true;
      walk = walk.firstChild;
    }
    return false;
  }

  ColumnNode parent;
  InternedString alias, name;
  ColumnNode owner;
  ColumnNode firstChild;
  EntryTable typeInfo;
}
