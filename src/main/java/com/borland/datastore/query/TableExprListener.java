/*
 * EntryTable.find uses these callbacks to report the table expression it matched and each step it
 * takes into a parent scope.
 */
package com.borland.datastore.query;

interface TableExprListener {
    void setCorrespondingTableExpr(Query node);

    void incrementLevel();
}
