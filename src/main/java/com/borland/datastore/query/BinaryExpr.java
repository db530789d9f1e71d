package com.borland.datastore.query;

/**
 * Base class for expressions with two operands and an operator code,
 * following the pattern {@code left opcode right}.
 */
abstract class BinaryExpr extends Expr {

	Expr right;
	Expr left;
	int opcode;

	Expr simplify(CompileContext context, int handl, int handr) {
		if (handl == 0 || handr == 0) {
				// When both hands are 0, the whole expression is folded to a constant. Otherwise,
				// isZero and isOne, which are false here, let subclasses drop identity operands.
				if (handl == 0 && handr == 0) return compileOrSelf(context);
				if (handl == 0) {
						if (isZero(left)) return right;
						if (isOne(left)) return left;
				} else if (handr == 0) {
						if (isZero(right)) return left;
						if (isOne(right)) return right;
				}
		}
		return this;
	}

	boolean isOne(Expr node) {
		return false;
	}

	boolean isZero(Expr node) {
		return false;
	}

	/**
	 * Compiles both sides as the base type and types the result so, as AND and OR (11) and the
	 * concatenation (16) do. After the push, slotAt(0) is right's type and slotAt(1) is left's, so
	 * the error passes left first.
	 */
	final Expr compileBothAs(CompileContext ctx, int type) {
		left = left.compileWith(ctx, type);
		right = right.compileWith(ctx.pushSlot(), type);
		TypeInfo t1 = ctx.slotAt(0), t2 = ctx.slotAt(1);
		if (!ctx.matchTwo(type, type))
			QueryError.throwWrongOperatorTypes2(position, opcode, t2, t1);
		ctx.popSlots(1);
		ctx.current.mergeInto(t1);
		ctx.current.setType(type);
		flags = ctx.current.typeWord;
		return this;
	}

	void emitBinary(SqlWriter w, int level, int hand) {
		writeCastIfGreater(w,level,hand);
		left.writeTo(w,hand);
		w.appendCode(opcode);
		right.writeTo(w,hand);
		writeNotIfGreater(w,level,hand);
	}

	/**
	 * This emits prefix form, opcode then both operands, always with hand 0, regardless of the
	 * hand passed in.
	 */
	void writeTo(SqlWriter w, int hand) {
		w.appendCode(opcode);
		w.appendCode(13);
		left.writeTo(w,0);
		w.appendCode(11);
		right.writeTo(w,0);
		w.appendCode(14);
	}

	void setIndex(int index) {
		left.setIndex(index);
		right.setIndex(index);
	}

	/**
	 * Indices other than 0 and 1 return null, matching arity 2.
	 */
	Expr childAt(int i) {
		switch(i) {
		case 0:
			return left;
		case 1:
			return right;
		default:
			return null;
		}
	}

	int childCount() {
		return 2;
	}

	BinaryExpr(int cid, int opcode, Expr leftNode, Expr rightNode) {
		super(cid);
		this.opcode = opcode;
		left = leftNode;
		right = rightNode;
	}
}
