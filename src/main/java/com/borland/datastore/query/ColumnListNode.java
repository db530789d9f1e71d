/*
 * Holds a table definition as a list of column expressions plus two vectors, and on evaluation
 * asks the model to create the target table from them. Compiling first compiles each expression
 * with state -6. It then turns each expression into a Column and rejects any name already present
 * in the compile context's result map.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

import java.util.Hashtable;
import java.util.Vector;

class ColumnListNode extends QueryNode {
    private Column[] columns;
    private Vector orderList, groupList;
    private Expr[] exprs;
    private InternedString target;

    void writeTo(SqlWriter out, int mode) {
        QueryError.throwInternalError();
    }

    void evaluate(EvalContext c) {
        c.model.createTable(target, columns, groupList, orderList);
        // Dropped after use so that a later compile rebuilds the columns from the expressions.
        columns = null;
    }

    Expr compileWith(CompileContext cc, int state) {
        applyToAll(exprs, cc, -6);
        resolveColumns(cc);
        return this;
    }

    private final void resolveColumns(CompileContext cc) {
        Hashtable names = cc.getResultMap();

        if (columns == null) {
            columns = new Column[exprs.length];
            for (int i = 0; i < exprs.length; ++i) {
                Column cm = exprs[i].asUnary().toColumn();
                String id = exprs[i].asUnary().columnName.toString();
                // put returns the earlier value when a name repeats, and that signals a duplicate
                // column.
                if (names.put(id, id) != null)
                    QueryError.throwDuplicateColumnName(exprs[i].position,
                        id);
                columns[i] = cm;
            }
        }
    }

    ColumnListNode(int p, InternedString target,
        ExprList exprs, Vector groupList, Vector orderList) {
        super(p);
        this.target = target;
        this.exprs = ExprList.toExprArray(exprs);
        this.groupList = groupList;
        this.orderList = orderList;
    }
}
