package com.borland.datastore.query;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;

/**
 * INSERT of one row, either into all columns in table order or into an explicit target column
 * list.
 */
class InsertStatement extends DmlStatement {
    boolean resolved;
    String[] columnNames;
    long rowId;

    void bind(EvalContext ec) {
        ValueList list = super.values.valueList();

        // Clears the pending-blob flag on every value expression before the row is built.
        resetPendingBlobs(list);

        TableObj to = super.table.source().tableObj;

        ec.rowCache.enable(true);
        // The table lock is taken before rows are read from the cache or added.
        ec.lockManager.lock(to.getLockId(), 162);

        StorageDataSet ds = to.getDataSet();

        DataRow row;
        if (targets == null) {

            row = ec.rowCache.getRow(ds, null);
            ColumnVar[] columns = ((ColumnSet) to).columns;

            // Without targets, value i goes to column i; plan has already checked the counts are
            // equal.
            for (int i = 0; i < list.exprs.length; i++) {
                Expr e = list.exprs[i];
                e.bind(ec);
                // Values whose variant type differs from the column are converted in place before
                // being stored.
                if (ec.value.getType() != columns[i].type.variantType)
                    ConvertVariant.convertVariant(ec.value,
                        columns[i].type.variantType, -1, e.sourcePosition());
                row.setVariant(i, ec.value);
            }

        } else {

            row = ec.rowCache.getRow(ds, getColumnNames());
            // A cached row may still hold values from an earlier insert, so it is cleared before
            // filling.
            row.clearValues();

            for (int i = 0; i < list.exprs.length; i++) {
                Expr e = list.exprs[i];
                e.bind(ec);
                ColumnVar cv = ((ColumnExpr) targets[i].unwrap()).columnVar;
                if (ec.value.getType() != cv.type.variantType)
                    ConvertVariant.convertVariant(ec.value,
                        cv.type.variantType, -1, e.sourcePosition());
                row.setVariant(i, ec.value);
            }
        }

        // Keeps the internal row id so getRowId can report the inserted row.
        rowId = ds.addRowReturnInternalRow(row);
        super.updateCount = 1;
        ec.setUpdateCount(super.updateCount);
    }

    private final void resetPendingBlobs(ValueList list) {

        for (int i = 0; i < list.exprs.length; i++) {
            ValueExpr ve = list.exprs[i].typedValue().value.valueExpr();
            if (ve != null)
                ve.setPendingBlob(false);
        }
    }

    private String[] getColumnNames() {

        if (columnNames == null) {

            columnNames = new String[targets.length];

            for (int i = 0; i < targets.length; i++) {
                ColumnVar cv = ((ColumnExpr) targets[i].unwrap()).columnVar;
                columnNames[i] = cv.column.getColumnName();
            }
        }

        return columnNames;
    }

    long getRowId() { return rowId; }

    /**
     * Order matters: targets and values are planned inside the table scope, defaults after it is
     * left.
     */
    Expr plan(CompileContext cc, int state) {
        cc.enterScope(super.table, -7);
        super.table.resolve(cc, -9);
        planAll(targets, cc, -6);
        ValueList list = resolveValues(cc);
        if (targets != null) {
            if (targets.length != list.exprs.length)
                QueryError.throwMismatchColumnCount(position);
            // Adds target columns left out of the list; runs only once per statement.
            if (!resolved)
                expandColumns(cc, columnMask());
        } else {
            if (((ColumnSet) super.table.columnSet()).columns.length != list.exprs.length)
                QueryError.throwMismatchColumnCount(position);
        }
        cc.leaveScope(super.table, -7);
        resolveDefaults(cc);
        return this;
    }

    private final ValueList resolveValues(CompileContext cc) {

        if (super.values == null)
            super.values = cc.builder.makeQueryList(0, (ExprList) null);
        ValueList values = super.values.valueList();
        if (values.exprs == null)
            values.exprs = new Expr[targets != null ? targets.length
                                       : ((ColumnSet) super.table.columnSet()).columns.length];
        return values;
    }

    private final void resolveDefaults(CompileContext cc) {

        ValueList list = super.values.valueList();
        ColumnSet columns = super.table.columnSet();
        for (int i = 0; i < list.exprs.length; i++) {

            Expr e = list.exprs[i];
            ColumnVar cv = targets == null ? columns.columns[i]
                                     : ((ColumnExpr) targets[i].unwrap()).columnVar;

            // A missing value becomes a reference to the column default, planned at the storage
            // type.
            if (e == null) {
                Expr e2 = cc.builder.makeUnaryRef(0,
                    Expr.defaultValue(cc.environment, cv));
                list.exprs[i] = e2.plan(cc, cv.type.storageType);
            } else {
                e.copyColumnInfo(cv, true);
                e = e.plan(cc, cv.type.variantType);
                TypedValue ti = e.typedValue();
                // A type that cannot be assigned is an error; otherwise the value is converted and
                // its type set to the column type.
                if (!ti.type.canAssign(cv.type))
                    QueryError.throwCannotAssignTypes(e.sourcePosition(),
                        cv.type.typeName(),
                        ti.type.typeName());

                else {
                    ti.value = ti.value.convert(cc,
                        ti.type, cv.type);
                    ti.type.assign(cv.type);
                }
            }
        }
    }

    private final void expandColumns(CompileContext cc, byte[] fields) {

        ValueList list = super.values.valueList();
        ColumnSet columns = super.table.columnSet();

        // Only when fewer targets than mask entries; each column with a zero mask entry and a
        // default gets a target with a null value, so resolveDefaults fills it.
        if (!resolved && targets.length < fields.length) {
            ExprList expressions = ExprList.wrap(list.exprs);
            ExprList eclist = ExprList.wrap(targets);

            for (int i = 0; i < fields.length; i++) {
                if (fields[i] == 0) {
                    if (columns.columns[i].hasDefault()) {
                        Expr e = cc.builder.makeTypedName(0, InternedString.fromString(
                            columns.columns[i].column.getColumnName()),
                            null, null, null);
                        e = e.plan(cc, -6);
                        eclist.add(e);
                        expressions.add((Expr) null);
                    }
                }
            }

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
