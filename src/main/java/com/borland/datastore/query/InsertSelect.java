/*
 * Compiles and runs an insert that copies the rows of a source query into a target table.
 * Compilation binds the target, checks column counts and, given an explicit column list,
 * rearranges the source select list into target column order. It then fills missing columns with
 * defaults and coerces mismatched types. Evaluation opens the source, copies it to a temporary
 * result when it is not a table, locks the target, appends all rows, and stores the appended count
 * that getKind returns.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class InsertSelect extends QueryNode
{
  Query sourcePlan;
  Query targetPlan;
  Expr[] sourceExprs;
  Expr[] targetExprs;
  int appendedRow;

  Expr[] getArgs()
  {
    return sourceExprs;
  }

  void writeTo(SqlWriter buf, int outerPrec)
  {
    buf.appendCode(103);
    buf.appendCode(104);
    targetPlan.writeTo(buf, 0);

    // The column list is written only while targetExprs is set; rebuildTargets clears it during
    // compilation.
    if (targetExprs != null)
    {
      buf.appendCode(13);
      for(int i = 0; i < targetExprs.length; ++i)
      {
        if (i > 0)
          buf.appendCode(11);
        targetExprs[i].writeTo(buf, 0);
      }
      buf.appendCode(14);
    }
    sourcePlan.writeTo(buf, 0);
  }

  void evaluate(EvalContext context)
  {
    context.state.lockTables(true);
    AliasSpec tableAlias = targetPlan.asSortSpec();
    TableObj target = tableAlias.table;
    String targetName = tableAlias.columnName.toString();

    Cursor source;
    Cursor sourceCur;
    sourceCur = source = sourcePlan.openCursor(context);

    // A source that is not a table is first copied to a temporary result before being appended.
    if (!sourceCur.isTable())
      sourceCur = context.state.openTempResult(context, source, true, false);
    context.sqlHelp.setTableBusy(target.getDataSet(), true);
    try
    {
      context.sqlHelp.lock(target.getDataSet(), 162);

      appendedRow = context.sqlHelp.append(targetName, sourceCur);
      context.addCount(appendedRow);
      sourceCur.close();
    }
    finally
    {
      // The busy flag is cleared even when locking or appending throws.
      context.sqlHelp.setTableBusy(target.getDataSet(), false);
    }
  }

  int getKind()
  {
    return appendedRow;
  }

  Expr compileWith(CompileContext context, int hint)
  {
    // The target stays pushed while its column list and the source are compiled, so those
    // references resolve against it.
    context.push(targetPlan, -7);
    targetPlan.planInternal(context, -9);
    applyToAll(this.targetExprs, context, -6);
    sourcePlan.compileWith(context, -7);
    context.pop(targetPlan, -7);

    ColumnSet mdTd = targetPlan.getDescriptor();
    ColumnSet mdSd = sourcePlan.getDescriptor();

    if (targetExprs != null)
    {
      // With a column list, the list length must equal the source width; otherwise the target and
      // source widths must match.
      if (targetExprs.length != mdSd.columns.length)
        QueryError.throwMismatchColumnCount(position);
      // Called for its checks against duplicate columns and internal-row references.
      buildColumnMask(targetPlan, targetExprs);
      rebuildTargets(context);
    }
    else
      if (mdTd.columns.length != mdSd.columns.length)
        QueryError.throwMismatchColumnCount(position);
    resolveColumns(context);
    return this;
  }

  private final void rebuildTargets(CompileContext context)
  {
    ColumnSet md = targetPlan.getDescriptor();
    int nDesired = md.columns.length;
    // If the list names every target column in order, the source is kept as is. Otherwise each
    // source item moves to its target column's position. For example, target (a,b,c) with list
    // (c,a) puts item 0 at 2 and item 1 at 0, leaving position 1 null for resolveColumns to fill
    // with a default.
    if (nDesired != targetExprs.length ||
        !isIdentityMapping())
    {
      SelectQuery el = sourcePlan.asSelectQuery();
      // A source that is not a plain select is first wrapped in one, so its select list can be
      // rearranged.
      if (el == null)
        sourcePlan = el = buildSourceStep(context);
      Expr[] newExprs = new Expr[nDesired];
      ColumnVar[] newVars = new ColumnVar[nDesired];

      ColumnSet fmt = sourcePlan.getDescriptor();

      for(int i = 0; i < targetExprs.length; ++i)
      {
        int index = targetExprs[i].getResultSpec().
            tableRef.columnIndex;

        newExprs[index] = el.selectList[i];
        newVars[index] = new ColumnVar(fmt.columns[i]);
      }

      el.selectList = newExprs;
      el.columnSet =
          new ColumnSet(InternedString.SUBTABLE_MARKER,
                        el, context.nextCounter(), newVars);
    }
    targetExprs = null;
  }

  /**
   * test if target columns are all provided in the correct, non-reordered
   * sequence.
   * @return boolean
   */
  private final boolean isIdentityMapping()
  {
    for (int i = 0; i < targetExprs.length; ++i)
    {
      int index = targetExprs[i].getResultSpec().
          tableRef.columnIndex;
      if (i != index)
        return false;
    }
    return true;
  }

  private final SelectQuery buildSourceStep(CompileContext context)
  {
    ColumnSet mdFmt = sourcePlan.getDescriptor();
    SelectQuery el =
        context.session.select(0, false, null, null, null, null,
                                       null, null).asSelectQuery();
    // The new select reads each column of the old source, referenced by its alias.
    el.sources = new Query[] {sourcePlan};

    el.selectList = new Expr[mdFmt.columns.length];

    for (int i = 0; i < mdFmt.columns.length; ++i)
    {
      Expr col = context.session.columnRef(0, ( (ColumnNode)mdFmt.
          columns[i]).alias, null, null, null);
      // bound to its source column here: a name two source columns share finds only the first
      ((ColumnExpr) col).tableRef = mdFmt.columns[i];
      ((ColumnExpr) col).correspondingTableExpr = sourcePlan;
      el.selectList[i] = context.session.selectItem(0, col, (InternedString)null);
    }
    el.compileWith(context, -7);
    return el;
  }

  private void resolveColumns(CompileContext context)
  {
    SelectQuery el2 = sourcePlan.asSelectQuery();

    ColumnSet mdTd = targetPlan.getDescriptor();
    ColumnSet mdSd = sourcePlan.getDescriptor();

    int nCount = mdTd.columns.length;
    for (int i = 0; i < nCount; ++i)
    {
      ColumnVar cTd = mdTd.columns[i];
      ColumnVar cSd = mdSd.columns[i];
      // A null source column means the insert did not name this target column, so the target's
      // default expression is compiled in its place.
      if (cSd == null)
      {
        Expr defaultExpr = Expr.fromColumnDefault(context.context, cTd);
        Expr expr2 = context.session.selectItem(0, defaultExpr, (InternedString)
                                           null);
        el2.selectList[i] = expr2.compileWith(context, cTd.type.category);
        expr2.asGroup().aliasInfo.copyFrom(cTd.type);
      }
      else
      {
        // Supplying a value for an autoincrement target column is an error.
        if (cTd.column.isAutoIncrement())
          QueryError.throwCannotUseAutoincrement(position);
        if (el2 != null)
          el2.selectList[i].applyDefault(cTd, true);
        if (!cTd.type.isAssignableFrom(cSd.type))
        {
          QueryError.throwCannotAssignTypes(position, cTd.type.typeName(),
                                            cSd.type.typeName());
        }
        else if (cTd.type.typeCode != cSd.type.typeCode
                 || cTd.type.subType != cSd.type.subType)
        {
          if (el2 == null)
          {
            sourcePlan = el2 = buildSourceStep(context);
          }
          ExprNode en = el2.selectList[i].asGroup();
          en.source = en.source.coerceRange(context, cSd.type, cTd.type);
          en.aliasInfo.copyFrom(cTd.type);
        }
      }
    }
  }

  private final void remapExprs(SelectQuery el2)
  {
    Expr[] newExprs = new Expr[targetPlan.getDescriptor().columns.
        length];
    for (int i = 0; i < targetExprs.length; ++i)
    {
      int index = targetExprs[i].getResultSpec().tableRef.
          columnIndex;
      newExprs[index] = el2.selectList[i];
    }
    targetExprs = null;
    el2.selectList = newExprs;
  }

  static byte[] buildColumnMask(Query targetPlan, Expr[] targetExprs)
  {
    // Each target column gets one byte, set to 1 when named. A second mention of a column, or a
    // reference resolved from a cursor's internal row, raises an error.
    byte[] requiredColumns = new byte[targetPlan.getDescriptor().columns.
        length];
    for (int i = 0; i < targetExprs.length; ++i)
    {
      Expr targetCol = targetExprs[i];
      ColumnExpr ce = targetCol.getResultSpec();
      if (ce.isResolvedFromCursor())
        QueryError.throwCannotUseInternalRow(ce.position);
      if (requiredColumns[ce.tableRef.columnIndex] > 0)
        QueryError.throwColumnSpecifiedTwice(ce.position);
      requiredColumns[ce.tableRef.columnIndex] = 1;
    }
    return requiredColumns;
  }

  InsertSelect(int position, Query targetTable, ExprList targetExprs,
               Query selectStatement, ExprList sourceExprs)
  {
    super(position);
    this.targetPlan = targetTable;
    // Both expression lists are converted to arrays.
    this.targetExprs = ExprList.toExprArray(targetExprs);
    sourcePlan = selectStatement;
    this.sourceExprs = ExprList.toExprArray(sourceExprs);
  }
}
