/*
 * Applies abs2 to its operand's value and leaves null as null; compiling requires the operand to
 * match type class -4 and stores the resulting type word in flags.
 */
package com.borland.datastore.query;

class ExprWrapper extends UnaryExpr {
    void evaluate(EvalContext c) {
        operand.evaluate(c);
        if (!c.current.isNull())
            VariantArithmetic.abs2(c.current);
    }

    Expr compileWith(CompileContext cc, int state) {
        operand = operand.compileWith(cc, -4);
        if (!cc.matchOne(-4))
            QueryError.throwWrongOperatorType(position, opcode, cc.slotAt(0));
        flags = cc.current.typeWord;
        return this;
    }

    ExprWrapper(int i, Expr e) {
        super(i, 151, e);
    }
}
