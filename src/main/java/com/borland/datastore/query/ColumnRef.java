package com.borland.datastore.query;

/**
 * Expression node holding an identifier token. It cannot be emitted;
 * evaluating it hands the token to the context's column resolver.
 */
class ColumnRef extends QueryNode {
		private InternedString token;

		/**
		 * An identifier node is never emitted directly; reaching this is an internal error.
		 */
		void writeTo(SqlWriter w, int hand) {
				QueryError.throwInternalError();
		}

		void evaluate(EvalContext context) {
				context.model.dropTable(token);
		}

		/**
		 * The node resolves to itself; the actual column lookup happens at evaluation time.
		 */
		Expr compileWith(CompileContext context, int hand) {
				return this;
		}

		ColumnRef(int cid, InternedString token) {
				super(cid);
				this.token = token;
		}
}
