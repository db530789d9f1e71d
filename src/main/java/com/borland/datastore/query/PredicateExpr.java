/*
 * Tests an operand against a subquery's rows, turned into a cursor sorted on its first column and
 * searched with findSortedValue. compileWith decides whether that cursor is temporary, rebuilt and
 * closed on every evaluate, or kept. A kept cursor is built once, registered with the context, and
 * rebuilt only after clearCache or a recompile resets prepared. visitFirst hands only the plain
 * non-negated form to a PlanBuilder.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class PredicateExpr extends Expr {
  private boolean negated;
  private int op;
  Expr operand;

  int subType;
  int typeCode;
  Query query;
  private boolean prepared;
  private boolean temporary;
  private byte[] buffer;
  private Cursor cursor;

  void writeTo(SqlWriter pb, int opi) {
    writeCastIfGreater(pb, opi, 9);
    operand.writeTo(pb, 9);
    pb.appendCode(op);
    pb.appendCode(negated ? 79 : 167);
    pb.appendCode(13);
    query.writeTo(pb, 0);
    pb.appendCode(14);
    writeNotIfGreater(pb, opi, 9);
  }

  void evaluate(EvalContext context) {
    operand.evaluate(context);

    // A temporary cursor is rebuilt on each evaluation, otherwise once
    if (temporary || !prepared) {
      context.pushVariant();
      prepareCursor(context);
      context.dropVariants(1);
    }

    // Comparison code used against the sorted subquery values
    int cOp = negated ? op : op >= 27 ?
            op - 3 :
    op + 3;

    // cmp stays -2 for non-numeric types, so the search runs whenever the subquery has rows. A
    // numeric result of 0 or more skips the search and sets found to cmp == 0.
    int cmp = -2;
    if (TypeInfo.isNumericCode(typeCode)) {
      cmp = ConvertVariant.convertCompare(context.current, cOp - 27, typeCode, subType, 0);
    } else {
      ConvertVariant.convertVariant(context.current, typeCode, -1, 0);
    }

    boolean found = false;
    boolean includeNull = context.sqlHelp.isNullIncluded(cursor);
    int rc = cursor.getEstimatedRowCount();
    // A null entry in the sorted cursor is not counted as a value row.
    if (includeNull) rc -= 1;

    if (rc != 0 && cmp < 0) {
      if (context.current.isNull()) {
        if (temporary) {
          cursor.close();
          cursor = null;
        }
        return;
      }
      int subCmp = context.sqlHelp.findSortedValue(context.current, cursor, 0, buffer);

      switch (cOp) {
        case 24:
          found = subCmp >= 0 ? true : false;
          break;
        case 25:
          found = subCmp != -1 ? true : false;
          break;
        case 26:
          found = subCmp != 0 && subCmp != -1 ? true : false;
          break;
        case 27:
          found = subCmp == 0 && rc <= 1 ? false : true;
          break;
        case 28:
          found = subCmp != rc - 1 && subCmp >= -rc ? true : false;
          break;
        case 29:
          found = subCmp >= -rc ? true : false;
          break;
        default:
          break;
      }
    } else {
      found = cmp == 0 ? true : false;
    }

    // A match yields !negated; no match yields null when the subquery holds a null, and otherwise
    // negated.
    if (found) {
      context.current.setBoolean(!negated);
    } else if (includeNull) {
      context.current.setAssignedNull();
    } else {
      context.current.setBoolean(negated);
    }

    if (temporary) {
      cursor.close();
      cursor = null;
    }
  }

  private final void prepareCursor(EvalContext context) {
    cursor = null;
    buffer = null;
    context.pushFrame();
    Cursor subCursor = query.openCursor(context);
    if (subCursor.isTable() == false) {
      subCursor = context.state.openTempResult(context, subCursor, true, false);
    }
    context.popFrame();

    subCursor.getEstimatedRowCount();
    Expr argument = context.owner.sortItem(0, null, 1, false);
    // The subquery is sorted on its first column with auto keys. That column stays the value the
    // searches below read as column 0, and the unsorted cursor is closed.
    cursor = CursorSink.buildSortCursor(context, subCursor, new Expr[]{argument}, true, 0, true);
    // A negative width from compact, or one above 100*1024 = 102400, copies the sorted cursor into
    // a temporary table.
    int colWidth = cursor.compact();
    buffer = new byte[context.sqlHelp.getMaxColumnWidth(cursor, 0)];

    if (colWidth < 0 || colWidth > 100 * 1024) {
      cursor = context.sqlHelp.makeTempTable(cursor, true, true, true, 0, 0);
    }

    if (!temporary) {
      // A kept cursor is registered with the context for closing, and this node for clearCache.
      context.addCursor(cursor);
      context.addCache(this);
    }
    prepared = true;
  }

  /**
   * The context closed the kept cursor at the end of the run, so the next one builds it again.
   */
  void clearCache() {
    prepared = false;
  }

  void setIndex(int index) {
    operand.setIndex(index);
    query.setIndex(index);
  }

  void visitFirst(PlanBuilder bc) {
    // Only an un-negated op 27 test with a subquery, no temporary cursor and an operand that has a
    // result column becomes a planner predicate.
    if (temporary || negated || op != 27 ||
        query == null || operand.getResultSpec() == null) {
      super.visitFirst(bc);
      return;
    }
    bc.addPredicate(this);
  }

  Expr compileWith(CompileContext context, int opi) {
    TypeInfo topInfo = context.current;

    operand = operand.compileWith(context, -6);
    // The subquery is compiled in a pushed slot, read back as slotAt(1), and popped below.
    query.compileWith(context.pushSlot(), -6);
    unifyArgs(context, 2);

    // Bit 0x40000000 of the merged type word marks the cursor temporary, and the mask 0xbfffffff
    // keeps it out of flags.
    temporary = (context.current.typeWord & 0x40000000) != 0;
    // Recompiling (new parameter values) builds the sorted subquery again.
    prepared = false;
    flags = TypeInfo.mergeTypes(context.current.typeWord & 0xbfffffff,
                                context.slotAt(1).typeWord);
    typeCode = context.current.typeCode;
    subType = context.current.subType;
    context.popSlots(1);

    topInfo.setType(11);
    topInfo.typeWord = flags;
    return this;
  }

  void reportMismatch(TypeInfo ti, TypeInfo ti1) {
    QueryError.throwWrongOperatorTypes2(position, op, ti, ti1);
  }

  boolean rangesMatch(TypeInfo tl, TypeInfo tr) {
    return CompareExpr.comparableTypes(op, tl, tr);
  }

  PredicateExpr(int pv, boolean negated, int ec, Expr l, Query query) {
    super(pv);
    this.negated = negated;
    this.op = ec;
    this.operand = l;
    this.query = query;
  }
}
