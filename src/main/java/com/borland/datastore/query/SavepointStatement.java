/*
 * Rolls back by calling rollbackTo with a null savepoint, writes itself as code 158 and needs no
 * compile work.
 */
package com.borland.datastore.query;

import com.borland.datastore.Savepoint;

class SavepointStatement extends QueryNode {

    void writeTo(SqlWriter out, int mode) {
        out.appendCode(158);
    }

    void evaluate(EvalContext c) {
        c.rollbackTo((Savepoint) null);
    }

    Expr compileWith(CompileContext cc, int state) { return this; }

    SavepointStatement(int position) { super(position); }
}
