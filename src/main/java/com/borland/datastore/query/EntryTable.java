/*
 * Symbol table of column nodes for one scope, with an optional parent scope. A node is hashed by
 * alias.offset & hashMask; within a bucket, nodes with different aliases are chained through
 * owner, and nodes sharing an alias are chained through firstChild. Separately, every added node
 * is kept in insertion order through parent, from firstEntry to lastEntry. find searches this
 * table and then its parent chain, reporting each step to a listener; addEntry, transferFrom,
 * replaceEntry and reset maintain both structures together.
 */
package com.borland.datastore.query;

class EntryTable {
    /**
     * Used as a bit mask, so bucket indices stay inside buckets only when it is below capacity,
     * for example capacity 16 with mask 15.
     */
    private int hashMask;

    private int capacity;

    ColumnNode[] buckets;

    int count;

    ColumnNode firstEntry;

    ColumnNode lastEntry;

    EntryTable parent;

    Query tableExpr;

    final ColumnNode find(InternedString alias, InternedString columnName, TableExprListener listener) {
        // First walks the owner chain to the alias's group, then, if a column name is given, walks
        // that group's firstChild chain to the first node with the name.
        ColumnNode p = buckets[alias.offset & hashMask];
        if (p != null) {
            while (p != null) {
                if (p.alias.offset == alias.offset) {
                    break;
                }
                p = p.owner;
            }
            if (p != null) {
                if (columnName != null) {
                    while (p != null) {
                        if (p.name != null && p.name.offset == columnName.offset) {
                            break;
                        }
                        p = p.firstChild;
                    }
                }
                if (p != null) {
                    if (listener != null) {
                        // On a hit, the listener learns which table expression owns the node.
                        listener.setCorrespondingTableExpr(tableExpr);
                    }
                    return p;
                }
            }
        }

        if (parent == null) {
            return null;
        }
        if (listener != null) {
            // Each step into a parent scope raises the listener's level by one, so a match two
            // scopes up calls incrementLevel twice.
            listener.incrementLevel();
        }
        return parent.find(alias, columnName, listener);
    }

    final ColumnNode find(InternedString name) {
        return find(name, null, null);
    }

    final void transferFrom(EntryTable other, boolean addIfDup) {
        // The next link is saved first because addEntry overwrites parent; clearing the other
        // table's bucket heads leaves its nodes out of its hash.
        ColumnNode e = other.firstEntry;
        while (e != null) {
            ColumnNode saved = e.parent;
            other.buckets[e.alias.offset & other.hashMask] = null;
            addEntry(e, addIfDup);
            e = saved;
        }
        other.lastEntry = other.firstEntry = null;
    }

    final void replaceEntry(ColumnNode oldEntry, ColumnNode newEntry) {
        int hash = oldEntry.alias.offset & hashMask;

        ColumnNode p = buckets[hash];
        ColumnNode t = p;
        // oldEntry heads the bucket, so newEntry becomes the head and takes over its owner link.
        if (p == oldEntry) {
            buckets[hash] = newEntry;
            newEntry.owner = oldEntry.owner;
            oldEntry.owner = null;
        } else {
            while (p.alias.offset != oldEntry.alias.offset) {
                t = p;
                p = p.owner;
            }
            if (p == oldEntry) {
                t.owner = newEntry;
                newEntry.owner = oldEntry.owner;
                oldEntry.owner = null;
            } else {
                // oldEntry is not a group head, so its predecessor in the firstChild chain is
                // pointed at newEntry.
                while (p != oldEntry) {
                    t = p;
                    p = p.firstChild;
                }
                t.firstChild = newEntry;
            }
        }

        t = newEntry.firstChild;
        newEntry.firstChild = oldEntry.firstChild;
        p = newEntry;
        while (p.firstChild != newEntry) {
            p = p.firstChild;
        }
        p.firstChild = oldEntry;
        oldEntry.firstChild = t;

        // In the insertion list, oldEntry's predecessor, or firstEntry, is pointed at newEntry.
        p = firstEntry;
        t = p;
        if (t == oldEntry) {
            firstEntry = newEntry;
        } else {
            while (p != oldEntry) {
                t = p;
                p = p.parent;
            }
            t.parent = newEntry;
        }

        t = newEntry.parent;
        newEntry.parent = oldEntry.parent;
        p = newEntry;
        while (p.parent != newEntry) {
            p = p.parent;
        }
        p.parent = oldEntry;
        oldEntry.parent = t;

        // lastEntry is recomputed by walking to the end of the insertion list.
        while (p.parent != null) {
            p = p.parent;
        }
        lastEntry = p;
    }

    final boolean addEntry(ColumnNode node, boolean addIfDup) {
        // Links from any earlier table are cleared before the node is hashed.
        node.firstChild = null;
        node.owner = null;
        int index = node.alias.offset & hashMask;
        boolean dup = false;

        ColumnNode p = buckets[index];
        if (p != null) {
            // A new alias is appended at the end of the bucket's owner chain, which ends the loop
            // without a match.
            while (node.alias.offset != p.alias.offset) {
                if (p.owner == null) {
                    p.owner = node;
                    break;
                }
                p = p.owner;
            }
            if (node.alias.offset == p.alias.offset) {
                // On a duplicate alias, addIfDup inserts the node right after the group head;
                // without it the node cannot be found by find but is still added to the insertion
                // list.
                dup = true;
                if (addIfDup) {
                    node.firstChild = p.firstChild;
                    p.firstChild = node;
                }
            }
        } else {
            buckets[index] = node;
        }

        // Each node records the table that holds it.
        node.typeInfo = this;

        if (firstEntry == null) {
            firstEntry = node;
            lastEntry = node;
            node.parent = null;
        } else {
            lastEntry.parent = node;
            lastEntry = node;
            node.parent = null;
        }

        // True only when the alias was new in this table.
        return !dup;
    }

    final void addAll(ColumnNode[] nodeList, boolean addIfDup) {
        for (int i = 0; i < nodeList.length; i++) {
            ColumnNode p = nodeList[i];
            if (p != null) {
                addEntry(p, addIfDup);
            }
        }
    }

    final void reset(Query tableExpr, boolean shouldReset) {
        this.tableExpr = tableExpr;
        // The parent scope is kept only when shouldReset is true.
        if (!shouldReset) {
            parent = null;
        }
        count = 0;

        // Bucket heads and owner links are cleared through the insertion list, so buckets that no
        // listed node uses are not touched.
        ColumnNode node = firstEntry;
        while (node != null) {
            buckets[node.alias.offset & hashMask] = null;
            node.owner = null;
            node = node.parent;
        }

        for (int i = 0; i < capacity; i++) {
        }

        lastEntry = null;
        firstEntry = null;
    }

    EntryTable(int capacity, int alignment) {
        this.capacity = capacity;
        hashMask = alignment;
        buckets = new ColumnNode[capacity];
    }
}
