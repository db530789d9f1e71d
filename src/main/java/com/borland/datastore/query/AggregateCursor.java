/*
 * Computes aggregate results over the rows of a SqlGroupCursor, for queries with or without group
 * keys. The overrides resetAccumulators, accumulate and calc share the arrays accumulators and
 * counts, which are indexed like exprs: resetting clears them, accumulating folds the current
 * source row into them, and calc turns them into the value of one output column. The constructor
 * builds the output columns, with key columns first unless trueAggregate, and then hands
 * everything to super.init. first and next together make an aggregate without group keys yield
 * exactly one row over empty input.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlGroupCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

class AggregateCursor
    extends SqlGroupCursor {
  /**
   * Slot i holds the running sum, minimum or maximum for aggregate i; counts[i] holds the number
   * of non-null values it has seen, or of rows for entries past aggregateCount.
   */
  private Variant[] accumulators;
  private int[] counts;

  private AggregateExpr[] exprs;

  /**
   * Number of leading key columns in the output: 0 when trueAggregate, otherwise keyCount, so
   * output column c belongs to aggregate c - columnOffset.
   */
  private int columnOffset;

  private Column[] columns;

  /**
   * Set by first when it makes the single row for empty input, and used up by the next call to
   * next.
   */
  private boolean pendingAggregateRow;
  /**
   * True when the keys do not match and the first aggregate is DISTINCT.
   */
  private boolean skipFirstRow;

  /**
   * Aggregates at or past this index are only counted per row in accumulate.
   */
  private int aggregateCount;
  private int keyCount;

  @Override
  public void dump() {
  }

  @Override
  protected void calc(int column, Variant result) {
    // Key columns give a negative index and are left for the base class to fill.
    int index = column - columnOffset;

    if (index >= 0) {
      switch (exprs[index].aggregateOp) {
        case 96: // sum
          result.setVariant(accumulators[index]);
          break;
        case 97: // min
        case 98: // max
          result.setVariant(accumulators[index]);
          break;
        case 95: // average
          // Average divides the sum by the count of non-null values, for example 10 over 4 values
          // gives 2.5; with no such values the result is null.
          if (counts[index] == 0) {
            result.setAssignedNull();
          }
          else {
            result.setDouble(accumulators[index].getAsDouble()
                             / counts[index]);
          }
          break;
        case 99: // count
          result.setInt(counts[index]);
          break;
      }
    }
  }

  @Override
  protected void accumulate() {
    // With skipFirstRow and the inherited sameColumnData both set, aggregate 0 is left as is for
    // this row while the others are still updated.
    for (int i = (skipFirstRow && sameColumnData) ? 1 : 0;
         i < aggregateCount; i++) {
      AggregateExpr def = exprs[i];
      int col = i + columnOffset;
      Variant acc = accumulators[i];
      // The source cursor's columns are laid out like the output, so aggregate i reads column i +
      // columnOffset.
      Variant val = cursor.getValue(col);

      switch (def.aggregateOp) {
        case 96:
        case 95:
          // Nulls are skipped, and the first non-null value is copied rather than added, so the
          // sum never starts from null.
          if (!val.isNull()) {
            counts[i]++;
            if (acc.isNull()) {
              acc.setVariant(val);
            }
            else {
              acc.add(val, acc);
            }
          }
          break;
        case 97:
        case 98:
          // An empty accumulator takes the value even if it is null, and a later null never
          // replaces a value; for example with acc 5 and val 3 the comparison is positive, so min
          // takes 3 and max keeps 5.
          if (!acc.isNull()) {
            if (!val.isNull()) {
              int ir = acc.compareTo(val);
              if ( (ir > 0 && def.aggregateOp == 97)
                  || (ir < 0 && def.aggregateOp == 98)) {
                acc.setVariant(val);
              }
            }
          }
          else {
            acc.setVariant(val);
          }
          break;
        case 99:
          if (!val.isNull()) {
            counts[i]++;
          }
          break;
      }
    }

    // Entries past aggregateCount count every row, nulls included.
    for (int j = aggregateCount; j < exprs.length; j++) {
      counts[j]++;
    }
  }

  @Override
  protected void resetAccumulators() {
    for (int i = 0; i < exprs.length; i++) {
      accumulators[i].setAssignedNull();
      counts[i] = 0;
    }
  }

  @Override
  public Column[] getColumns() {
    return columns;
  }

  public boolean next() {
    // The row made by first has already been seen, so the cursor ends without asking the base
    // class.
    if (pendingAggregateRow) {
      pendingAggregateRow = false;
      return false;
    }
    return super.next();
  }

  /**
   * Even on empty input without group keys this returns true, with one row of reset accumulators. pendingAggregateRow
   * then makes the next call to next return false.
   */
  public boolean first() {
    if (super.first()) {
      pendingAggregateRow = false;
    }
    else if (keyCount > 0) {
      return false; // no groups in empty input: only an aggregate without GROUP BY gives a row
    }
    else {
      // With null accumulators and zero counts, count columns give 0 and sum, average, min and max
      // give null.
      pendingAggregateRow = true;
      resetAccumulators();
      calc();
    }
    return true;
  }

  AggregateCursor(Cursor source, EvalContext ctxt, int aggregateCount, int keyCount,
                  Expr[] orderings, boolean keysMatch, boolean trueAggregate) {
    // One output column per aggregate, plus the keyCount key columns unless trueAggregate.
    int columnWidth = orderings.length;
    if (!trueAggregate) {
      columnWidth += keyCount;
    }

    exprs = new AggregateExpr[orderings.length];
    columnOffset = 0;
    accumulators = new Variant[orderings.length];
    counts = new int[orderings.length];
    columns = new Column[columnWidth];
    this.aggregateCount = aggregateCount;
    this.keyCount = keyCount;

    // Each entry of the mapping is set to -1 by this constructor.
    int[] mapping = new int[columnWidth];

    if (!trueAggregate) {
      columnOffset = keyCount;
      Column[] sourceColumns = source.getColumns();
      // Key columns are the source's first keyCount columns, reused as they are.
      for (int i = 0; i < keyCount; i++) {
        mapping[i] = -1;
        columns[i] = sourceColumns[i];
      }
    }

    for (int i = 0; i < orderings.length; i++) {
      exprs[i] = orderings[i].asRange();
      int index = columnOffset + i;
      mapping[index] = -1;
      // Aggregate columns are named AGG0, AGG1 and so on, with the type and scale fixed when the
      // expression was compiled.
      columns[index] = new Column("AGG" + String.valueOf(i), null, exprs[i].typeCode);
      columns[index].setScale(exprs[i].subType);
      accumulators[i] = new Variant();
    }
    // Reads exprs[0], so at least one ordering is required.
    skipFirstRow = (!keysMatch && exprs[0].distinct);
    super.init(ctxt.connection, source, keyCount, mapping, orderings.length,
         columns, skipFirstRow, trueAggregate);
    ctxt.sqlHelp.setBlobUser(this);
  }
}
