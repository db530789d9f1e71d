package com.borland.datastore.query;

/**
 * Wraps an operand and applies function to its value after binding.
 */
class ExprWrapper extends UnaryExpr {
    void bind(EvalContext c) {
        operand.bind(c);
        function.apply(c.value);
    }

    Expr plan(CompileContext cc, int state) {
        // The operand must plan to the -4 state, otherwise the operator is reported as applied to
        // the wrong kind of value.
        operand = operand.plan(cc, -4);
        if (!cc.accepts(-4))
            QueryError.throwDifferentSymbol(position, operator, cc.typeName(0));
        descriptor = cc.resultType.descriptor;
        return this;
    }

    ExprWrapper(int i, Expr e) {
        super(i, 151, e);
    }
}
