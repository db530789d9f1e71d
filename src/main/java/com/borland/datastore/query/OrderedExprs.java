package com.borland.datastore.query;

/**
 * A result node which sorts its list of expressions by column name
 * when it is compiled.
 */
class OrderedExprs extends QueryNode {
	private boolean sorted;
	private Expr[] items;

	void writeTo(SqlWriter out, int priority) {
		QueryError.throwInternalError();
	}

	void evaluate(EvalContext context) {
		for (int i = 0; i < items.length; ++i) {
			// The names are added in item order, which is sorted only after compileWith has run.
			context.model.lockStream(items[i].asSortSpec().columnName);
		}
	}

	Expr compileWith(CompileContext context, int inputType) {
		sortItems();
		return this;
	}

	/**
	 * The sort uses String.compareTo on column names. A strict less-than keeps equal names in
	 * their original order, and the sorted flag makes repeated compiles do nothing. Every item
	 * needs a sort spec with a non-null name.
	 */
	private final void sortItems() {
		// insertion sort, keep it simple.
		if (!sorted) {
			sorted = true;
			for (int i = 1; i < items.length; ++i) {
				for (int j = i; j > 0; --j) {
					if (items[j].asSortSpec().columnName.toString().compareTo(
							items[j - 1].asSortSpec().columnName.toString()) < 0) {
						// swap
						Expr temp = items[j];
						items[j] = items[j - 1];
						items[j - 1] = temp;
					}
					else {
						// break loop
						break;
					}
				}
			}
		}
	}

	OrderedExprs(int position, ExprList list) {
		super(position);
		items = ExprList.toExprArray(list);
	}
}
