package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * This expression node represents a wrapped expression with an optional
 * alias.
 */
class ExprNode extends ResultColumn {
	boolean forceAlias;
	Expr source;
	InternedString alias;
	/**
	 * The compiled type of this expression.
	 */
  TypeInfo aliasInfo;

	TypeInfo getType() {
		return aliasInfo;
	}

	String getName(int i) {
		// An expression without an alias gets a generated name from its position, e.g. i = 2 gives
		// "$$$generatedName$$$2".
		return (alias != null) ? alias.toString() : "$$$generatedName$$$" + i;
	}

	Expr getSource() {
		return source;
	}

	boolean isColumnRef() {
		return forceAlias;
	}

	ExprNode(int position, Expr source, InternedString alias) {
		super(position);
		this.source = source;
		this.alias = alias;
		this.aliasInfo = new TypeInfo();
	}

	void setAlias(InternedString alias) {
		this.alias = alias;
	}

	InternedString getAlias() {
		return alias;
	}

	void applyDefault(ColumnVar rightRef, boolean rightCicol) {
		source.applyDefault(rightRef, rightCicol);
	}

	ExprNode asGroup() {
		return this;
	}

	void writeTo(SqlWriter out, int priority) {
		source.writeTo(out, 0);
		if (alias != null) {
			out.appendToken(alias);
		}
	}

	void evaluate(EvalContext context) {
	  source.evaluate(context);
	}

	Expr compileWith(CompileContext context, int inputType) {
		ColumnExpr result = null;
		ColumnExpr sort = null;

		// Both specs are read from the uncompiled source, before compileWith can replace it.
		result = source.getResultSpec();
		sort = source.asSort();

		// A result spec named by keyword 32 is returned uncompiled, so aliasInfo and flags keep
		// their prior values.
		if (result != null && result.columnName != null && result.columnName.offset == KeywordTable.lookup(32).offset) {
			return this;
		}

		source = source.compileWith(context, -6);
		// aliasInfo is a copy, so later changes to the slot do not reach it, except the explicit
		// typeCode update below.
		aliasInfo.copyFrom(context.current);

		// take the alias from the result spec if there is one,
		// otherwise from the sort spec
		if (result != null) {
			if (alias == null)
				alias = result.columnName;
		}
		else {
			if (sort != null && alias == null)
				alias = sort.columnName;

			// without a wrapper, widen small integral types to 4 and
			// type 6 to 7 unless this is a sort spec
      if (context.current.isNumeric() && source.getWrapper() == null) {

        int targetType = context.current.typeCode;
        if (sort == null) {
          // Outside sort specs, codes below 4 widen to 4 and 6 to 7, so 2 becomes 4 and 5 stays 5.
          // Sort specs keep their code but are still wrapped.
          if (targetType < 4) {
            targetType = 4;
          }
          else if (targetType == 6) {
            targetType = 7;
          }
        }
        source = context.session.cast(source.getPosition(), source,
        		new ColumnSpec(0, targetType, null, 0, 0, context.current.subType));
        // The slot and aliasInfo are kept in step with the wrapper so callers see the final type.
        aliasInfo.typeCode = targetType;
        context.current.typeCode = targetType;
      }
		}
		flags = context.current.typeWord;
		return this;
	}

	Column getColumn() {
		ColumnExpr expr = source.getResultSpec();
		// The result is null when the source is not a column reference or its reference is
		// unbound.
		return (expr == null || expr.tableRef == null) ? null : expr.tableRef.column;
	}


}
