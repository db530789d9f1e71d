/*
 * Inserts one row into a table, using either an explicit target column list or one value per table
 * column in table order. Compiling pushes the table scope, resolves the targets and values, and
 * checks that their counts match. It then adds defaulted columns left out of the target list, pops
 * the scope, and gives each value either a default or a type check. Evaluation locks the tables,
 * converts each value to its column's type, rejects a value for an AUTOINCREMENT column, adds the
 * row and records its internal row id and an update count of 1.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;

class InsertStatement extends DmlStatement {
    boolean resolved;
    String[] columnNames;
    long rowId;

    void evaluate(EvalContext ec) {
        SelectColumns list = super.values.asColumn();

        resetPendingBlobs(list);

        TableObj to = super.table.asSortSpec().table;

        ec.state.lockTables(true);
        ec.sqlHelp.lock(to.getDataSet(), 162);

        StorageDataSet ds = to.getDataSet();

        DataRow row;
        if (targets == null) {

            // Without targets the cached row spans all columns, so value i lands in column i.
            row = ec.state.getCachedRow(ds, null);
            ColumnVar[] columns = ((ColumnSet) to).columns;

            for (int i = 0; i < list.exprs.length; i++) {
                Expr e = list.exprs[i];
                e.evaluate(ec);
                if (ec.current.getType() != columns[i].type.typeCode)
                    ConvertVariant.convertVariant(ec.current,
                        columns[i].type.typeCode, -1, e.position);
                // An AUTOINCREMENT column is the internal row number, which the store assigns.
                if (columns[i].column.isAutoIncrement() && !ec.current.isNull())
                    QueryError.throwCannotUseAutoincrement(e.position);
                row.setVariant(i, ec.current);
            }

        } else {

            row = ec.state.getCachedRow(ds, getColumnNames());
            // The row may come from a cache, so its values are cleared before the target values
            // are set; positions follow the getColumnNames order.
            row.clearValues();

            for (int i = 0; i < list.exprs.length; i++) {
                Expr e = list.exprs[i];
                e.evaluate(ec);
                // Each target's result spec gives the ColumnVar whose type and AUTOINCREMENT flag
                // govern value i.
                ColumnVar cv = targets[i].getResultSpec().tableRef;
                if (ec.current.getType() != cv.type.typeCode)
                    ConvertVariant.convertVariant(ec.current,
                        cv.type.typeCode, -1, e.position);
                if (cv.column.isAutoIncrement() && !ec.current.isNull())
                    QueryError.throwCannotUseAutoincrement(e.position);
                row.setVariant(i, ec.current);
            }
        }

        // Keeps the internal row id so getCardinality can report the inserted row.
        rowId = ds.addRowReturnInternalRow(row);
        // Each evaluation inserts exactly one row, and that one is added to the context's running
        // count.
        super.updateCount = 1;
        ec.addCount(super.updateCount);
    }

    private final void resetPendingBlobs(SelectColumns list) {

        for (int i = 0; i < list.exprs.length; i++) {
            ValueExpr ve = list.exprs[i].asOrder().child.getValueHolder();
            if (ve != null)
                ve.setPendingBlob(false);
        }
    }

    private String[] getColumnNames() {

        // Names are built on the first call and reused afterwards.
        if (columnNames == null) {

            columnNames = new String[targets.length];

            for (int i = 0; i < targets.length; i++) {
                ColumnVar cv = targets[i].getResultSpec().tableRef;
                columnNames[i] = cv.column.getColumnName();
            }
        }

        return columnNames;
    }

    long getCardinality() { return rowId; }

    Expr compileWith(CompileContext cc, int state) {
        cc.push(super.table, -7);
        super.table.compileWith(cc, -9);
        applyToAll(targets, cc, -6);
        SelectColumns list = resolveValues(cc);
        if (targets != null) {
            if (targets.length != list.exprs.length)
                QueryError.throwMismatchColumnCount(position);
            // resolved stops a recompile from appending the same defaulted columns again.
            if (!resolved)
                expandColumns(cc, columnMask());
        } else {
            if (super.table.getDescriptor().columns.length != list.exprs.length)
                QueryError.throwMismatchColumnCount(position);
        }
        cc.pop(super.table, -7);
        // Runs after expandColumns, so the null values that step appends are filled here with
        // column defaults.
        resolveDefaults(cc);
        return this;
    }

    private final SelectColumns resolveValues(CompileContext cc) {

        // With no VALUES part, an empty row is made and sized below, which leaves every slot null
        // so that resolveDefaults fills each one with its column default.
        if (super.values == null)
            super.values = cc.session.values(0, (ExprList) null);
        SelectColumns values = super.values.asColumn();
        if (values.exprs == null)
            values.exprs = new Expr[targets != null ? targets.length
                                       : super.table.getDescriptor().columns.length];
        return values;
    }

    private final void resolveDefaults(CompileContext cc) {

        SelectColumns list = super.values.asColumn();
        ColumnSet columns = super.table.getDescriptor();
        for (int i = 0; i < list.exprs.length; i++) {

            Expr e = list.exprs[i];
            ColumnVar cv = targets == null ? columns.columns[i]
                                     : targets[i].getResultSpec().tableRef;

            if (e == null) {
                Expr e2 = cc.session.updateValue(0,
                    Expr.fromColumnDefault(cc.context, cv));
                // A missing value becomes the column's default, wrapped by updateValue and
                // compiled to the column's type code.
                list.exprs[i] = e2.compileWith(cc, cv.type.typeCode);
            } else {
                e.applyDefault(cv, true);
                e = e.compileWith(cc, cv.type.typeCode);
                OrderExpr ti = e.asOrder();
                // A value whose type cannot be assigned to the column is rejected at compile time.
                if (!cv.type.isAssignableFrom(ti.typeInfo))
                    QueryError.throwCannotAssignTypes(e.position,
                        cv.type.typeName(),
                        ti.typeInfo.typeName());

                else {
                    ti.child = ti.child.coerceRange(cc,
                        ti.typeInfo, cv.type);
                    ti.typeInfo.copyFrom(cv.type);
                }
            }
        }
    }

    private final void expandColumns(CompileContext cc, byte[] fields) {

        SelectColumns list = super.values.asColumn();
        ColumnSet columns = super.table.getDescriptor();

        // Needed only when fewer targets than table columns were given; a mask byte of 0 marks a
        // column that is not targeted.
        if (!resolved && targets.length < fields.length) {
            ExprList expressions = ExprList.wrap(list.exprs);
            ExprList eclist = ExprList.wrap(targets);

            for (int i = 0; i < fields.length; i++) {
                // Example: table (a, b default 5, c) with INSERT INTO t(a) VALUES(1) gives targets
                // [a, b] and values [1, null]. Column c has no default and stays out of the list.
                if (fields[i] == 0) {
                    if (columns.columns[i].hasDefault()) {
                        Expr e = cc.session.columnRef(0, InternedString.fromString(
                            columns.columns[i].column.getColumnName()),
                            null, null, null);
                        e = e.compileWith(cc, -6);
                        eclist.add(e);
                        expressions.add((Expr) null);
                    }
                }
            }

            // Both pooled lists are turned back into arrays, which may return the lists to the
            // pool.
            list.exprs = ExprList.toExprArray(expressions);
            targets = ExprList.toExprArray(eclist);
            resolved = true;
        }
    }

    InsertStatement(int p, Query table, ExprList scps, Query zeroMember,
        ExprList defaultValue) {
        super(p, table, scps, zeroMember, defaultValue);
    }
}
