package com.borland.datastore.query;

/**
 * Literal for a constant int; planning always gives result type code 4 with 0 as the second
 * argument.
 */
class IntLiteral extends Expr {

    private int value;

    int getValue() { return value; }

    void writeTo(SqlWriter out, int mode) {
        out.appendText(String.valueOf(value));
    }

    String describe() { return String.valueOf(value); }

    void bind(EvalContext c) {
        c.value.setInt(value);
    }

    /**
     * No conversion happens here; the value is bound as an int whatever the state asks for.
     */
    Expr plan(CompileContext cc, int state) {
        cc.resultType.setType(4, 0);
        return this;
    }

    IntLiteral(int position, int value) {
        super(position);
        this.value = value;
    }
}
