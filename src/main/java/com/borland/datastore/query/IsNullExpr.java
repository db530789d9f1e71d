/*
 * IS NULL test: evaluate runs the operand and then replaces the current value with whether that
 * value was null. compileWith compiles the operand with hint -6, as AggregateExpr does for the
 * count argument, and then sets type 11.
 */
package com.borland.datastore.query;

class IsNullExpr extends UnaryExpr {

    @Override
	void writeTo(SqlWriter sqlWriter, int priecedence) {
        writeCastIfGreater(sqlWriter, priecedence, 9);
        operand.writeTo(sqlWriter, 9);
        sqlWriter.appendCode(81);
        sqlWriter.appendCode(52);
        writeNotIfGreater(sqlWriter, priecedence, 9);
    }

    @Override
	void evaluate(EvalContext op) {
        operand.evaluate(op);
        op.current.setBoolean(op.current.isNull());
    }

    @Override
	Expr compileWith(CompileContext op, int code) {
        operand.compileWith(op, -6);
        op.current.setType(11);
        flags = op.current.typeWord;
        return this;
    }

    IsNullExpr(int pos, Expr x) {
        super(pos, 81, x);
    }
}
