/*
 * On its first match, finds the entry of the column's base scope that belongs to the column's
 * table reference. Later matches are answered by comparing against that cached scope and table id.
 */
package com.borland.datastore.query;

class ColumnLocator extends ColumnExpr {
    boolean found;
    int index;
    int tableId;
    SelectQuery table;

    // The first call caches the scope and the position of the matching entry
    boolean matches(ColumnExpr column) {
        if (table != null)
            return table == column.scope
                && tableId == column.tableRef.tableId;

        // A null base scope leaves table null, so the next call scans again.
        table = column.scope.baseScope();
        tableId = column.tableRef.tableId;

        index = -1;
        for (int i = 0; table != null && i < table.entries.length; i++) {
            ColumnObj co = table.entries[i].columnObj();
            if (co != null && ((ColumnSet) co.owner).index == tableId) {
                index = i;
                break;
            }
        }

        return table != null && index >= 0;
    }

    ColumnLocator() {
        super(0, null, null, null, null);
    }
}
