/*
 * TRIM function node that strips one character from the start, the end or both ends of a string.
 * compileWith requires the source, and the trim character if there is one, to match type code 16,
 * and merges their flag words. evaluate uses a space when no trim character is given, and yields
 * null if either operand is null. writeTo writes the side keyword only when exactly one side is
 * trimmed.
 */
package com.borland.datastore.query;

class TrimExpr extends Expr {
    private boolean trimRight;

    private boolean trimLeft;

    private Expr source;

    private Expr trimChar;

    @Override
    void writeTo(SqlWriter sqlWriter, int priecedence) {
        sqlWriter.appendCode(63);
        sqlWriter.appendCode(13);

        // Both sides is the default, so no side keyword is written for it.
        if (!trimLeft || !trimRight) {
            if (trimLeft) {
                sqlWriter.appendCode(64);
            } else if (trimRight) {
                sqlWriter.appendCode(65);
            }
        }
        if (trimChar != null) {
            trimChar.writeTo(sqlWriter, 0);
        }
        // The separator follows a side keyword or a trim character; with neither, only the source
        // is written.
        if (!trimLeft || !trimRight || trimChar != null) {
            sqlWriter.appendCode(56);
        }
        source.writeTo(sqlWriter, 0);
        sqlWriter.appendCode(14);
    }

    @Override
	void evaluate(EvalContext op) {
        char ch = ' ';
        if (trimChar != null) {
            trimChar.evaluate(op);
            // A null trim character leaves the null as the result, and the source is not
            // evaluated.
            if (op.current.isNull()) {
                return;
            }
            String str = op.current.getString();
            // The trim value must be exactly one character; "ab" raises an error.
            if (str.length() != 1) {
                QueryError.throwInvalidTrimChar(position);
            }
            ch = str.charAt(0);
        }
        source.evaluate(op);
        if (op.current.isNull()) {
            return;
        }
        String str2 = op.current.getString();
        int start = 0;
        int end = str2.length();
        // Trace with "xxabx" and 'x' on both sides: end drops from 4 to 3 and is bumped back to 4,
        // start rises to 2, giving "ab"; an all-'x' string leaves end at 0 and gives "".
        if (trimRight) {
            end--;
            while (start <= end && str2.charAt(end) == ch) {
                end--;
            }
            end++;
        }
        if (trimLeft) {
            while (start < end && str2.charAt(start) == ch) {
                start++;
            }
        }
        op.current.setString(str2.substring(start, end));
    }

    @Override
	Expr compileWith(CompileContext op, int code) {
        source.compileWith(op, 16);
        if (trimChar == null) {
            if (!op.matchOne(16)) {
                QueryError.throwWrongOperatorType(position, 63, op.slotAt(0));
            }
        } else {
            // The trim character compiles into a second slot, whose flag word is then merged into
            // the source's before that slot is popped.
            trimChar.compileWith(op.pushSlot(), 16);
            if (!op.matchTwo(16, 16)) {
                QueryError.throwWrongOperatorTypes2(position, 63, op.slotAt(0), op.slotAt(1));
            }

            TypeInfo type = op.slotAt(0);
            op.popSlots(1);
            op.current.mergeInto(type);
        }
        op.current.setType(16);
        flags = op.current.typeWord;
        return this;
    }

    @Override
	void setIndex(int base) {
        source.setIndex(base);
        if (trimChar != null) {
            trimChar.setIndex(base);
        }
    }

    @Override
	Expr childAt(int idx) {
        switch (idx) {
        case 0:
            return source;
        case 1:
            return trimChar;
        default:
            return null;
        }
    }

    @Override
	int childCount() {
        // Reports two children even when there is no trim character, in which case childAt(1)
        // returns null.
        return 2;
    }

    TrimExpr(int pos, Expr x, Expr t, boolean trimL, boolean trimR) {
        super(pos);
        source = x;
        trimChar = t;
        trimLeft = trimL;
        trimRight = trimR;
    }
}
