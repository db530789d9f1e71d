/*
 * Literal node for a short constant: compiling types the current slot as SHORT and keeps the node,
 * evaluating stores the value, and writing emits its decimal text.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class ShortLiteral extends Expr {

	private short value;

	void writeTo(SqlWriter w, int hand) {
		w.appendText(String.valueOf(value));
	}

	String getText() {
		return String.valueOf(value);
	}

	void evaluate(EvalContext context) {
		context.current.setShort(value);
	}

	Expr compileWith(CompileContext context, int hand) {
		context.current.setTypeCode(Variant.SHORT,0);
		return this;
	}

	ShortLiteral(int cid, short value) {
		super(cid);
		this.value = value;
	}
}
