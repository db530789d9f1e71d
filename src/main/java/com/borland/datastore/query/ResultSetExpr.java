package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.jdbc.EncapsulatedConnection;

/**
 * Expression node evaluating a call whose result is optionally assigned
 */
class ResultSetExpr extends QueryNode {
  ValueExpr resultSource; // null when there is no assignment
  /**
   * Difference in the context count across the last evaluate; a count of 10 before and 13 after
   * gives 3. getKind returns it.
   */
  int resultCount; // growth of the context count during the last evaluation
  MethodCallExpr child;
  Expr[] args;

  Expr[] getArgs() {return args;}

  ResultSetExpr(int op, MethodCallExpr fn, ValueExpr dest, ExprList xs) {
    super(op);
    child = fn;
    resultSource = dest;
    args = ExprList.toExprArray(xs);
  }

  void writeTo(SqlWriter P, int flags) {
    if (resultSource != null) {
      resultSource.writeTo(P, 0);
      P.appendCode(27);
    }
    P.appendCode(171);
    child.writeTo(P, 0);
  }

  int getKind() {
    return resultCount;
  }

  Cursor cursor;

  Cursor openSubCursor() {
    return cursor;
  }

  void evaluate(EvalContext ev) {
    // Snapshot taken before the child runs so that resultCount covers only this call.
    int count = ev.getCount();
    child.evaluate(ev);
    if (resultSource != null) {
      resultSource.assignValue(ev.current);
    }
    else {
      // Unassigned result of object type is taken as a result set cursor
      if (ev.current.getType() == 17) {
        // The cursor takes over the result set; clearing the variant leaves this node as its only
        // holder.
        cursor = EncapsulatedConnection.getCursorFromResultSet(ev.current.getObject());
        ev.current.setObject(null);
      }
    }
    resultCount = ev.getCount() - count;
  }

  Expr compileWith(CompileContext cx, int gs) {
    // The child's result is cacheable only when it is assigned to a target.
    child.setCacheable(resultSource != null);
    child.compileWith(cx, -6);
    if (resultSource != null) {
      resultSource.setMode(cx.current.typeCode, false);
    }
    return this;
  }
}
