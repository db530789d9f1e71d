package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class ShortLiteral extends Expr {

	private short value;

	void emit(SqlWriter w, int hand) {
		w.appendText(String.valueOf(value));
	}

	String asString() {
		return String.valueOf(value);
	}

	void evaluate(EvalContext context) {
		context.result.setShort(value);
	}

	Expr resolve(CompileContext context, int hand) {
		// A short literal resolves to SHORT with 0 as the second defineType argument.
		context.type.defineType(Variant.SHORT,0);
		return this;
	}

	ShortLiteral(int cid, short value) {
		super(cid);
		this.value = value;
	}
}
