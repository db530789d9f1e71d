/*
 * Holds a timestamp constant as text, or null for the current time. It is resolved to a
 * java.sql.Timestamp on the first compile and reused by every evaluation; a null timestamp marks
 * it as unresolved.
 */
package com.borland.datastore.query;

import java.sql.Timestamp;

class TimestampLiteral extends Expr {
    private Timestamp timestamp;
    private String text;

    void writeTo(SqlWriter out, int mode) {
        if (text == null)
            out.appendCode(73);
        else {
            out.appendCode(49);
            out.appendQuoted(text);
        }
    }

    String getText() { return (text == null) ? "now" : text; }

    void evaluate(EvalContext c) {
        c.current.setTimestamp(timestamp);
    }

    Expr compileWith(CompileContext cc, int state) {
        cc.current.setTypeCode(15, 0);
        if (timestamp == null) {
            if (text == null)
                timestamp = new Timestamp(cc.currentTime());
            else
                try {
                    // Timestamp.valueOf accepts the JDBC escape form yyyy-mm-dd hh:mm:ss with
                    // optional fractional seconds, and throws IllegalArgumentException for
                    // anything else.
                    timestamp = Timestamp.valueOf(text);
                } catch (IllegalArgumentException ex) {
                    QueryError.throwMalformedDateOrTime(position);
                }
        }
        return this;
    }

    TimestampLiteral(int position, String text) {
        super(position);
        this.text = text;
    }

    TimestampLiteral(Timestamp timestamp) {
        super(0);
        this.timestamp = timestamp;
    }
}
