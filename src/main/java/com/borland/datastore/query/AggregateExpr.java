/*
 * Node for an aggregate function call in a query expression tree. compileWith opens a frame on
 * this node, compiles the argument, and during that compilation bindColumn records the query level
 * of the columns it is given as slot, together with their table expression. compileWith then
 * checks the argument type for the operator and fixes the result type. At run time evaluate does
 * not compute anything; it copies the value the context holds for dataIndex and slot.
 */
package com.borland.datastore.query;

class AggregateExpr extends Expr {
    boolean distinct;

    Expr argument;

    int aggregateOp;

    /**
     * Query level the aggregate belongs to; -1 until a column is bound during compilation.
     */
    int slot;

    int dataIndex;

    Query tableRef;

    int typeCode;

    int subType;

    int exprTypeCode;

    int exprSubType;

    @Override
	AggregateExpr asRange() {
        return this;
    }

    @Override
	void writeTo(SqlWriter sqlWriter, int priecedence) {
        sqlWriter.appendCode(aggregateOp);
        sqlWriter.appendCode(13);

        if (distinct) {
            sqlWriter.appendCode(80);
        }

        if (argument == null) {
            sqlWriter.appendCode(32);
        } else {
            argument.writeTo(sqlWriter, 0);
        }
        sqlWriter.appendCode(14);
    }

    @Override
	void evaluate(EvalContext ctxt) {
        // The aggregate is computed elsewhere; this only fetches the stored result.
        ctxt.current.setVariant(ctxt.getAggregateValue(dataIndex, slot));
    }

    @Override
	Expr compileWith(CompileContext op, int code) {
        boolean flag = true;

        op.current.setTypeInfo(1, 0, 0);
        // Cleared so that the first column bound while the argument compiles decides the level.
        slot = -1;
        op.setFrame(this);

        if (argument != null) {
            // The count argument is compiled with hint -6, while the other operators pass on the
            // caller's code.
            int hint = aggregateOp == 99 ? -6 : code;
            argument = argument.compileWith(op, hint);
            exprTypeCode = op.current.typeCode;
            exprSubType = op.current.subType;
        }

        // No column was bound, for example when there is no argument, so the aggregate belongs to
        // the innermost level and to op.right's table expression.
        if (slot < 0) {
            slot = 0;
            tableRef = op.right.tableExpr;
        }

        // Pairs with setFrame; it must come after the argument is compiled and before the type
        // checks.
        op.releaseFrame();

        switch (aggregateOp) {
        case 95:
            flag = op.current.isNumeric();
            if (flag) {
                op.current.typeCode = 7;
                op.current.subType = 0;
            }
            break;
        case 96:
            flag = op.current.isNumeric();
            break;
        case 97:
        case 98:
            flag = op.current.isNotSpecial();
            // DISTINCT is dropped for min and max, because duplicates cannot change their result.
            distinct = false;
            break;
        case 99:
            op.current.typeCode = 4;
            op.current.subType = 0;
            break;
        }
        if (!flag) {
            QueryError.throwWrongOperatorType(position, aggregateOp, op.slotAt(0));
        }
        // Bit 0x20000000 marks the type word as an aggregate, which TypeInfo.isDeferred tests for.
        op.current.typeWord |= 0x20000000;
        typeCode = op.current.typeCode;
        subType = op.current.subType;
        flags = op.current.typeWord;
        return this;
    }

	void bindColumn(ColumnExpr x) {
        if (slot < 0) {
            slot = x.level;
            tableRef = x.correspondingTableExpr;
        } else if (slot != x.level) {
            QueryError.throwInvalidAggExpr(position);
        }
    }

    @Override
	void setIndex(int base) {
        if (argument != null)
            argument.setIndex(base);
    }

    @Override
	Expr childAt(int idx) {
        return (idx == 0) ? argument : null;
    }

    @Override
	int childCount() {
        // Reports one child even when there is no argument, in which case childAt(0) returns null.
        return 1;
    }

    AggregateExpr(int pos, int op, boolean dist, Expr x) {
        super(pos);
        aggregateOp = op;
        distinct = dist;
        argument = x;
    }
}
