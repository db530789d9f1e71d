package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * The operators + - * / (opcodes 30 to 33). Numbers take the wider type of the two sides; a date,
 * time or timestamp may have a number added or subtracted, and two of them may be subtracted.
 */
class ArithmeticExpr extends BinaryExpr {
  private final Variant result = new Variant();

  void writeTo(SqlWriter w, int prec) {
    emitBinary(w, prec, (opcode >= 32) ? 12 : 11);
  }

  /**
   * A null on either side gives null.
   */
  void evaluate(EvalContext ec) {
    left.evaluate(ec);
    // A null left is already in current, and it is the result.
    if (ec.current.isNull())
      return;
    // Right goes into a pushed slot, so left sits at depth 1 and right at depth 0.
    right.evaluate(ec.pushVariant());
    if (ec.current.isNull()) {
      ec.dropVariants(1);
      ec.current.setAssignedNull();
      return;
    }
    Variant l = ec.getVariantAt(1);
    Variant r = ec.getVariantAt(0);
    boolean temporal = TypeInfo.isTemporalCode(l.getType()) || TypeInfo.isTemporalCode(r.getType());
    switch (opcode) {
      case 30:
        if (temporal)
          VariantArithmetic.addTemporal(position, l, r, result);
        else
          VariantArithmetic.add(position, l, r, result);
        break;
      case 31:
        if (temporal)
          VariantArithmetic.subtractTemporal(position, l, r, result);
        else
          VariantArithmetic.subtract(position, l, r, result);
        break;
      case 32:
        VariantArithmetic.multiply2(position, l, r, result);
        break;
      default:
        VariantArithmetic.divide2(position, l, r, result);
        break;
    }
    ec.dropVariants(1);
    ec.current.setVariant(result);
  }

  /**
   * The result type is the wider numeric type; division gives double or BigDecimal. An unknown
   * side (a parameter) takes the type of the other side.
   */
  Expr compileWith(CompileContext ctx, int advice) {
    boolean additive = opcode == 30 || opcode == 31;
    // Right is compiled into a pushed slot, so slotAt(0) is right and slotAt(1) is left.
    left = left.compileWith(ctx, -4);
    right = right.compileWith(ctx.pushSlot(), -4);
    TypeInfo r = ctx.slotAt(0);
    TypeInfo l = ctx.slotAt(1);
    boolean lt = TypeInfo.isTemporalCode(l.typeCode), rt = TypeInfo.isTemporalCode(r.typeCode);
    // Accepted: numbers or nulls on both sides, and with + or - a temporal side too, but two
    // temporal sides only with -. So date + 1 and date - date pass; date + date and date * 2 fail.
    if (!((l.isNumericOrNull() || (additive && lt)) && (r.isNumericOrNull() || (additive && rt))) || (lt && rt && opcode == 30))
      QueryError.throwWrongOperatorTypes2(position, opcode, l, r);
    // A null-typed side takes the other side's type. Two temporals of one type give type 4, of
    // different types the left type. A single temporal side gives its own type.
    int code;
    if (l.isNullType())
      code = r.typeCode;
    else if (r.isNullType())
      code = l.typeCode;
    else if (lt && rt)
      code = (l.typeCode == r.typeCode) ? 4 : l.typeCode;
    else if (lt || rt)
      code = lt ? l.typeCode : r.typeCode;
    else {
      code = TypeInfo.maxType(l.typeCode, r.typeCode);
      // Division of anything but float or double gives type 10, so int 7 / int 2 is a BigDecimal.
      if (opcode == 33 && code != 6 && code != 7)
        code = 10;
    }
    int word = TypeInfo.mergeTypes(l.typeWord, r.typeWord);
    // a quotient keeps the 15 places VariantArithmetic.divide2 gives it, a product the places of both sides
    int scale = (opcode == 33) ? 15 : (opcode == 32) ? l.subType + r.subType : Math.max(l.subType, r.subType);
    if (l.isNullType() && !r.isNullType())
      left.setRange(-4);
    if (r.isNullType() && !l.isNullType())
      right.setRange(-4);
    ctx.popSlots(1);
    // Scale matters only for type 10. For example, 1.25 * 0.5 has scale 3 and 1.25 + 0.5 has scale
    // 2; other types get 0.
    ctx.current.setTypeInfo(code, word, (code == 10) ? scale : 0);
    flags = word;
    if (word == 0 && left.childCount() == 0 && right.childCount() == 0)
      return compileOrSelf(ctx);
    return this;
  }

  void setIndex(int index) {
    left.setIndex(index);
    right.setIndex(index);
  }

  ArithmeticExpr(int position, int op, Expr left, Expr right) {
    super(position, op, left, right);
  }
}
