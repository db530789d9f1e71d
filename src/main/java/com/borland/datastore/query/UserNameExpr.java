package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class UserNameExpr extends Expr {

	void emit(SqlWriter w, int hand) {
		w.appendCode(165);
	}

	void evaluate(EvalContext context) {
		context.result.setString(context.session.getUserName());
	}

	Expr resolve(CompileContext context, int hand) {
		// The user name is typed as STRING with precision 0.
		context.type.setDataType(Variant.STRING);
		context.type.precision = 0;
		return this;
	}

	UserNameExpr(int cid) {
		super(cid);
		// Flags are cleared for this node.
		flags = 0;
	}
}
