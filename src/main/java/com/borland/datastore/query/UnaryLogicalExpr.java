/*
 * Evaluates one operand and replaces its value with a boolean truth test chosen by the operator
 * code. The case marked true keeps the boolean value, null tests for null, and false holds only
 * for a non-null false. Compilation checks the operand's type against the operator and takes its
 * flags from the current type.
 */
package com.borland.datastore.query;

class UnaryLogicalExpr extends Expr
{
  private int operator;
  private Expr operand;

  void writeTo(SqlWriter buf, int outerPrec)
  {
    writeCastIfGreater(buf, outerPrec, 8);
    operand.writeTo(buf, 8);
    buf.appendCode(81);
    buf.appendCode(operator);
    writeNotIfGreater(buf, outerPrec, 8);
  }

  void evaluate(EvalContext context)
  {
    operand.evaluate(context);
    switch (operator)
    {
      case 53: // true
        context.current.setBoolean(context.current.getBoolean());
        break;

      case 82: // null
        context.current.setBoolean(context.current.isNull());
        break;

      case 54: // false
        // A null operand yields false here rather than null.
        context.current.setBoolean(!context.current.isNull() &&
                                   !context.current.getBoolean());
        break;
    }
  }

  Expr compileWith(CompileContext context, int hint)
  {
    operand = operand.compileWith(context, -6);
    // If the operand type does not match, an operator-type error is raised, reporting both
    // operator codes and the offending slot.
    if (!context.matchOne(11))
      QueryError.throwWrongOperatorTypeAt(position, 81, operator,
                                          context.slotAt(0));
    flags = context.current.typeWord;
    return this;
  }

  void setIndex(int index)
  {
    operand.setIndex(index);
  }

  Expr childAt(int index)
  {
    return index == 0 ? operand : null;
  }

  int childCount()
  {
    return 1;
  }

  UnaryLogicalExpr(int position, Expr operand, int operator)
  {
    super(position);
    this.operand = operand;
    this.operator = operator;
  }
}
