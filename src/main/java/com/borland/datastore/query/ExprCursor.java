/*
 * Wraps a source cursor as a calculated cursor whose columns are plain source columns, internal
 * row numbers or computed expressions, with an optional row filter. Each constructor builds the
 * column definitions and a source index per output column, then hands both to init. During next
 * and first, rows failing the filter are rejected and calc fills the computed columns. Expressions
 * read column values back through getValue, because acceptRow installs this cursor as the
 * evaluation frame. matchesSource caches whether the filter and computed columns could be handled
 * by the source itself.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class ExprCursor extends SqlCalcCursor implements ValueProvider
{
  Cursor sourceCursor;
  /**
   * One entry per output column when present; a null entry marks a column that is not computed
   * from an expression.
   */
  private Expr[] computedExprs;
  private Expr filter;
  private int[] columnIndexes;
  /**
   * Only used while a constructor builds the mapping; it is set to null once init has consumed it.
   */
  private int[] sourceIndexes;
  private Column[] columnDefs;
  private int computedCount;
  EvalContext context;
  /**
   * Used only by getValue to translate column positions for the composite layout built by the
   * outer/inner constructor.
   */
  private int shift, splitIndex;
  boolean useRowIndex;
  /**
   * Caches only a true result, so a failed pushdown check is repeated on the next call.
   */
  private boolean filterMatched;

  final boolean matchesSource(Cursor c)
  {
    if (c != sourceCursor)
      return false;
    if (!filterMatched)
      filterMatched = checkPushdown();
    return filterMatched;
  }

  /**
   * A filter is pushable if both operands of its binary form are column
   * references or have no flags set, or if it combines two pushable filters.
   * @param extr Expr
   * @return boolean
   */
  private final boolean isPushable(Expr extr)
  {
    BinaryExpr eo = extr.asOperandAlt();
    if (eo != null)
    {
      // An operand with flags set is acceptable only when it resolves to a plain column reference.
      if (eo.left.flags != 0 && eo.left.getResultSpec() == null)
        return false;
      if (eo.right.flags != 0 && eo.right.getResultSpec() == null)
        return false;
      return true;
    }
    BinaryExpr ef = extr.asFunction();
    if (ef != null)
    {
      return isPushable(ef.left) && isPushable(ef.right);
    }
    // Expressions that are neither a binary operand form nor a combining function are never
    // pushable.
    return false;
  }

  private final boolean checkPushdown()
  {
    // Each computed column must be a direct source column without indirection, or carry a zero
    // type value, before the filter is considered.
    if (computedCount > 0)
    {
      // Computed columns without an expression array, such as internal-row columns, block
      // pushdown.
      if (computedExprs == null)
        return false;
      for (int i = 0; i < computedExprs.length; ++i)
      {
        if (computedExprs[i] == null)
          return false;
        Expr c = computedExprs[i].asJoin().getSource();
        ColumnExpr columnExpr = c.getResultSpec();
        if ((columnExpr == null || columnExpr.tableRef.expr != null) &&
            !TypeInfo.isZeroValue(c.flags))
          return false;
      }
    }
    return filter == null || isPushable(filter);
  }

  public String name()
  {
    return sourceCursor.name();
  }

  public void dump()
  {}

  final boolean isPlainColumn(int index)
  {
    // A negative index is never plain; otherwise the column is plain when it has no expression.
    return index >= 0 && (computedExprs == null || computedExprs[index] == null);
  }

  final void setFilter(Expr filter)
  {
    this.filter = filter;
  }

  final Expr getFilter()
  {
    return filter;
  }

  final void rebind(Cursor source, int nDependentColumns)
  {
    // This must be read before sourceCursor is replaced. For example, with an old source of 10
    // columns and 4 mapped indexes, the offset is 6, so 2 dependent columns map to 10 and 11.
    int columnOffset = sourceCursor.getColumnCount() - columnIndexes.length;
    int[] newIndexes = new int[nDependentColumns + columnIndexes.length];

    System.arraycopy(columnIndexes, 0, newIndexes, 0, columnIndexes.length);
    for (int i = columnIndexes.length; i < newIndexes.length; ++i)
      newIndexes[i] = i + columnOffset;

    sourceCursor = source;
    columnIndexes = newIndexes;

    // Clearing the cache forces getColumns to rebuild the definitions before init runs against the
    // new source.
    columnDefs = null;
    getColumns();
    init(context.connection, source, columnIndexes,
         computedCount, columnDefs, false);
  }

  final Cursor getSourceCursor()
  {
    return sourceCursor;
  }

  // ValueProvider implementation
  public Variant getAggValue(int index)
  {
    return sourceCursor.getValue(index);
  }

  public Variant getValue(ColumnVar cv)
  {
    // map the column wrt shift & splitIndex
    int index = useRowIndex ? cv.offset : cv.columnIndex;
    // In the composite layout, positions before splitIndex fall back to the column index. Later
    // positions move by shift minus splitIndex; for example, with splitIndex 3 and shift 5, offset
    // 4 becomes 6.
    if (shift > 0)
    {
      if (index >= splitIndex)
        index += shift - splitIndex;
      else
        index = cv.columnIndex;
    }
    if (index >= 0)
      if (cv.expr == null)
        return sourceCursor.getValue(index);
      else
      {
        cv.expr.evaluate(context);
        return context.current;
      }
    // A negative index denotes an internal row. -1 - index turns -1 into 0 and -2 into 1 when
    // asking the source for the row.
    context.current.setLong(sourceCursor.getThisInternalRow( -1 - index));
    return context.current;
  }

  public int getRowCount()
  {
    // Returns -1 as an unknown count when the source has rows, since the filter may drop some;
    // returns 0 otherwise.
    if (sourceCursor != null && sourceCursor.getRowCount() != 0)
      return -1;
    return 0;
  }

  public void close()
  {
    super.close();
    if (!matchesSource(sourceCursor))
      sourceCursor = null;
  }

  public int getEstimatedRowCount()
  {
    int est = sourceCursor == null ? 0 : sourceCursor.getEstimatedRowCount();
    // A filter is assumed to keep about half the rows, so an estimate of 9 becomes 4; estimates of
    // 0 or 1 are kept.
    if (filter != null && est > 1)
      est >>= 1;
    return est;
  }

  public Column[] getColumns()
  {
    if (columnDefs != null)
      return columnDefs;

    // With expressions, a source Column is reused only if its name matches and its ordinal is
    // above every ordinal reused so far. Any other column gets a fresh definition built from the
    // expression type.
    if (computedExprs != null)
    {
      columnDefs = new Column[computedExprs.length];
      int maxOrd = -1;
      for (int i = 0; i < computedExprs.length; ++i)
      {
        ResultColumn ex2 = computedExprs[i].asJoin();
        String name = ex2.getName(i);

        Column c = ex2.getColumn();
        int ordinal;
        if (c != null && (ordinal = c.getOrdinal()) > maxOrd &&
            c.getColumnName().equals(name))
        {
          maxOrd = ordinal;
          columnDefs[i] = c;
        }
        else
        {
          TypeInfo tInfo = ex2.getType();
          columnDefs[i] = new Column(name, null, tInfo.typeCode);
          // Without a source column, precision defaults to -1 and inline size to 0.
          columnDefs[i].setPrecision((c == null) ? -1 : c.getPrecision());
          columnDefs[i].setMaxInline((c == null) ? 0 : c.getMaxInline());
          columnDefs[i].setScale(tInfo.subType);
        }
      }
      return columnDefs;
    }

    // Without expressions, each index outside the source becomes an internal-row column. Its index
    // is rewritten to -1, in the array that was passed in, and it is counted as computed.
    computedCount = 0;
    Column[] iDesc = sourceCursor.getColumns();
    columnDefs = new Column[columnIndexes.length];
    for (int i = 0; i < columnIndexes.length; ++i)
    {
      int colIndex = columnIndexes[i];
      if (colIndex < 0 || colIndex >= iDesc.length)
      {
        columnDefs[i] = new Column(InternedString.INTERNALROW.toString(), null,
                                   5);
        columnIndexes[i] = -1;
        ++computedCount;
      }
      else
        columnDefs[i] = iDesc[colIndex];
    }
    return columnDefs;
  }

  public void calc(int columnIndex, Variant v)
  {
    // Columns without an expression receive the source's current internal row.
    if (computedExprs == null)
    {
      v.setLong(sourceCursor.getThisInternalRow(0));
    }
    else
    {
      Ast expr = computedExprs[columnIndex];
      if (expr == null)
        v.setLong(sourceCursor.getThisInternalRow(0));
      else
      {
        expr.evaluate(context);
        // The expression leaves its result in context.current, which later evaluations reuse, so
        // it is transferred into v here.
        v.setVariant(context.current);
      }
    }
  }

  private final boolean acceptRow()
  {
    // Installing this cursor as the frame makes column variables in the filter and in the
    // expressions resolve through getValue.
    context.setFrame((ValueProvider) this);
    if (filter != null)
    {
      filter.evaluate(context);
      if (!context.current.getBoolean())
      {
        // Rejected rows are reported back to the source before the caller moves on.
        sourceCursor.rejectRow();
        return false;
      }
    }
    if (computedCount > 0)
      calc();
    return true;
  }

  public boolean next()
  {
    if (sourceCursor == null)
      return false;
    for (;;)
    {
      // Keeps advancing the source until a row passes acceptRow or the source runs out.
      if (!sourceCursor.next())
        return false;
      if (acceptRow())
        break;
    }
    return true;
  }

  public boolean first()
  {
    if (sourceCursor == null)
      return false;
    if (!sourceCursor.first())
      return false;
    // If the first source row is rejected, the scan continues through next.
    return acceptRow() ? true : next();
  }

  /**
   * Constructor that maps each column to a source column index; indexes
   * outside the source become internal row columns.
   * @param source Cursor
   */
  ExprCursor(Cursor source, EvalContext context, int[] srcIndexes, Expr filter,
             boolean useMagicInternalRow)
  {
    sourceCursor = source;
    this.filter = filter;
    this.context = context;
    columnIndexes = srcIndexes;
    useRowIndex = useMagicInternalRow;
    // getColumns runs before init so that computedCount counts the out-of-range indexes.
    getColumns();
    init(context.connection, source, columnIndexes, computedCount,
         columnDefs, false);
  }

  /**
   * Maps a run of consecutive source columns.
   */
  private final void mapColumns(int startIndex, int count, int start)
  {
    Column[] src = sourceCursor.getColumns();
    for (int i = 0; i < count; ++i)
    {
      // For example, startIndex 2, count 3 and start 5 place source columns 5, 6 and 7 at
      // positions 2, 3 and 4.
      sourceIndexes[i + startIndex] = i + start;
      columnDefs[i + startIndex] = src[i + start];
    }
  }

  private final void mapColumnList(int startIndex, TdList list, int start)
  {
    int count = list.count;
    Column[] src = sourceCursor.getColumns();
    for (int i = 0; i < count; ++i)
    {
      ColumnVar cv = list.items[i];
      if (cv.columnIndex >= 0)
        columnDefs[i + startIndex] = src[cv.columnIndex + start];
      else
      {
        // A negative column index becomes an internal-row column and counts as computed.
        ++computedCount;
        columnDefs[i + startIndex] = new Column(InternedString.INTERNALROW.toString(),
            null, 5);
      }
      // Only a nonnegative index has start added; a negative internal-row index is stored as is.
      sourceIndexes[i + startIndex] = cv.columnIndex >= 0 ? cv.columnIndex + start :
          cv.columnIndex;
    }
  }

  private final void mapComputed(TdList list)
  {
    int count = list.count;
    Column[] src = sourceCursor.getColumns();
    for (int i = 0; i < count; ++i)
    {
      ColumnVar cv = list.items[i];
      if (cv.expr == null)
      {
        // attach to source column or internal row
        if (cv.columnIndex >= 0)
          columnDefs[i] = src[cv.columnIndex];
        else
        {
          ++computedCount;
          columnDefs[i] = new Column(InternedString.INTERNALROW.toString(),
                                     null,
                                     5);

        }
        sourceIndexes[i] = cv.columnIndex;
      }
      else
      {
        // A column with an expression has no source index. Its definition takes its type code and
        // scale from the expression.
        sourceIndexes[i] = -1;
        ++computedCount;
        computedExprs[i] = cv.expr;
        TypeInfo tInfo = cv.expr.asJoin().getType();
        columnDefs[i] = new Column("LTEMP", null, tInfo.typeCode);
        columnDefs[i].setScale(tInfo.subType);
      }
    }
  }

  private final void allocate(int newWidth)
  {
    // All three arrays share one width, and the computed count restarts at zero for the mapping
    // helpers.
    columnDefs = new Column[newWidth];
    computedExprs = new Expr[newWidth];
    sourceIndexes = new int[newWidth];
    computedCount = 0;
  }

  /**
   * Constructor that presents the given column expressions over the source
   * cursor.
   * @param source Cursor
   * @param joinExpr Expr
   */
  ExprCursor(Cursor source, EvalContext context, Expr[] newColums, Expr joinExpr,
             boolean usePassThrough, boolean aliasedLocate)
  {
    sourceCursor = source;
    computedExprs = newColums;
    filter = joinExpr;
    this.context = context;
    useRowIndex = usePassThrough;

    Column[] sdf = getColumns();
    int[] usedIndexes = new int[newColums.length];
    int ineffective = 0;
    for (int i = 0; i < newColums.length; ++i)
    {
      ResultColumn join = newColums[i].asJoin();
      Expr srcExpr = join.getSource();
      ColumnExpr cve = srcExpr.getResultSpec();
      AggregateExpr expr = srcExpr.asRange();
      // A column reference is copied from the source only if it has a nonnegative index and no
      // indirection. Aggregates use their data index, and anything else is computed.
      if (cve != null && source != null)
      {
        int copyIndex = usePassThrough ? cve.tableRef.offset :
        cve.tableRef.columnIndex;
        if (copyIndex >= 0 && cve.tableRef.expr == null)
          usedIndexes[i] = copyIndex;
        else // detected internal row value or indirection
        {
          ++ineffective;
          usedIndexes[i] = -888; // marks a computed column
        }
      }
      else if (expr != null)
        usedIndexes[i] = expr.dataIndex;
      else
      {
        usedIndexes[i] = -1;
        ++ineffective;
      }
    }
    computedCount = ineffective;
    init(context.connection, source, usedIndexes, computedCount, sdf,
         aliasedLocate);
    // Registers this cursor with the SQL helper as a blob user, which attach repeats after
    // rebinding.
    context.sqlHelp.setBlobUser(this);
  }

  /**
   * Constructor that maps the columns of the given list over the source
   * cursor.
   * @param source Cursor
   * @param filter Expr
   */
  ExprCursor(Cursor source, EvalContext context, TdList newColums, Expr filter,
             boolean outputRowIndex)
  {
    sourceCursor = source;
    this.filter = filter;
    this.context = context;
    useRowIndex = outputRowIndex;

    allocate(newColums.count);

    mapComputed(newColums);

    init(context.connection, source, sourceIndexes, computedCount,
         columnDefs, false);
    // The index array is needed only by init, so it is dropped afterward.
    sourceIndexes = null;
  }

  /**
   * Constructor that maps the given list first, followed by a run of source
   * columns starting at outerCount.
   * @param outer Cursor
   */
  ExprCursor(Cursor outer, EvalContext context, TdList orderedExtention,
             int outerCount, int innerCount, Expr columnFilter)
  {
    sourceCursor = outer;
    filter = columnFilter;
    this.context = context;
    useRowIndex = true;
    // splitIndex and shift let getValue map positions at or beyond the list into the inner
    // columns, which start at outerCount.
    splitIndex = orderedExtention.count;
    shift = outerCount;

    // create a full composite column set
    allocate(orderedExtention.count + innerCount);

    // map indata from orderedExtension
    mapComputed(orderedExtention);

    // map new columns and pull data into extended buffer region
    mapColumns(orderedExtention.count, innerCount, outerCount);

    init(context.connection, outer, sourceIndexes, computedCount, columnDefs,
         false);
    sourceIndexes = null;
  }

  /**
   * Constructor that places a run of source columns first, followed by the
   * columns of the given list.
   * @param source Cursor
   * @param context EvalContext
   * @param ordered TdList
   * @param orderedIndex int
   * @param joinExpr Expr
   * @param useRowIndex boolean
   */
  ExprCursor(Cursor source, EvalContext context, TdList ordered,
             int extdIndex, int orderedIndex, Expr joinExpr, boolean
             useRowIndex, boolean updateable)
  {
    sourceCursor = source;
    filter = joinExpr;
    this.context = context;
    this.useRowIndex = useRowIndex;

    // create a full composite column set
    allocate(ordered.count + orderedIndex);

    // map ordered data from source columns
    mapColumns(0, orderedIndex, 0);

    // map all column computations
    mapColumnList(orderedIndex, ordered, orderedIndex);

    init(context.connection, source, sourceIndexes, computedCount, columnDefs,
         false);
    sourceIndexes = null;
  }

  /**
   * Rebinds this cursor to a new source cursor and context.
   * @param dataSource Cursor
   * @param context EvalContext
   */
  final void attach(Cursor dataSource, EvalContext context)
  {
    // Unlike rebind, this keeps the existing column definitions and mapping.
    this.sourceCursor = dataSource;
    this.context = context;
    context.sqlHelp.setBlobUser(this);
  }
}
