/*
 * Combines the rows of two queries by a set operation. planInternal compiles both inputs, checks
 * that they have the same number of columns with assignable types, and builds one shared column
 * set, clearing columnsMatch when any pair needs a widened type. openCursor depends on that: it
 * opens both inputs, projects them onto the shared columns when they differ, sorts both on every
 * column unless setOp is 142 with all, and hands the pair to a set cursor. writeTo emits left, the
 * operator, code 79 when all is set, and right.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.SortDescriptor;

class SetQuery extends Query
{
  Query left;
  Query right;
  int setOp;
  boolean all;
  ColumnSet columnSet;
  Column[] columns;

  /**
   * Set by planInternal; true only when every column pair had equal type code, subtype and
   * precision.
   */
  boolean columnsMatch;

  Cursor openCursor(EvalContext context)
  {
    Cursor[] es = new Cursor[2];
    boolean ok = false;

    try
    {
      es[0] = left.openCursor(context);
      es[1] = right.openCursor(context);

      int setOp = this.setOp;
      boolean all = this.all;

      // Fetched on the first open and reused on later ones.
      if (this.columns == null)
        this.columns = columnSet.getColumns();

      // Each side is wrapped in a cursor that reads every column through the shared column set, so
      // both inputs deliver the unified types.
      if (!columnsMatch)
      {
        Expr[] tmp = new Expr[columns.length];

        for (int i = 0; i < columns.length; ++i)
        {
          ColumnExpr tmp2 = context.owner.columnRef(position, (InternedString) null,
              (InternedString) null, (InternedString) null,
              (InternedString) null).getResultSpec();

          tmp2.tableRef = columnSet.columns[i];
          tmp[i] = context.owner.selectItem(position, tmp2, columnSet.columns[i].alias);
        }

        es[0] = new ExprCursor(es[0], context, tmp, null, false, false);
        es[1] = new ExprCursor(es[1], context, tmp, null, false, false);
      }

      // Both inputs get the same descriptor, keyed on all columns in order with flag 1 each; only
      // setOp 142 with all skips the sort.
      if (setOp != 142 || !all)
      {
        SortDescriptor tmp = new SortDescriptor(null, null, null, false, false, null);
        int[] tmp2 = new int[columns.length];
        int[] tmp3 = new int[columns.length];
        int i;

        for (i = 0; i < columns.length; ++i)
        {
          tmp2[i] = i;
          tmp3[i] = 1;
        }

        Cursor c = es[0];

        es[0] = context.sqlHelp.createSortCursor(c, columns, columns, tmp,
            tmp2, tmp3, true, false, true);
        // The unsorted input is closed once its sorted replacement exists, so es[0] now holds the
        // sort cursor.
        c.close();

        c = es[1];
        es[1] = context.sqlHelp.createSortCursor(c, columns, columns, tmp,
            tmp2, tmp3, true, false, true);
        c.close();
      }

      int op = 1;

      // Maps setOp to the set cursor's operation: 163 gives 3, 164 gives 2, any other value 1.
      switch (setOp)
      {
        case 163:
          op = 3;
          break;
        case 164:
          op = 2;
          break;
        default:
          op = 1;
          break;
      }

      Cursor set = context.sqlHelp.createSetCursor(columns, es[0], es[1], op, all);
      // On success the inputs stay open for the returned set cursor; on any throw before this,
      // finally closes whichever inputs, wrapped or sorted, were opened.
      ok = true;
      return set;
    }
    finally
    {
      if (!ok)
      {
        if (es[0] != null)
          es[0].close();

        if (es[1] != null)
          es[1].close();
      }
    }
  }

  InternedString getToken()
  {
    return null;
  }

  ColumnSet getDescriptor()
  {
    return columnSet;
  }

  /**
   * Left empty, so a visiting planner gets no callbacks from this node.
   */
  void accept(QueryPlanner visitor)
  {
  }

  void planInternal(CompileContext ctx, int flags)
  {
    left.compileWith(ctx, 0xFFFFFFF9);
    right.compileWith(ctx, 0xFFFFFFF9);

    // The column set is rebuilt on the first plan and whenever ctx.enabled is set; otherwise the
    // earlier set and columnsMatch stay.
    if (columnSet == null || ctx.enabled)
    {
      int base = ctx.nextCounter();
      ColumnSet set1 = left.getDescriptor();
      ColumnSet set2 = right.getDescriptor();

      if (set1.columns.length != set2.columns.length)
        QueryError.throwDifferentDegree(position, setOp);

      columnsMatch = true;

      ColumnVar[] cols = new ColumnVar[set1.columns.length];

      for (int i = 0; i < cols.length; ++i)
      {
        ColumnVar col1 = set1.columns[i];
        ColumnVar col2 = set2.columns[i];
        TypeInfo type1 = col1.type;
        TypeInfo type2 = col2.type;

        if (!type1.isAssignableFrom(type2))
          QueryError.throwIncompatibleTypes(position, setOp, i + 1, type1.typeCode, type2.typeCode);

        cols[i] = unify(col1, col2, base);
      }

      columnSet = new ColumnSet(InternedString.SUBTABLE_MARKER, this, base, cols);
    }
  }

  /**
   * Merges one column pair into a ColumnVar named like the left column. Equal type code, subtype
   * and precision reuse the left type and Column; otherwise integral pairs take the larger type
   * code and subtype, other numeric pairs become 6 if both are 6 and 7 if not, a pair with code 18
   * becomes 12, and other mixes keep the left type. Precision is -1 without a Column, so 10 and -1
   * give a new Column of precision 10.
   */
  private ColumnVar unify(ColumnVar col1, ColumnVar col2, int base)
  {
    TypeInfo type = null;
    Column column = null;
    TypeInfo type1 = col1.type;
    TypeInfo type2 = col2.type;

    int precision1 = col1.column != null ? col1.column.getPrecision() : -1;
    int precision2 = col2.column != null ? col2.column.getPrecision() : -1;

    if (type1.typeCode == type2.typeCode && type1.subType == type2.subType && precision1 == precision2)
    {
      type = type1;
      column = col1.column;
    }
    else
    {
      columnsMatch = false;

      if (type1.isNumeric() && type2.isNumeric())
      {
        type = new TypeInfo();

        if (type1.isIntegralType() && type2.isIntegralType())
        {
          type.category = -3;
          type.typeCode = Math.max(type1.typeCode, type2.typeCode);
          type.subType = Math.max(type1.subType, type2.subType);
        }
        else
        {
          type.typeCode = (type1.typeCode == 6 && type2.typeCode == 6) ? 6 : 7;
          type.category = -4;
          type.subType = 0;
        }
      }
      else if (type1.typeCode != 18 && type2.typeCode != 18)
        type = type1;
      else
      {
        type = new TypeInfo();
        type.category = 12;
        type.typeCode = 12;
        type.subType = 0;
      }

      column = new Column();
      column.setColumnName(col1.getColumn().getColumnName());
      column.setDataType(type.typeCode);
      column.setPrecision(Math.max(precision1, precision2));
      column.setScale(type.subType);
    }

    return new ColumnVar(col1.alias, type, column, col1.columnIndex, base);
  }

  void writeTo(SqlWriter w, int level)
  {
    // Both inputs are written at level 2 for setOp 164 and at 1 otherwise.
    int r = setOp == 164 ? 2 : 1;

    writeCastIfGreater(w, level, r);
    left.writeTo(w, r);
    w.appendCode(setOp);

    if (all)
      w.appendCode(79);

    right.writeTo(w, r);
    writeNotIfGreater(w, level, r);
  }

  SetQuery(int position, int setOp, boolean all, Query left, Query right)
  {
    super(position);

    this.left = left;
    this.right = right;
    this.setOp = setOp;
    this.all = all;
  }
}
