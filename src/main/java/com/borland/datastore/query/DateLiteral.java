package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * Date literal holding the local day number; set from text or from the current date.
 */
class DateLiteral extends Expr {
    private int days;
    private boolean computed;
    private String text;

    /**
     * With no text this writes code 71 (CURRENT_DATE); otherwise it writes code 47 (DATE) followed
     * by the quoted text.
     */
    void writeTo(SqlWriter out, int mode) {
        if (text == null)
            out.appendCode(71);
        else {
            out.appendCode(47);
            out.appendQuoted(text);
        }
    }

    /**
     * "today" stands in for the text only when the literal was made without one.
     */
    String getText() { return (text == null) ? "today" : text; }

    void evaluate(EvalContext c) {
        c.current.setDate(days);
    }

    Expr compileWith(CompileContext cc, int state) {
        // Type code 13 is also the code the text is parsed with below, so the declared type
        // matches the stored days.
        cc.current.setTypeCode(13, 0);
        // Computed once at first compile, so a literal with no text keeps that date on later runs.
        if (!computed) {
            Variant temp = new Variant();
            if (text == null)
                temp.setDate(cc.currentTime());
            else
                try {
                    temp.setFromString(13, text);
                } catch (IllegalArgumentException ex) {
                    QueryError.throwMalformedDateOrTime(position);
                }
            days = temp.getAsInt();
            computed = true;
        }
        return this;
    }

    DateLiteral(int position, String text) {
        super(position);
        this.text = text;
    }

    /**
     * The value is already computed, so compiling never reads the clock or parses text. Position 0
     * means no source position.
     */
    DateLiteral(int days) {
        super(0);
        this.days = days;
        computed = true;
    }
}
