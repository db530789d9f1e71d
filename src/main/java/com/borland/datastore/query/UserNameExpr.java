/*
 * Expression for the connection's user name: it writes code 165, compiles as STRING with subtype
 * 0, and evaluates to the name the connection reports.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class UserNameExpr extends Expr {

	void writeTo(SqlWriter w, int hand) {
		w.appendCode(165);
	}

	void evaluate(EvalContext context) {
		context.current.setString(context.connection.getUserName());
	}

	Expr compileWith(CompileContext context, int hand) {
		context.current.setType(Variant.STRING);
		context.current.subType = 0;
		return this;
	}

	UserNameExpr(int cid) {
		super(cid);
		flags = 0;
	}
}
