/*
 * Holds an int constant. Compiling only sets type code 4 on the compile context, evaluation writes
 * the value into the current variant, and both SQL output and getText use its decimal string.
 */
package com.borland.datastore.query;

class IntLiteral extends Expr {

    private int value;

    int getValue() { return value; }

    void writeTo(SqlWriter out, int mode) {
        out.appendText(String.valueOf(value));
    }

    String getText() { return String.valueOf(value); }

    void evaluate(EvalContext c) {
        c.current.setInt(value);
    }

    Expr compileWith(CompileContext cc, int state) {
        cc.current.setTypeCode(4, 0);
        return this;
    }

    IntLiteral(int position, int value) {
        super(position);
        this.value = value;
    }
}
