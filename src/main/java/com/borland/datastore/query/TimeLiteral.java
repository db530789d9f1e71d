/*
 * Holds a time constant as text, or null for the current time, resolved to milliseconds on the
 * first compile and reused by every evaluation. A millis value of -1 marks it as unresolved; the
 * int constructor supplies millis directly, so compiling then parses nothing.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class TimeLiteral extends Expr {
    private int millis;
    private String text;

    void writeTo(SqlWriter out, int mode) {
        if (text == null)
            out.appendCode(72);
        else {
            out.appendCode(48);
            out.appendQuoted(text);
        }
    }

    String getText() { return (text == null) ? "now" : text; }

    void evaluate(EvalContext c) {
        c.current.setTime(millis);
    }

    Expr compileWith(CompileContext cc, int state) {
        cc.current.setTypeCode(14, 0);
        // Because it resolves only once, a null text captures the time of the first compile rather
        // than of each evaluation.
        if (millis < 0) {
            Variant temp = new Variant();
            if (text == null)
                temp.setTime(cc.currentTime());
            else
                try {
                    temp.setFromString(14, text);
                } catch (IllegalArgumentException ex) {
                    QueryError.throwMalformedDateOrTime(position);
                }
            millis = temp.getAsInt();
        }
        return this;
    }

    TimeLiteral(int position, String text) {
        super(position);
        this.text = text;
        millis = -1;
    }

    TimeLiteral(int millis) {
        super(0);
        this.millis = millis;
    }
}
