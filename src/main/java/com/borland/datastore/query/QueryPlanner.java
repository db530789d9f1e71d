/*
 * Plans a SELECT over one or more tables. Conditions arriving through add and addResidual are
 * split so that single-column comparisons on base tables land in per-table filter lists, and
 * initCursors turns those lists into index, range or locate cursors, cached per table in
 * navCursors and exposed through resultCursors. planSelect then wraps every table, including
 * derived tables from addDerivedTable, in an ExprCursor carrying its filter. It reduces the table
 * list to one cursor by in-memory master–detail joins, then index joins, then sort-merge joins,
 * and finally a cross product. Joined tables collapse into one position of tableCursors and
 * tableSlots, tableMap redirects each original table ordinal to its current position,
 * removeConsumed closes the gaps, and closeCursors releases the cached cursors and planCursor.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlIndexCursor;
import com.borland.datastore.SqlLocateCursor;
import com.borland.datastore.SqlNavCursor;
import com.borland.datastore.StoreCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

class QueryPlanner
  extends PlanBuilder
{
  QueryPlanner asNullCheck()
  {
    return this;
  }

  /**
   * Whole condition expression this planner was built for; clearIfUnused walks it again with
   * accept(this) to refill the condition lists, and planSelect appends it to the caller's list.
   */
  Expr owner;
  /**
   * Column variables per working table position, parallel to tableCursors; a join appends the
   * absorbed table's list to the surviving one and nulls the other. planSelect sets it to null
   * when there is only one table.
   */
  TdList[] tableSlots;
  /**
   * Column variables gathered by addColumnSlot, including the one each derived table adds;
   * planSelect distributes them into tableSlots by their ordinal.
   */
  TdList extraSlots;
  /**
   * One materialized cursor per derived table, in the order addDerivedTable opened them;
   * planSelect places entry n at table position baseTableCount + n.
   */
  Cursor[] derivedCursors;
  /**
   * Per base table, the cursor chooseCursor picked, or null when none; planSelect prefers it over
   * the table source's own cursor.
   */
  Cursor[] resultCursors;
  /**
   * Per base table, the conditions addTableFilter kept as index candidates, at most one per
   * column; allocated with baseTableCount entries on first use.
   */
  ExprList[] tableFilters;
  ExprList pendingFilter;
  /**
   * Working cursors, one per live table; the first tableCount entries are in use, and joins shrink
   * that count through removeConsumed.
   */
  Cursor[] tableCursors;
  /**
   * Per base table, the index or locate cursor kept between chooseCursor calls so that later calls
   * only rebind key values; closeCursors releases them.
   */
  SqlNavCursor[] navCursors;
  /**
   * Set when chooseCursor yields a cursor or a derived table is added; only clearIfUnused clears
   * it.
   */
  boolean planChanged;
  /**
   * Set when a key value evaluates to null, when a bound conversion returns 0, or when bindTo
   * returns null for two conditions on one column.
   */
  boolean hasNullKey;
  private int tableCount;
  /**
   * Estimated bytes per working table (row count times row size, capped at Integer.MAX_VALUE),
   * which joinInMemory weighs against the sort memory budget.
   */
  private int[] tableSizes;
  /**
   * Maps each original table ordinal to its current position in tableCursors; renameTable and
   * removeConsumed keep it current as tables merge and move.
   */
  private int[] tableMap;
  /**
   * Key count and condition indexes of the last key bound into keyVariants; chooseCursor copies
   * them into a cursor's exprIndexes when it has none.
   */
  private int keyCount;
  /**
   * Key values in two halves: low keys start at position 0 and high keys at 0 plus the key count
   * passed to bindExpr, which is why ensureKeyCapacity makes this array twice the length of
   * keyOrdinals.
   */
  private Variant[] keyVariants;
  private int[] keyOrdinals;
  /**
   * Final cursor built by planSelect; it is kept across calls and rebuilt only when more than one
   * table is left or its source cursor changed.
   */
  public ExprCursor planCursor;

  /**
   * Moves the given conditions into otherConds. When otherConds is null the list itself is
   * adopted; otherwise its items are appended and the given list is released, so the caller must
   * not use it afterwards.
   */
  final void mergePendingFilters(ExprList paramExprList)
  {
    if (this.otherConds == null)
    {
      this.otherConds = paramExprList;
    }
    else
    {
      this.otherConds.addAll(paramExprList);
      paramExprList.release();
    }
  }

  /**
   * Files an index-candidate condition under its table, found from the condition's flags. Only one
   * condition per column is kept: a second condition on the same column is merged into the stored
   * one with bindTo, and when that returns null the stored one stays as it was and hasNullKey is
   * set. For example, two conditions on column 4 of table 1 leave a single entry in
   * tableFilters[1].
   */
  final void addTableFilter(Expr paramExpr)
  {
    int i = TypeInfo.tableIndex(paramExpr.getFlags());

    // Allocated lazily; isIndexCandidate only passes conditions whose table index is below
    // baseTableCount, so the array always covers it.
    if (this.tableFilters == null)
      this.tableFilters = new ExprList[this.baseTableCount];

    if (this.tableFilters[i] == null) {
      this.tableFilters[i] = ExprList.acquire();
    }
    ExprList localExprList = this.tableFilters[i];
    int j = 0;
    while (j < localExprList.size) {
      if (localExprList.items[j].getResultType().tableRef.columnIndex ==
        paramExpr.getResultType().tableRef.columnIndex)
      {
        Expr localExpr = localExprList.items[j].bindTo(this.context, paramExpr);
        if (localExpr == null)
          this.hasNullKey = true;
        else {
          localExprList.items[j] = localExpr;
        }
        // Nulling the argument marks it as merged, so it is not appended after the loop.
        paramExpr = null;
        break;
      }
      j++;
    }

    if (paramExpr != null)
      this.tableFilters[i].add(paramExpr);
  }

  /**
   * A comparison of one column with a value, or a range on one column, of a base table that no
   * outer join makes inner: a candidate for an index of that table.
   */
  private final boolean isIndexCandidate(Expr paramExpr)
  {
    int i = TypeInfo.tableIndex(paramExpr.getFlags());
    return this.useIndex && TypeInfo.isPrimary(paramExpr.getFlags()) && (i < this.baseTableCount) &&
      ((this.innerTables == null) || !this.innerTables[i]) &&
      ((paramExpr.asOperandAlt() != null) || (paramExpr.asCase() != null));
  }

  /**
   * Index candidates go to the per-table filters and everything else goes to the superclass;
   * addResidual below routes conditions the same way.
   */
  void add(Expr paramExpr)
  {
    if (isIndexCandidate(paramExpr))
      addTableFilter(paramExpr);
    else
      super.add(paramExpr);
  }

  void addResidual(Expr paramExpr)
  {
    if (isIndexCandidate(paramExpr))
      addTableFilter(paramExpr);
    else
      super.addResidual(paramExpr);
  }

  boolean canSplit()
  {
    return true;
  }

  void addColumn(ColumnVar paramColumnVar)
  {
    addColumnSlot(paramColumnVar);
  }

  /**
   * addColumn also goes through here; the list is created on first use.
   */
  void addColumnSlot(ColumnVar paramColumnVar)
  {
    if (this.extraSlots == null)
      this.extraSlots = new TdList(5);
    this.extraSlots.add(paramColumnVar);
  }

  /**
   * Empties the list but keeps the list object, so the same list is refilled later; a null list is
   * ignored.
   */
  final void releaseFilter(ExprList paramExprList)
  {
    if (paramExprList != null)
      paramExprList.clear();
  }

  final void releaseFilters(ExprList[] paramArrayOfExprList) {
    if (paramArrayOfExprList != null) {
      for (int i = 0; i < paramArrayOfExprList.length; i++)
        if (paramArrayOfExprList[i] != null)
          paramArrayOfExprList[i].clear();
    }
  }

  /**
   * Resets the planner for reuse, but only when no derived table or extra column slot exists. Both
   * flags are cleared, every condition list is emptied, and the owner expression is walked again
   * so that add and addResidual refill the lists. Returns false and changes nothing otherwise.
   */
  final boolean clearIfUnused()
  {
    if ((this.derivedCursors == null) && (this.extraSlots == null)) {
      this.planChanged = false;
      this.hasNullKey = false;

      releaseFilter(this.joinConds);
      releaseFilter(this.otherConds);
      releaseFilters(this.tableFilters);
      releaseFilter(this.pendingFilter);
      releaseFilters(this.tableConds);
      // Runs after the clears, so the walk starts from empty lists.
      this.owner.accept(this);
      return true;
    }
    return false;
  }

  /**
   * Releases each cached navigation cursor: its candidate index blocks go back to the context's
   * slot pool before the cursor is closed with closeCached, and then the final plan cursor is
   * closed. Both references are nulled, so the next planning run starts with no cached cursors.
   */
  final void closeCursors()
  {
    if (this.navCursors != null) {
      for (int i = 0; i < this.navCursors.length; i++) {
        SqlNavCursor localSqlNavCursor = this.navCursors[i];
        if (this.navCursors[i] != null) {
          IndexBlock[] arrayOfIndexBlock = (IndexBlock[])localSqlNavCursor.candidates;
          if (arrayOfIndexBlock != null) {
            for (int j = 0; j < arrayOfIndexBlock.length; j++)
              this.context.state.releaseSlot(arrayOfIndexBlock[j]);
            localSqlNavCursor.candidates = null;
          }
          this.navCursors[i].closeCached();
        }
      }
      this.navCursors = null;
    }
    if (this.planCursor != null) {
      this.planCursor.close();
      this.planCursor = null;
    }
  }

  private final void setOrdinals(ExprList paramExprList, int[] paramArrayOfInt) {
    paramExprList.reorder(paramArrayOfInt);
  }

  /**
   * Evaluates the value side of each condition the locate cursor keys on, copies it into the
   * cursor's locate values, and records the column index of each filled slot. Only conditions with
   * a comparison form fill a slot, so j counts filled slots and stops at the number of locate
   * values. A null value sets hasNullKey. RowVariant objects are reused across calls; one is
   * created only for an empty slot, typed from the value it first receives.
   */
  private void fillLocateValues(SqlLocateCursor paramSqlLocateCursor, ExprList paramExprList) {
    RowVariant[] arrayOfRowVariant = paramSqlLocateCursor.locateValues;
    int[] arrayOfInt1 = paramSqlLocateCursor.exprIndexes;
    int[] arrayOfInt2 = paramSqlLocateCursor.locateOrdinals;

    int i = arrayOfRowVariant.length;
    int j = 0;
    for (int k = 0; (k < arrayOfInt1.length) && (j < i); k++) {
      CompareExpr localCompareExpr = paramExprList.items[arrayOfInt1[k]].asOperandAlt();
      if (localCompareExpr != null) {
        ((BinaryExpr)localCompareExpr).right.evaluate(this.context);
        if (this.context.current.isNull())
          this.hasNullKey = true;
        // A numeric value of a flagged condition goes through convertBound with the opcode's
        // offset from 27. A result of 0 or more replaces the value with an unassigned null, and
        // exactly 0 also sets hasNullKey.
        if ((TypeInfo.hasTopBits(((Expr)localCompareExpr).flags)) && (TypeInfo.isNumericCode(this.context.current.getType()))) {
          ColumnExpr localColumnExpr = localCompareExpr.getResultType();
          int m = ConvertVariant.convertBound(this.context.current, localCompareExpr.opcode - 27, localColumnExpr.tableRef.type.typeCode, localColumnExpr.tableRef.type.subType, localColumnExpr.position);

          if (m >= 0) {
            this.context.current.setUnassignedNull();
            if (m == 0) {
              this.hasNullKey = true;
            }
          }
        }
        RowVariant localRowVariant;
        if (arrayOfRowVariant[j] == null) {
          localRowVariant = new RowVariant(this.context.current.getType());
          arrayOfRowVariant[j] = localRowVariant;
        } else {
          localRowVariant = arrayOfRowVariant[j];
        }
        arrayOfInt2[j] = localCompareExpr.getResultType().tableRef.columnIndex;
        localRowVariant.setVariant(this.context.current);
        j++;
      }
    }
  }

  /**
   * Counts the distinct columns among conditions in operand form. The inner scan cancels the
   * increment for a column already seen: for conditions on columns 3, 5 and 3 the count runs 1, 2,
   * then 1 and back to 2, giving 2.
   */
  private final int countIndexColumns(ExprList paramExprList) {
    int i = 0;
    for (int j = 0; j < paramExprList.size; j++) {
      Expr localExpr = paramExprList.items[j];
      if (localExpr.asOperand() != null) {
        ColumnExpr localColumnExpr1 = localExpr.getResultType();
        if (localColumnExpr1 != null) {
          // a column already counted by an earlier entry is not counted again
          for (int k = 0; k < j; k++) {
            if (paramExprList.items[k].asOperand() != null) {
              ColumnExpr localColumnExpr2 = paramExprList.items[k].getResultType();
              if ((localColumnExpr2 != null) && (localColumnExpr2.tableRef.columnIndex == localColumnExpr1.tableRef.columnIndex))
              {
                i--;
                break;
              }
            }
          }
          i++;
        }
      }
    }
    return i;
  }

  /**
   * Picks the cursor that reads base table paramInt under its filter conditions, records it in
   * resultCursors and, when kept, in navCursors. A cached cursor is rebound first; otherwise a
   * range key is tried, then the table's indexes. A small table with key columns gets a locate
   * cursor in place of an index cursor. Returns null when neither kind applies, and planSelect
   * then reads the table directly.
   */
  private Cursor chooseCursor(int paramInt, Cursor paramCursor, ExprList paramExprList, boolean paramBoolean)
  {
    Cursor localCursor = null;
    SqlLocateCursor localSqlLocateCursor = null;
    SqlIndexCursor localSqlIndexCursor = null;
    IndexBlock[] arrayOfIndexBlock = null;
    int m = Integer.MAX_VALUE;
    SqlNavCursor localSqlNavCursor = this.navCursors[paramInt];
    if (localSqlNavCursor != null) {
      localSqlIndexCursor = localSqlNavCursor.sqlIndexCursor();
      arrayOfIndexBlock = (IndexBlock[])localSqlNavCursor.candidates;
    }

    // try to reuse the cursor cached for this table by rebinding its key values
    if ((localSqlNavCursor != null) && ((localSqlNavCursor.isUnique) || (localSqlIndexCursor != null))) {
      int j = 1;

      // A range-key cursor rebinds through bindRangeKey and a locate cursor through
      // fillLocateValues; an index cursor binds each of its key conditions into keyVariants, with
      // j as the number of keys.
      if (localSqlNavCursor.isIR) {
        bindRangeKey(paramExprList);
      } else {
        localSqlLocateCursor = localSqlNavCursor.sqlLocateCursor();
        if (localSqlLocateCursor != null) {
          fillLocateValues(localSqlLocateCursor, paramExprList);
        } else {
          j = localSqlIndexCursor.exprIndexes.length;
          for (int j1 = 0; j1 < j; j1++) {
            bindExpr(paramExprList.items[localSqlIndexCursor.exprIndexes[j1]], j1, j, localSqlIndexCursor.isUnique);
          }
        }
      }
      // A cached index cursor is dropped when more than one index block produced it or when the
      // rebound keys no longer form a good range. Its navigation slot is cleared too, and so is
      // the local navigation reference when it is the same object.
      if ((localSqlLocateCursor == null) && (
        (localSqlIndexCursor.compareCount > 1) || (!this.context.sqlHelp.goodRange(localSqlIndexCursor, this.keyVariants, j)))) {
        localSqlIndexCursor.closeCached();
        this.navCursors[paramInt] = null;

        if (localSqlIndexCursor == localSqlNavCursor) {
          localSqlNavCursor = null;
        }
        localSqlIndexCursor = null;
      }
    }

    // A fresh cursor is built only when no index cursor survived and no unique locate cursor is in
    // hand: first a range key, then an index chosen from the data set's indexes, reusing cached
    // candidate blocks when present.
    if ((localSqlIndexCursor == null) && ((localSqlLocateCursor == null) || (!localSqlLocateCursor.isUnique))) {
      if (bindRangeKey(paramExprList)) {
        localSqlIndexCursor = this.context.sqlHelp.mkIRCursor(paramCursor, this.keyVariants);
        localSqlIndexCursor.isUnique = true;
        localSqlIndexCursor.isIR = true;
        localSqlIndexCursor.matchCount = 1;
      } else if (SqlHelp.getDataSetOf(paramCursor) != null) { // a temp table (a query in FROM) has no indexes
        StorageDataSet localStorageDataSet = SqlHelp.getDataSet(paramCursor);
        localStorageDataSet.open();
        DirectIndex[] arrayOfDirectIndex = MatrixData.getData(localStorageDataSet).getIndices();
        if ((arrayOfIndexBlock == null) && (arrayOfDirectIndex != null)) {
          arrayOfIndexBlock = selectIndexes(arrayOfDirectIndex, paramExprList);
        }
        if (arrayOfIndexBlock != null) {
          localSqlIndexCursor = buildIndexCursor(paramCursor, localStorageDataSet, arrayOfIndexBlock, paramExprList);
        }
      }
    }

    if (localSqlIndexCursor != null) {
      localSqlNavCursor = localSqlIndexCursor;
    }
    if (localSqlNavCursor != null) {
      // isEmpty is recomputed on every call from the current row count.
      localSqlNavCursor.isEmpty = localSqlNavCursor.getRowCount() < 1;
    }

    int k;
    if (localSqlIndexCursor != null) {
      // The index cursor is kept when it is a range-key cursor, when the table cursor reports more
      // than 100 rows, or when no condition names a column in operand form; k is then forced to 0
      // so that no locate cursor follows. Otherwise k keeps the distinct column count and a locate
      // cursor replaces the index cursor below. For a 40-row table with conditions on two columns,
      // k is 2 and the locate path runs.
      if ((localSqlIndexCursor.isIR) || (paramCursor.getRowCount() > 100) || (
        (k = countIndexColumns(paramExprList)) < 1))
      {
        k = 0;
        // A new index cursor takes its key condition indexes from keyOrdinals, which bindRangeKey
        // or buildIndexCursor filled.
        if (localSqlNavCursor.exprIndexes == null) {
          localSqlNavCursor.exprIndexes = new int[this.keyCount];
          for (int i2 = 0; i2 < this.keyCount; i2++) {
            localSqlNavCursor.exprIndexes[i2] = this.keyOrdinals[i2];
          }
        }

        if (localSqlLocateCursor != null) {
          localSqlLocateCursor.closeCached();
          localSqlLocateCursor = null;
        }
        localCursor = localSqlIndexCursor;
        m = localCursor.getRowCount();
        this.navCursors[paramInt] = localSqlIndexCursor;
      }
    } else {
      k = countIndexColumns(paramExprList);
    }

    // With no key columns and no index cursor there is nothing to keep, so the navigation
    // reference is dropped.
    if ((k <= 0) && (localSqlIndexCursor == null)) {
      localSqlNavCursor = null;
    }

    if (k > 0) {
      int n = 0;
      if (k > 0) {
        if (localSqlNavCursor != null) {
          localSqlLocateCursor = localSqlNavCursor.sqlLocateCursor();
        } else {
          localSqlLocateCursor = null;
        }
        // A new locate cursor gets one value slot per distinct key column and replaces any index
        // cursor in the cache. It takes over that cursor's uniqueness, emptiness and row estimate
        // before the index cursor is closed.
        if (localSqlLocateCursor == null) {
          n = 1;
          localSqlLocateCursor = this.context.sqlHelp.createLocateCursor(paramCursor, new int[k], new RowVariant[k]);

          this.navCursors[paramInt] = localSqlLocateCursor;

          if (localSqlIndexCursor != null) {
            localSqlLocateCursor.isUnique = localSqlIndexCursor.isUnique;
            localSqlLocateCursor.isEmpty = localSqlIndexCursor.isEmpty;
            localSqlLocateCursor.setEstimatedRowCount(localSqlIndexCursor.getEstimatedRowCount());
            localSqlIndexCursor.closeCached();
            localSqlIndexCursor = null;
          }
          localSqlNavCursor = localSqlLocateCursor;
          localSqlNavCursor.exprIndexes = new int[k];
          // exprIndexes lists, in condition order, the first condition for each distinct operand
          // column; later conditions on the same column are skipped, so exactly k entries are
          // filled.
          int i3 = -1;
          for (int i5 = 0; i5 < paramExprList.size; i5++)
          {
            Expr localExpr1 = paramExprList.items[i5];

            if (localExpr1.asOperand() != null)
            {
              ColumnExpr localColumnExpr1 = localExpr1.getResultType();
              if (localColumnExpr1 != null) {
                for (int i6 = 0; i6 < i5; i6++) {
                  Expr localExpr2 = paramExprList.items[i6];
                  if (localExpr2.asOperand() != null) {
                    ColumnExpr localColumnExpr2 = localExpr2.getResultType();
                    if ((localColumnExpr2 != null) && (localColumnExpr2.tableRef.columnIndex == localColumnExpr1.tableRef.columnIndex))
                    {
                      localExpr1 = null;
                      break;
                    }
                  }
                }

                if (localExpr1 != null) {
                  i3++;
                  localSqlNavCursor.exprIndexes[i3] = i5;
                }
              }
            }
          }
        }

        fillLocateValues(localSqlLocateCursor, paramExprList);
      }

      if (localSqlLocateCursor != null) {
        int i4;
        if (localSqlLocateCursor.isUnique)
          i4 = 1;
        else {
          i4 = m / 10;
        }
        // n is 1 only for a locate cursor created in this call, so only such a cursor gets init.
        if (n != 0) {
          localSqlLocateCursor.init();
        }
        localCursor = localSqlLocateCursor;
      }
    }

    // The candidate blocks stay with the kept cursor, so a later call can reuse them and
    // closeCursors can release them; the condition list is then reordered by the cursor's
    // exprIndexes.
    if (localSqlNavCursor != null) {
      localSqlNavCursor.candidates = arrayOfIndexBlock;
      if (localSqlNavCursor.exprIndexes != null) {
        setOrdinals(paramExprList, localSqlNavCursor.exprIndexes);
      }
    }
    this.resultCursors[paramInt] = localCursor;

    if (localCursor != null) {
      this.planChanged = true;
    }
    return localCursor;
  }

  /**
   * Looks for a condition in operand form whose column is resolved from the cursor or is
   * auto-increment, and binds its value as both the low and the high key of a one-key range. The
   * loop does not stop at a match, so the last such condition in the list wins. Returns whether
   * any condition matched; keyCount and keyOrdinals then describe that single key.
   */
  private final boolean bindRangeKey(ExprList paramExprList) {
    boolean bool = false;
    for (int i = 0; i < paramExprList.size; i++) {
      ColumnExpr localColumnExpr = paramExprList.items[i].getResultType();
      if (((localColumnExpr.isResolvedFromCursor()) || (localColumnExpr.isAutoIncrement())) && (paramExprList.items[i].asOperand() != null)) {
        ensureKeyCapacity(1);
        this.keyOrdinals[0] = i;
        this.keyCount = 1;
        ((BinaryExpr)paramExprList.items[i].asOperandAlt()).right.evaluate(this.context);
        setKeyVariant(0, this.context.current);
        // Position 1 is the high key, because with one key the high half starts at index 1.
        setKeyVariant(1, this.context.current);
        bool = true;
      }
    }
    return bool;
  }

  /**
   * Chooses a cursor for every base table that has filter conditions, reading each table from the
   * table source. navCursors is allocated once and kept, so repeated calls rebind cached cursors
   * instead of rebuilding them.
   */
  final void initCursors(EvalContext paramEvalContext)
  {
    if (this.tableFilters != null) {
      if (this.navCursors == null)
        this.navCursors = new SqlNavCursor[this.tableFilters.length];
      for (int i = 0; i < this.tableFilters.length; i++) {
        ExprList localExprList = this.tableFilters[i];
        if (localExprList != null)
          chooseCursor(i, this.tableSource.cursorAt(i), localExprList, true);
      }
    }
  }

  /**
   * Evaluates the bound or bounds of one key condition and stores them in keyVariants at key
   * position paramInt1, with paramInt2 as the total key count. A comparison fills the low key, the
   * high key or both according to its opcode, and sets the other bound to the null variant; a
   * SplitExpr fills both from its two bounds. A null value, or a bound conversion returning 0,
   * sets hasNullKey; any other opcode is an internal error.
   */
  private void bindExpr(Expr paramExpr, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    CompareExpr localCompareExpr = paramExpr.asOperandAlt();
    SplitExpr localSplitExpr = paramExpr.asCase();
    ColumnExpr localColumnExpr = paramExpr.getResultType();
    int m;
    if (localCompareExpr != null) {
      ((BinaryExpr)localCompareExpr).right.evaluate(this.context);
      if (this.context.current.isNull())
        this.hasNullKey = true;
      if ((TypeInfo.hasTopBits(((Expr)localCompareExpr).flags)) && (TypeInfo.isNumericCode(this.context.current.getType()))) {
        m = ConvertVariant.convertBound(this.context.current, localCompareExpr.opcode - 27, localColumnExpr.tableRef.type.typeCode, localColumnExpr.tableRef.type.subType, localColumnExpr.position);

        if (m >= 0) {
          this.context.current.setUnassignedNull();
          if (m == 0) {
            this.hasNullKey = true;
          }
        }
      }

      // the low key sits at paramInt1, the high key at paramInt1 + paramInt2
      switch (localCompareExpr.opcode) {
      // Opcodes 28 and 29 give only a low key with the high key open; 25 and 26 give only a high
      // key with the low key open.
      case 28:
      case 29:
        setKeyVariant(paramInt1, this.context.current);
        setKeyVariant(paramInt1 + paramInt2, Variant.nullVariant);
        break;
      case 25:
      case 26:
        setKeyVariant(paramInt1, Variant.nullVariant);
        setKeyVariant(paramInt1 + paramInt2, this.context.current);
        break;
      // With paramBoolean set only the low key is written; otherwise low and high hold the same
      // value, giving a one-value range.
      case 27:
        if (!paramBoolean) {
          setKeyVariant(paramInt1, this.context.current);
          setKeyVariant(paramInt1 + paramInt2, this.context.current);
        } else {
          setKeyVariant(paramInt1, this.context.current);
        }
        break;
      default:
        QueryError.throwInternalError();
      }
    } else {
      localSplitExpr.high.evaluate(this.context);
      if (this.context.current.isNull())
        this.hasNullKey = true;
      if ((TypeInfo.hasTopBits(((Expr)localSplitExpr).flags)) && (TypeInfo.isNumericCode(this.context.current.getType()))) {
        // The low bound (SplitExpr.high) is converted using highOp and the high bound (low) using lowOp.
        m = ConvertVariant.convertBound(this.context.current, localSplitExpr.highOp - 27, localColumnExpr.tableRef.type.typeCode, localColumnExpr.tableRef.type.subType, localSplitExpr.position);

        if (m >= 0) {
          this.context.current.setUnassignedNull();
          if (m == 0) {
            this.hasNullKey = true;
          }
        }
      }
      setKeyVariant(paramInt1, this.context.current);
      localSplitExpr.low.evaluate(this.context);
      if (this.context.current.isNull())
        this.hasNullKey = true;
      if ((TypeInfo.hasTopBits(((Expr)localSplitExpr).flags)) && (TypeInfo.isNumericCode(this.context.current.getType()))) {
        m = ConvertVariant.convertBound(this.context.current, localSplitExpr.lowOp - 27, localColumnExpr.tableRef.type.typeCode, localColumnExpr.tableRef.type.subType, localSplitExpr.position);

        if (m >= 0) {
          this.context.current.setUnassignedNull();
          if (m == 0) {
            this.hasNullKey = true;
          }
        }
      }
      setKeyVariant(paramInt1 + paramInt2, this.context.current);
    }
  }

  /**
   * Copies the value into a reusable Variant, creating one only for an empty position, so the
   * stored key keeps its value when context.current is overwritten by later evaluations.
   */
  private void setKeyVariant(int paramInt, Variant paramVariant) {
    if (this.keyVariants[paramInt] == null)
      this.keyVariants[paramInt] = new Variant();
    this.keyVariants[paramInt].setVariant(paramVariant);
  }

  /**
   * Guarantees room for paramInt keys, never fewer than 5: keyOrdinals gets paramInt entries and
   * keyVariants twice that many for the low and high halves. Growing replaces both arrays and
   * discards earlier values, so keys must be bound after this call. Asking for 3 when nothing
   * exists yields 5 ordinals and 10 variants.
   */
  private void ensureKeyCapacity(int paramInt) {
    if (paramInt < 5)
      paramInt = 5;
    if ((this.keyVariants == null) || (paramInt > this.keyOrdinals.length)) {
      this.keyVariants = new Variant[paramInt * 2];
      this.keyOrdinals = new int[paramInt];
    }
  }

  /**
   * Binds each candidate block's key conditions into keyVariants and builds a cursor for it,
   * stopping at the first null entry. A unique block yields a unique-key cursor; any other block
   * goes through compareCursor, which also receives the cursor built so far. Afterwards keyCount,
   * keyOrdinals, extraExprs and matchCount come from the last block whose cursor reads through a
   * different index cursor than the one recorded before, and compareCount is the number of blocks
   * tried.
   */
  private SqlIndexCursor buildIndexCursor(Cursor paramCursor, StorageDataSet paramStorageDataSet, IndexBlock[] paramArrayOfIndexBlock, ExprList paramExprList)
  {
    SqlIndexCursor localSqlIndexCursor = null;
    IndexBlock localIndexBlock = null;

    StoreCursor localTableCursor = null;
    int i = 0;
    for (int j = 0; j < paramArrayOfIndexBlock.length; j++) {
      IndexBlock localIndexBlock1 = paramArrayOfIndexBlock[j];
      Expr localExpr = null;
      if (localIndexBlock1 == null) {
        break;
      }
      ensureKeyCapacity(localIndexBlock1.unique ? localIndexBlock1.keyCount * 2 : localIndexBlock1.keyCount);

      for (int k = 0; k < localIndexBlock1.keyCount; k++) {
        localExpr = paramExprList.items[localIndexBlock1.keyColumns[k]];
        // Key k binds the condition that the block's keyColumns entry points to; every key gets
        // the block's key count, so the high keys start at that count.
        bindExpr(localExpr, k, localIndexBlock1.keyCount, localIndexBlock1.unique);
      }

      i++;
      if (localIndexBlock1.unique) {
        localSqlIndexCursor = this.context.sqlHelp.mkUniqueCursor(localIndexBlock1.index, this.keyVariants, localIndexBlock1.keyCount);
        localSqlIndexCursor.isUnique = true;
      } else {
        localSqlIndexCursor = this.context.sqlHelp.compareCursor(paramCursor, localIndexBlock1.index, localSqlIndexCursor, this.keyVariants, localIndexBlock1.keyCount, localIndexBlock1.keyCount, localExpr.isResolved(), localExpr.isSortable());
      }

      if ((localSqlIndexCursor != null) && (localSqlIndexCursor.indexCursor != localTableCursor)) {
        localIndexBlock = localIndexBlock1;
        localTableCursor = localSqlIndexCursor.indexCursor;
      }
    }
    if (localIndexBlock != null) {
      localSqlIndexCursor.extraExprs = localIndexBlock.exprs;
      this.keyCount = localIndexBlock.keyCount;
      for (int j = 0; j < this.keyCount; j++) {
        this.keyOrdinals[j] = localIndexBlock.keyColumns[j];
      }
      localSqlIndexCursor.compareCount = i;
      localSqlIndexCursor.matchCount = this.keyCount;
    }
    return localSqlIndexCursor;
  }

  /**
   * Chooses candidate index blocks in three passes over the data set's indexes. The first pass
   * returns the first index that yields a unique block when its sort options include all bits of
   * 14, and the second does the same with 2. Only if neither finds one does the third pass collect
   * every index that matches a prefix of the keys. That list, with duplicates dropped, is padded
   * with nulls, and null is returned when nothing matched.
   */
  private IndexBlock[] selectIndexes(DirectIndex[] paramArrayOfDirectIndex, ExprList paramExprList)
  {
    // Makes room in the slot pool for one block per index before any block is acquired.
    this.context.state.ensureSlotCapacity(paramArrayOfDirectIndex.length);

    for (int i = 0; i < paramArrayOfDirectIndex.length; i++) {
      IndexBlock localIndexBlock1 = matchIndex(paramArrayOfDirectIndex[i], 14, paramExprList);
      if (localIndexBlock1 != null) {
        return new IndexBlock[] { localIndexBlock1 };
      }
    }
    for (int i = 0; i < paramArrayOfDirectIndex.length; i++) {
      IndexBlock localIndexBlock2 = matchIndex(paramArrayOfDirectIndex[i], 2, paramExprList);
      if (localIndexBlock2 != null) {
        return new IndexBlock[] { localIndexBlock2 };
      }
    }
    IndexBlock[] arrayOfIndexBlock = new IndexBlock[paramArrayOfDirectIndex.length];
    int j = -1;
    for (int k = 0; k < paramArrayOfDirectIndex.length; k++) {
      IndexBlock localIndexBlock3 = matchIndex(paramArrayOfDirectIndex[k], 0, paramExprList);
      if (localIndexBlock3 != null)
        arrayOfIndexBlock[(++j)] = localIndexBlock3;
    }
    // j was the last filled position; from here on it is the count of filled entries.
    j++;

    // drop the weaker of two candidates covering the same keys
    for (int k = 0; k < j; k++) {
      for (int m = k + 1; m < j; m++) {
        if (arrayOfIndexBlock[k].keysMatch(arrayOfIndexBlock[m])) {
          // When two blocks share keys, the block that isPreferredOver rejects is released and the
          // last live entry moves into its place. For blocks A, B and C, where B is preferred over
          // A, A is released and the list becomes C, B, null with a count of 2.
          int n = arrayOfIndexBlock[m].isPreferredOver(arrayOfIndexBlock[k]) ? k : m;

          this.context.state.releaseSlot(arrayOfIndexBlock[n]);
          j--;
          arrayOfIndexBlock[n] = arrayOfIndexBlock[j];
          arrayOfIndexBlock[j] = null;
        }
      }
    }

    // Blocks from this pass lose their exprs lists, so buildIndexCursor gives their cursors a null
    // extraExprs; blocks returned by the first two passes keep theirs.
    for (int k = 0; k < j; k++) {
      IndexBlock localIndexBlock4 = arrayOfIndexBlock[k];
      if ((localIndexBlock4 != null) && (localIndexBlock4.exprs != null)) {
        localIndexBlock4.clearExprs();
        localIndexBlock4.exprs = null;
      }
    }
    return j > 0 ? arrayOfIndexBlock : null;
  }

  /**
   * Builds an index block for one index when the index has the visibility masks tested, no row
   * filter listener, and sort options that include all bits of paramInt. Sort keys are matched in
   * order, each to the first condition on a column of the same name. Matching stops at the first
   * key with no condition, and after counting the first key whose condition is not in operand
   * form. Blocks that are discarded go back to the slot pool.
   */
  private final IndexBlock matchIndex(DirectIndex paramDirectIndex, int paramInt, ExprList paramExprList) {
    if ((paramDirectIndex.getVisibleMask() == 14) && (paramDirectIndex.getInvisibleMask() == 17) && (paramDirectIndex.getRowFilterListener() == null)) {
      SortDescriptor localSortDescriptor = paramDirectIndex.getSort();
      String[] arrayOfString1 = localSortDescriptor.getKeys();

      if ((localSortDescriptor.getOptions() & paramInt) != paramInt) {
        return null;
      }

      IndexBlock localIndexBlock = this.context.state.acquireSlot();
      localIndexBlock.index = paramDirectIndex;
      localIndexBlock.keyCount = 0;
      localIndexBlock.allBound = true;

      localIndexBlock.ensureKeyCapacity(arrayOfString1.length);
      Expr localExpr = null;
      Column localColumn = null;
      for (int j = 0; j < arrayOfString1.length; j++) {
        int i;
        for (i = 0; i < paramExprList.size; i++) {
          localExpr = paramExprList.items[i];
          localColumn = localExpr.getResultType().tableRef.column;
          // Column names are compared case-sensitively here, unlike in matchExprsToKeys.
          if (localColumn.getColumnName().equals(arrayOfString1[j])) break;
        }

        if (i >= paramExprList.size)
          break;
        // A range on a string key of a case-insensitive sort: its folded bounds would miss rows.
        if ((localColumn.getDataType() == 16) && (localSortDescriptor.isCaseInsensitive()) &&
          (localExpr.asOperand() == null))
          break;
        if (localExpr.asOperand() == null)
          localIndexBlock.allBound = false;
        localIndexBlock.keyCount += 1;
        localIndexBlock.keyColumns[j] = i;

        // Conditions on data type 16 keys under a case-insensitive sort are also kept on the
        // block, in its exprs list.
        if ((localColumn.getDataType() == 16) &&
          (localSortDescriptor.isCaseInsensitive())) {
          localIndexBlock.addExpr(localExpr);
        }

        if (!localIndexBlock.allBound) {
          break;
        }
      }

      // With paramInt nonzero the block counts as unique only when every key matched and all keys
      // are bound, and it is kept only then; with 0 any block with at least one key is kept. For
      // keys a, b and c where a's condition is in operand form and b's is not, keyCount is 2 and
      // allBound is false, so pass 0 keeps the block and passes 14 and 2 release it.
      localIndexBlock.unique = (paramInt != 0) && (localIndexBlock.keyCount == arrayOfString1.length) && (localIndexBlock.allBound);

      if ((localIndexBlock.keyCount <= 0) || ((paramInt != 0) && (!localIndexBlock.unique))) {
        this.context.state.releaseSlot(localIndexBlock);
        localIndexBlock = null;
      }
      return localIndexBlock;
    }
    return null;
  }

  static void traceJoin(Cursor paramCursor1, Cursor paramCursor2)
  {
  }

  static void traceCrossProduct(Cursor paramCursor, Cursor[] paramArrayOfCursor)
  {
  }

  static void sortCursor(Cursor paramCursor1, Cursor paramCursor2, SortDescriptor paramSortDescriptor, Column[] paramArrayOfColumn, int[] paramArrayOfInt)
  {
  }

  static void traceMaster(Cursor paramCursor, Cursor[] paramArrayOfCursor, int[] paramArrayOfInt1, int[] paramArrayOfInt2)
  {
  }

  static void traceMergeJoin(Cursor paramCursor1, Cursor paramCursor2, Cursor paramCursor3, int paramInt, boolean paramBoolean1, boolean paramBoolean2, int[] paramArrayOfInt1, int[] paramArrayOfInt2)
  {
  }

  static void traceIndexJoin(Cursor paramCursor1, Cursor paramCursor2, Cursor paramCursor3, int paramInt)
  {
  }

  static void closeCursor(Cursor paramCursor)
  {
  }

  static void registerCursor(String paramString, Cursor paramCursor)
  {
  }

  static void tracePlans(Expr[] paramArrayOfExpr, QueryPlanner[] paramArrayOfQueryPlanner)
  {
  }

  private final void clearExprs(Expr[] paramArrayOfExpr)
  {
  }

  private final void disposeFilter(ExprList paramExprList)
  {
  }

  private final void bindValues(Expr[] paramArrayOfExpr, Object[] paramArrayOfObject)
  {
  }

  /**
   * Closes the gaps left by paramInt tables that joins have nulled. Each live cursor among the
   * last paramInt positions moves, with its slot list and size, into the lowest null position;
   * tableMap entries follow it, and tableCount drops by paramInt. The caller must null paramInt
   * positions before calling. With cursors A, null, C, D and paramInt 1, D moves to position 1,
   * map entries for 3 become 1, and the count becomes 3.
   */
  private final void removeConsumed(int paramInt)
  {
    int i = -1;
    for (int j = this.tableCount - paramInt; j < this.tableCount; j++) {
      if (this.tableCursors[j] != null)
      {
        do
          i++;
        while (this.tableCursors[i] != null);

        this.tableCursors[i] = this.tableCursors[j];
        this.tableSlots[i] = this.tableSlots[j];

        this.tableCursors[j] = null;
        this.tableSlots[j] = null;
        if (this.tableSizes != null) {
          this.tableSizes[i] = this.tableSizes[j];
          this.tableSizes[j] = 0;
        }
        if (this.tableMap != null) {
          for (int k = 0; k < this.tableMap.length; k++)
            if (this.tableMap[k] == j)
              this.tableMap[k] = i;
        }
      }
    }
    this.tableCount -= paramInt;
  }

  /**
   * Returns the non-null columns in their order; paramInt sizes the result, so it must equal the
   * number of nulls.
   */
  private final Column[] withoutNulls(Column[] paramArrayOfColumn, int paramInt)
  {
    Column[] arrayOfColumn = new Column[paramArrayOfColumn.length - paramInt];
    int i = -1;
    for (int j = 0; j < paramArrayOfColumn.length; j++) {
      if (paramArrayOfColumn[j] != null) {
        i++;
        arrayOfColumn[i] = paramArrayOfColumn[j];
      }
    }
    return arrayOfColumn;
  }

  /**
   * Removes from joinConds every condition whose two columns now sit in table slot paramInt, as
   * happens after their tables merged, and returns them combined into one expression, or null when
   * there are none. Removed entries are left as nulls until a later compact. pushSlotIndexes runs
   * first so that each column's slot reflects the current positions.
   */
  private final Expr takeEqualityExpr(EvalContext paramEvalContext, int paramInt) {
    pushSlotIndexes();
    Expr localExpr1 = null;
    for (int i = 0; i < this.joinConds.size; i++) {
      Expr localExpr2 = this.joinConds.items[i];
      if (localExpr2 != null) {
        BinaryExpr localBinaryExpr = localExpr2.asOperandAlt();

        ColumnVar localColumnVar1 = localBinaryExpr.left.getResultSpec().tableRef;
        ColumnVar localColumnVar2 = localBinaryExpr.right.getResultSpec().tableRef;
        int j = localColumnVar1.slot;
        int k = localColumnVar2.slot;

        if ((j == paramInt) && (k == paramInt)) {
          this.joinConds.items[i] = null;
          localExpr1 = combine(localExpr1, localBinaryExpr);
        }
      }
    }
    return localExpr1;
  }

  /**
   * Pairs each index key, in key order, with the first non-null join condition whose column on the
   * chosen side (left when paramBoolean1 is set) has the same name, ignoring case. Returns null as
   * soon as a key has no partner, or when paramBoolean2 is false and any scanned column has data
   * type 16; otherwise the result holds one entry per key.
   */
  private final Expr[] matchExprsToKeys(StorageDataSet paramStorageDataSet, String[] paramArrayOfString, Expr[] paramArrayOfExpr, boolean paramBoolean1, boolean paramBoolean2) {
    Expr[] arrayOfExpr = null;
    for (int i = 0; i < paramArrayOfString.length; i++) {
      int j;
      for (j = 0; j < paramArrayOfExpr.length; j++)
        if (paramArrayOfExpr[j] != null)
        {
          BinaryExpr localBinaryExpr = paramArrayOfExpr[j].asOperandAlt();
          ColumnExpr localColumnExpr = (paramBoolean1 ? localBinaryExpr.left : localBinaryExpr.right).getResultSpec();

          Column localColumn = paramStorageDataSet.getColumn(localColumnExpr.tableRef.columnIndex);

          if ((!paramBoolean2) && (localColumn.getDataType() == 16)) {
            return null;
          }
          if (localColumn.getColumnName().equalsIgnoreCase(paramArrayOfString[i])) {
            if (arrayOfExpr == null)
              arrayOfExpr = new Expr[paramArrayOfString.length];
            arrayOfExpr[i] = paramArrayOfExpr[j];
            break;
          }
        }
      if (j >= paramArrayOfExpr.length) {
        return null;
      }
    }
    return arrayOfExpr;
  }

  /**
   * Finds an index of the table behind paramCursor that can look up rows by the join conditions'
   * columns on the chosen side. A condition whose column index is negative short-circuits into a
   * join cursor on that condition alone. Otherwise an index qualifies when each of its sort keys
   * pairs with a condition; among qualifying indexes the one with the most keys wins, and the
   * first one on a tie. A table without indexes, or any exception, yields null.
   */
  private SqlIndexCursor joinByIndex(Cursor paramCursor, Expr[] paramArrayOfExpr, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4)
  {
    try {
      for (int i = 0; i < paramArrayOfExpr.length; i++) {
        if (paramArrayOfExpr[i] != null) {
          BinaryExpr localBinaryExpr = paramArrayOfExpr[i].asOperandAlt();
          ColumnExpr localColumnExpr = (paramBoolean1 ? localBinaryExpr.left : localBinaryExpr.right).getResultSpec();

          if (localColumnExpr.tableRef.columnIndex < 0)
            return this.context.sqlHelp.mkJoinCursor(paramCursor, new Expr[] { paramArrayOfExpr[i] });
        }
      }
      StorageDataSet localStorageDataSet = SqlHelp.getDataSet(paramCursor);
      DirectIndex[] arrayOfDirectIndex = MatrixData.getData(localStorageDataSet).getIndices();
      DirectIndex localDirectIndex = null;
      if (arrayOfDirectIndex == null) {
        return null;
      }
      Expr[] arrayOfExpr1 = null;
      for (int m = 0; m < arrayOfDirectIndex.length; m++) {
        DirectIndex localDirectIndex1 = arrayOfDirectIndex[m];
        if ((localDirectIndex1.getVisibleMask() == 14) && (localDirectIndex1.getInvisibleMask() == 17) && (localDirectIndex1.getRowFilterListener() == null))
        {
          SortDescriptor localSortDescriptor = localDirectIndex1.getSort();
          String[] arrayOfString = localSortDescriptor.getKeys();

          // Columns of data type 16 are allowed only when paramBoolean4 differs from the index's
          // case-insensitive flag; joinIndexedSubquery passes true, so only case-sensitive indexes
          // accept them.
          boolean bool = paramBoolean4 != localSortDescriptor.isCaseInsensitive();

          Expr[] arrayOfExpr2;
          if ((arrayOfString.length > 0) && (arrayOfString.length <= paramArrayOfExpr.length)
            && ((arrayOfExpr2 = matchExprsToKeys(localStorageDataSet, arrayOfString, paramArrayOfExpr, paramBoolean1, bool)) != null)
            && ((arrayOfExpr1 == null) || (arrayOfExpr2.length > arrayOfExpr1.length))) {
            localDirectIndex = localDirectIndex1;
            arrayOfExpr1 = arrayOfExpr2;
          }
        }
      }
      if (localDirectIndex == null) {
        return null;
      }
      boolean bool1 = localDirectIndex.isInverted();
      if (bool1) {
        boolean bool2 = paramBoolean2;
        boolean bool3 = paramBoolean3;
        boolean bool4 = bool2;
      }
      return this.context.sqlHelp.mkJoinCursor(paramCursor, arrayOfExpr1, localDirectIndex, bool1);
    }
    catch (Exception localException)
    {
      return null;
    }
  }

  /**
   * Tries to read the table under an ExprCursor by index for a join. Conditions whose column on
   * this side is not a plain column of the ExprCursor are nulled in the caller's array, so a
   * second call on the same array sees fewer conditions. Returns null when the source is not a
   * table or no condition remains. It also returns null when the other side's estimate shifted
   * right by 4 exceeds this side's: with 3200 rows opposite, 200 rows here still qualify and 150
   * do not.
   */
  private final SqlIndexCursor joinIndexedSubquery(EvalContext paramEvalContext, Cursor paramCursor1, Expr[] paramArrayOfExpr, boolean paramBoolean, Cursor paramCursor2) {
    if (!(paramCursor1 instanceof ExprCursor)) {
      return null;
    }
    ExprCursor localExprCursor = (ExprCursor)paramCursor1;
    Cursor localCursor = localExprCursor.getSourceCursor();
    if (!localCursor.isTable()) {
      return null;
    }
    int i = 0;
    for (int j = 0; j < paramArrayOfExpr.length; j++) {
      Expr localExpr = paramArrayOfExpr[j];
      if (localExpr != null) {
        BinaryExpr localBinaryExpr = localExpr.asOperandAlt();
        ColumnExpr localColumnExpr = (paramBoolean ? localBinaryExpr.left : localBinaryExpr.right).getResultSpec();

        if (!localExprCursor.isPlainColumn(localColumnExpr.tableRef.offset)) {
          paramArrayOfExpr[j] = null;
        }
        else
          i++;
      }
    }
    if (i < 1)
      return null;
    // not worth it when the other side is more than 16 times larger
    int k = paramCursor2.getEstimatedRowCount() >> 4;
    if (k > paramCursor1.getEstimatedRowCount()) {
      return null;
    }
    return joinByIndex(localCursor, paramArrayOfExpr, paramBoolean, true, true, true);
  }

  /**
   * Joins pairs of tables by index wherever a join condition links two live tables and one side
   * can be indexed. For each such condition it gathers the later conditions linking the same two
   * tables, turning operands around so the left side stays on the first table, and then tries an
   * index on each side. The indexed table absorbs the other: the used conditions leave joinConds,
   * conditions now inside the merged table join its filter, and the result is materialized.
   */
  private final void mergePairs()
  {
    pushSlotIndexes();
    int i = 0;
    for (int j = 0; j < this.joinConds.size; j++) {
      Expr localExpr1 = this.joinConds.items[j];
      if (localExpr1 != null) {
        BinaryExpr localBinaryExpr1 = localExpr1.asOperandAlt();
        ColumnVar localColumnVar1 = localBinaryExpr1.left.getResultSpec().tableRef;
        ColumnVar localColumnVar2 = localBinaryExpr1.right.getResultSpec().tableRef;
        int k = this.tableMap[localColumnVar1.ordinal];
        int m = this.tableMap[localColumnVar2.ordinal];
        Cursor localCursor1 = this.tableCursors[k];
        Cursor localCursor2 = this.tableCursors[m];
        if ((localCursor1 != null) && (localCursor2 != null))
        {
          Expr[] arrayOfExpr = new Expr[this.joinConds.size];
          arrayOfExpr[j] = localBinaryExpr1;
          for (int n = j + 1; n < this.joinConds.size; n++) {
            Expr localExpr2 = this.joinConds.items[n];
            if (localExpr2 != null) {
              CompareExpr localCompareExpr = localExpr2.asOperandAlt();
              ColumnVar localColumnVar3 = ((BinaryExpr)localCompareExpr).left.getResultSpec().tableRef;
              ColumnVar localColumnVar4 = ((BinaryExpr)localCompareExpr).right.getResultSpec().tableRef;

              if (localColumnVar3.ordinal == localColumnVar2.ordinal) {
                localCompareExpr.swapOperands();
                localColumnVar3 = ((BinaryExpr)localCompareExpr).left.getResultSpec().tableRef;
                localColumnVar4 = ((BinaryExpr)localCompareExpr).right.getResultSpec().tableRef;
              }

              if ((localColumnVar1.ordinal == localColumnVar3.ordinal) && (localColumnVar2.ordinal == localColumnVar4.ordinal)) {
                arrayOfExpr[n] = localCompareExpr;
              }
            }
          }
          this.joinConds.items[j].asOperandAlt();

          SqlIndexCursor localSqlIndexCursor1 = joinIndexedSubquery(this.context, localCursor1, arrayOfExpr, true, localCursor2);

          SqlIndexCursor localSqlIndexCursor2 = joinIndexedSubquery(this.context, localCursor2, arrayOfExpr, false, localCursor1);

          boolean bool = false;
          // The left table's index is used when the right table has none or the left table is
          // larger by estimate; after the swap, localCursor2 and localColumnVar2 always refer to
          // the indexed side and k to the driving table.
          if ((localSqlIndexCursor1 != null)
            && ((localSqlIndexCursor2 == null) || (localCursor1.getEstimatedRowCount() > localCursor2.getEstimatedRowCount())))
          {
            Cursor localCursor3 = localCursor1;
            localCursor1 = localCursor2;
            localCursor2 = localCursor3;
            localSqlIndexCursor2 = localSqlIndexCursor1;
            ColumnVar localColumnVar5 = localColumnVar1;
            localColumnVar1 = localColumnVar2;
            localColumnVar2 = localColumnVar5;
            bool = true;
          }
          if (localSqlIndexCursor2 != null)
          {
            ExprCursor localExprCursor1 = (ExprCursor)localCursor2;
            int i1 = localColumnVar1.ordinal;
            int i2 = localColumnVar2.ordinal;
            k = this.tableMap[i1];
            m = this.tableMap[i2];
            int[] arrayOfInt = new int[localSqlIndexCursor2.equis.length];

            // Key offsets come from the driving side of each used condition: the right operand
            // when the indexed table was on the left, and the left operand otherwise.
            if (bool) {
              for (int i3 = 0; i3 < arrayOfInt.length; i3++) {
                arrayOfInt[i3] = ((BinaryExpr)localSqlIndexCursor2.equis[i3].asOperandAlt()).right.getResultSpec().tableRef.offset;
              }
            } else {
              for (int i3 = 0; i3 < arrayOfInt.length; i3++) {
                arrayOfInt[i3] = ((BinaryExpr)localSqlIndexCursor2.equis[i3].asOperandAlt()).left.getResultSpec().tableRef.offset;
              }
            }

            Cursor localCursor4 = this.context.sqlHelp.createIndexJoinCursor(localCursor1, localSqlIndexCursor2, arrayOfInt);

            if (this.context.execLog != null) {
              this.context.execLog.indexJoin(this.tableCursors[k], this.tableCursors[m], localExprCursor1.getSourceCursor().getColumnCount(), this.tableSlots[k].items, this.tableSlots[k].count, localExprCursor1.getFilter());
            }

            ExprCursor localExprCursor2 = new ExprCursor(localCursor4, this.context, this.tableSlots[m], localExprCursor1.getSourceCursor().getColumnCount(), this.tableSlots[k].count, localExprCursor1.getFilter());

            // Entries mapping to the driving table now map to the indexed one, whose slot list
            // takes over the driving table's columns.
            renameTable(m, k);
            this.tableSlots[m].addAll(this.tableSlots[k]);
            this.tableSlots[k] = null;
            this.tableCursors[k] = null;

            Expr[] arrayOfExpr1 = localSqlIndexCursor2.equis;
            for (int i4 = 0; i4 < this.joinConds.size; i4++) {
              for (int i3 = 0; i3 < arrayOfExpr1.length; i3++)
                if (arrayOfExpr1[i3] == this.joinConds.items[i4])
                  this.joinConds.items[i4] = null;
            }
            ExprCursor localExprCursor3 = localExprCursor2;
            Expr localExpr3 = takeEqualityExpr(this.context, m);
            if (localExpr3 != null) {
              localExprCursor3.setFilter(combine(localExprCursor3.getFilter(), localExpr3));
            }

            this.tableCursors[m] = this.context.sqlHelp.makeTempTable(localExprCursor2, true, true, false, 0, 0);

            removeConsumed(1);
            this.joinConds.compact();
            // Compaction shifted later conditions down, so the same position is examined again.
            j--;
            pushSlotIndexes();
          }
        }
      }
    }
  }

  /**
   * Points every tableMap entry that refers to position paramInt2 at paramInt1, so the original
   * ordinals of an absorbed table resolve to the table that absorbed it.
   */
  private final void renameTable(int paramInt1, int paramInt2)
  {
    for (int i = 0; i < this.tableMap.length; i++)
      if (this.tableMap[i] == paramInt2)
        this.tableMap[i] = paramInt1;
  }

  /**
   * Returns an index join cursor for the conditions linking positions paramInt1 and paramInt2,
   * first trying an index on paramInt2's table. With paramBoolean set, an index on paramInt1's
   * table is also tried; it wins when the other failed or when paramInt1's table is larger by
   * estimate, and its used conditions are then turned around. Either way, their left operands
   * belong to the table that drives the lookups. Returns null with no conditions or no usable
   * index.
   */
  private final SqlIndexCursor findJoinCursor(int paramInt1, int paramInt2, ExprList paramExprList, boolean paramBoolean)
  {
    if (paramExprList == null) {
      return null;
    }
    Expr[] arrayOfExpr = ExprList.toExprArray(collectJoinExprs(paramInt1, paramInt2, paramExprList));
    if (arrayOfExpr == null)
      return null;
    Cursor localCursor1 = this.tableCursors[paramInt1];
    Cursor localCursor2 = this.tableCursors[paramInt2];
    SqlIndexCursor localSqlIndexCursor1 = joinIndexedSubquery(this.context, localCursor2, arrayOfExpr, false, localCursor1);

    if (paramBoolean) {
      SqlIndexCursor localSqlIndexCursor2 = joinIndexedSubquery(this.context, localCursor1, arrayOfExpr, true, localCursor2);

      if ((localSqlIndexCursor2 != null) && (
        (localSqlIndexCursor1 == null) || (localCursor1.getEstimatedRowCount() > localCursor2.getEstimatedRowCount()))) {
        localSqlIndexCursor1 = localSqlIndexCursor2;
        for (int i = 0; i < localSqlIndexCursor1.equis.length; i++) {
          Expr localExpr = localSqlIndexCursor1.equis[i];
          if (localExpr != null) {
            localExpr.asOperandAlt().swapOperands();
          }
        }
      }
    }
    return localSqlIndexCursor1;
  }

  /**
   * Collects the conditions whose columns lie, through tableMap, in positions paramInt1 and
   * paramInt2, turning operands around in place so the left operand always belongs to paramInt1.
   * Returns null when no condition does.
   */
  private final ExprList collectJoinExprs(int paramInt1, int paramInt2, ExprList paramExprList)
  {
    ExprList localExprList = null;
    for (int i = 0; i < paramExprList.size; i++) {
      Expr localExpr = paramExprList.items[i];
      if (localExpr != null) {
        CompareExpr localCompareExpr = localExpr.asOperandAlt();
        ColumnVar localColumnVar1 = ((BinaryExpr)localCompareExpr).left.getResultSpec().tableRef;
        ColumnVar localColumnVar2 = ((BinaryExpr)localCompareExpr).right.getResultSpec().tableRef;

        int j = this.tableMap[localColumnVar1.ordinal];
        int k = this.tableMap[localColumnVar2.ordinal];

        if ((j == paramInt1) && (k == paramInt2)) {
          localExprList = addToList(localExprList, localCompareExpr);
        } else if ((j == paramInt2) && (k == paramInt1)) {
          localCompareExpr.swapOperands();
          localExprList = addToList(localExprList, localCompareExpr);
        }
      }
    }
    return localExprList;
  }

  /**
   * Returns the operand column of join condition paramInt that is not paramColumnVar, compared by
   * identity.
   */
  private final ColumnVar otherColumn(int paramInt, ColumnVar paramColumnVar)
  {
    BinaryExpr localBinaryExpr = this.joinConds.items[paramInt].asOperandAlt();
    ColumnVar localColumnVar = localBinaryExpr.right.getResultSpec().tableRef;
    if (localColumnVar == paramColumnVar) {
      return localBinaryExpr.left.getResultSpec().tableRef;
    }
    return localColumnVar;
  }

  /**
   * When join condition paramInt1 links slots paramInt2 and paramInt3, returns its column in slot
   * paramInt3; returns null when the condition is gone, is not a comparison, or links other slots.
   */
  private final ColumnVar columnForTables(int paramInt1, int paramInt2, int paramInt3)
  {
    Expr localExpr = this.joinConds.items[paramInt1];
    if (localExpr == null) {
      return null;
    }
    BinaryExpr localBinaryExpr = localExpr.asOperandAlt();
    if (localBinaryExpr == null) {
      return null;
    }
    ColumnVar localColumnVar1 = localBinaryExpr.left.getResultSpec().tableRef;
    ColumnVar localColumnVar2 = localBinaryExpr.right.getResultSpec().tableRef;

    if ((paramInt3 == localColumnVar2.slot) && (paramInt2 == localColumnVar1.slot))
      return localColumnVar2;
    if ((paramInt3 == localColumnVar1.slot) && (paramInt2 == localColumnVar2.slot)) {
      return localColumnVar1;
    }
    return null;
  }

  /**
   * Multiplies the live tables' estimated row counts and gives up with -1 as soon as one estimate
   * or the running product exceeds 10000. Estimates of 50, 100 and 3 give 50, 5000 and then 15000,
   * so the result is -1; a table estimated at 0 ends the loop with 0.
   */
  private final int estimateProduct(Cursor[] paramArrayOfCursor) {
    int i = 1;

    for (int j = 0; (i > 0) && (j < this.tableCount); j++) {
      int k = paramArrayOfCursor[j].getEstimatedRowCount();
      if (k > 10000)
        i = -1;
      else if (i == 1)
        i = k;
      else
        i *= k;
      if (i > 10000)
        i = -1;
    }
    return i;
  }

  /**
   * Joins the two tables linked by the first join condition, using every condition between them as
   * a pair of sort keys. For each key pair from opcode 27, the right table's column is dropped and
   * its column variable handed to the left one with appendTo. The right table is sorted on its
   * keys. When that sort is not a merge cursor, a master cursor joins it to the unsorted left
   * table; otherwise both sides are sorted and merge joined. The result is materialized.
   */
  private final void mergeSortedPair() {
    pushSlotIndexes();
    int i = 0;
    BinaryExpr localBinaryExpr1 = this.joinConds.items[0].asOperandAlt();
    ColumnVar localColumnVar1 = localBinaryExpr1.left.getResultSpec().tableRef;
    ColumnVar localColumnVar2 = localBinaryExpr1.right.getResultSpec().tableRef;
    int j = localColumnVar1.slot;
    int k = localColumnVar2.slot;
    Column[] arrayOfColumn1 = this.tableCursors[j].getColumns();
    Column[] arrayOfColumn2 = this.tableCursors[k].getColumns();
    IntList localIntList1 = new IntList();
    IntList localIntList2 = new IntList();
    localIntList1.add(localColumnVar1.offset);
    localIntList2.add(localColumnVar2.offset);
    Column[] arrayOfColumn3 = new Column[arrayOfColumn1.length];
    System.arraycopy(arrayOfColumn1, 0, arrayOfColumn3, 0, arrayOfColumn1.length);
    Column[] arrayOfColumn4 = new Column[arrayOfColumn2.length];
    System.arraycopy(arrayOfColumn2, 0, arrayOfColumn4, 0, arrayOfColumn2.length);
    if (localBinaryExpr1.opcode == 27) {
      i++;
      arrayOfColumn4[localColumnVar2.offset] = null;
      this.tableSlots[k].items[localColumnVar2.offset].appendTo(localColumnVar1);
      this.tableSlots[k].items[localColumnVar2.offset] = null;
    }
    this.joinConds.items[0] = null;
    // Conditions linking the two tables in the other direction are turned around locally;
    // conditions on other tables are left for later calls.
    for (int m = 1; m < this.joinConds.size; m++) {
      BinaryExpr localBinaryExpr2 = this.joinConds.items[m].asOperandAlt();
      ColumnVar localColumnVar3 = localBinaryExpr2.left.getResultSpec().tableRef;
      ColumnVar localColumnVar4 = localBinaryExpr2.right.getResultSpec().tableRef;
      int n = localColumnVar3.slot;
      int i1 = localColumnVar4.slot;
      if ((n == k) && (i1 == j)) {
        ColumnVar localColumnVar5 = localColumnVar3;
        localColumnVar3 = localColumnVar4;
        localColumnVar4 = localColumnVar5;
      } else if ((n != j) || (i1 != k)) {
        continue;
      }
      localIntList1.add(localColumnVar3.offset);
      localIntList2.add(localColumnVar4.offset);
      // A second opcode 27 condition on a column already dropped adds a key pair but drops nothing
      // more.
      if ((localBinaryExpr2.opcode == 27) && (arrayOfColumn4[localColumnVar4.offset] != null)) {
        i++;
        arrayOfColumn4[localColumnVar4.offset] = null;
        this.tableSlots[k].items[localColumnVar4.offset].appendTo(localColumnVar3);
        this.tableSlots[k].items[localColumnVar4.offset] = null;
      }
      this.joinConds.items[m] = null;
    }
    int[] arrayOfInt1 = new int[localIntList1.getSize()];
    int[] arrayOfInt2 = new int[localIntList2.getSize()];
    localIntList1.copyTo(arrayOfInt1);
    localIntList2.copyTo(arrayOfInt2);
    Column[] arrayOfColumn5 = withoutNulls(arrayOfColumn4, i);
    this.tableSlots[k].compact();
    SortDescriptor localSortDescriptor1 = new SortDescriptor(null, null, null, false, false, null);
    Cursor localCursor1 = this.context.sqlHelp.createSortCursor(this.tableCursors[k], arrayOfColumn2, arrayOfColumn5, localSortDescriptor1, arrayOfInt2, null, true, true, true);
    localCursor1.compact();
    int[] arrayOfInt3 = this.context.sqlHelp.getSortProjections(localCursor1);
    Cursor localCursor2;
    if (!localCursor1.isMergeCursor()) {
      Cursor[] arrayOfCursor = new Cursor[2];
      arrayOfCursor[0] = this.tableCursors[j];
      arrayOfCursor[1] = localCursor1;
      int[] arrayOfInt4 = new int[2];
      arrayOfInt4[1] = arrayOfInt1.length;
      localCursor2 = this.context.sqlHelp.createMasterCursor(arrayOfCursor, arrayOfInt1, arrayOfInt4);
      this.tableSlots[j].addAll(this.tableSlots[k]);
      this.tableSlots[k] = null;
    } else {
      SortDescriptor localSortDescriptor2 = new SortDescriptor(null, null, null, false, false, null);
      Cursor localCursor3 = this.context.sqlHelp.createSortCursor(this.tableCursors[j], arrayOfColumn1, arrayOfColumn3, localSortDescriptor2, arrayOfInt1, null, true, true, true);
      localCursor3.compact();
      int[] arrayOfInt4 = this.context.sqlHelp.getSortProjections(localCursor3);
      // When the right sort is a merge cursor and the left has duplicate keys, the two sorts and
      // their positions swap roles if the left sort is not a merge cursor; otherwise the right
      // sort is materialized first.
      if ((localCursor1.isMergeCursor()) && (localCursor3.hasDuplicates())) {
        if (!localCursor3.isMergeCursor()) {
          Cursor localCursor4 = localCursor1;
          localCursor1 = localCursor3;
          localCursor3 = localCursor4;
          int[] arrayOfInt5 = arrayOfInt3;
          arrayOfInt3 = arrayOfInt4;
          arrayOfInt4 = arrayOfInt5;
          int i2 = k;
          k = j;
          j = i2;
        } else {
          localCursor1 = this.context.sqlHelp.makeTempTable(localCursor1, true, true, true, 0, 0);
        }
      }
      boolean bool1 = !localCursor3.hasDuplicates();
      boolean bool2 = !localCursor1.hasDuplicates();
      this.tableSlots[j].addAll(this.tableSlots[k]);
      this.tableSlots[k] = null;
      localCursor2 = this.context.sqlHelp.createMergeJoinCursor(localCursor3, localCursor1, arrayOfInt2.length, bool1, bool2, arrayOfInt4, arrayOfInt3);
    }
    StoreCursor localTableCursor = this.context.sqlHelp.makeTempTable(localCursor2, true, true, false, 0, 0);
    this.tableCursors[j] = localTableCursor;
    this.tableCursors[k] = null;
    removeConsumed(1);
    this.joinConds.compact();
  }

  /**
   * Stores the table's estimated size in bytes, forcing Integer.MAX_VALUE when the product is
   * negative or too large. A table estimated and counted at zero rows empties the whole join:
   * every cursor is closed, one table position is left, all join conditions are cleared, and false
   * is returned so that joining stops.
   */
  private final boolean updateSize(int paramInt)
  {
    long l = this.tableCursors[paramInt].getEstimatedRowCount();
    long l1 = l * this.tableCursors[paramInt].getEstimatedRowSize();
    if ((l1 < 0L) || (l1 > Integer.MAX_VALUE))
      l1 = 2147483647L;
    this.tableSizes[paramInt] = (int)l1;

    // an empty table empties the whole join
    if ((l == 0L) && (this.tableCursors[paramInt].getRowCount() == 0)) {
      for (int i = 0; i < this.tableCount; i++)
        if (this.tableCursors[i] != null) {
          this.tableCursors[i].close();
          this.tableCursors[i] = null;
        }
      this.tableCount = 1;
      this.joinConds.clear();
      return false;
    }
    return true;
  }

  /**
   * Builds one master cursor that joins a chosen table with every table that can be sorted in
   * memory against it within the sort memory budget. Each opcode 27 condition lets either side
   * take the other as a detail if the detail's size fits in that side's remaining budget; a detail
   * already taken adds its condition again without using more memory. Returns false when no table
   * takes a detail, when every detail sort runs out of memory, or when the result is empty.
   */
  private final boolean joinInMemory()
  {
    // Indexed by candidate master: arrayOfInt1 is the bit mask of detail tables it takes,
    // arrayOfInt2 their number, arrayOfInt3 the conditions linking them, and arrayOfInt4 the bytes
    // they use out of the sort memory i.
    int[] arrayOfInt1 = new int[this.tableCount];
    int[] arrayOfInt2 = new int[this.tableCount];
    int[] arrayOfInt3 = new int[this.tableCount];
    int i = this.context.sqlHelp.getSortMemory();
    int[] arrayOfInt4 = new int[this.tableCount];
    pushSlotIndexes();
    // table bit masks only cover the first 32 tables
    for (int j = 0; j < this.joinConds.size; j++) {
      CompareExpr localCompareExpr = this.joinConds.items[j].asOperandAlt();
      if (localCompareExpr.opcode == 27) {
        ColumnVar localColumnVar1 = ((BinaryExpr)localCompareExpr).left.getResultSpec().tableRef;
        ColumnVar localColumnVar2 = ((BinaryExpr)localCompareExpr).right.getResultSpec().tableRef;
        int k = localColumnVar1.slot;
        int m = localColumnVar2.slot;
        int n = k > 31 ? 0 : 1 << k;
        int i1 = m > 31 ? 0 : 1 << m;
        // With sizes 100, 200 and 300, a budget of 1000 and conditions linking 0 with 1 and 1 with
        // 2, table 1 takes 0 (100 bytes) and then 2 (300 of the remaining 900), so it scores two
        // details while tables 0 and 2 score one each.
        if ((n != 0) && ((this.tableSizes[k] < i - arrayOfInt4[m]) || ((n & arrayOfInt1[m]) != 0))) {
          arrayOfInt3[m]++;
          if ((n & arrayOfInt1[m]) == 0) {
            arrayOfInt4[m] += this.tableSizes[k];
            arrayOfInt1[m] |= n;
            arrayOfInt2[m]++;
          }
        }
        if ((i1 != 0) && ((this.tableSizes[m] < i - arrayOfInt4[k]) || ((i1 & arrayOfInt1[k]) != 0))) {
          arrayOfInt3[k]++;
          if ((i1 & arrayOfInt1[k]) == 0) {
            arrayOfInt4[k] += this.tableSizes[m];
            arrayOfInt1[k] |= i1;
            arrayOfInt2[k]++;
          }
        }
      }
    }
    int i2 = -1;
    int i3 = 0;
    // The master is the table with the most detail tables; on a tie the larger table by size wins,
    // and an exact tie keeps the earlier position.
    for (int j = 0; j < this.tableCount; j++) {
      int k = arrayOfInt2[j] - i3;
      if ((k > 0) || ((k == 0) && (i3 > 0) && (this.tableSizes[j] > this.tableSizes[i2]))) {
        i2 = j;
        i3 = arrayOfInt2[j];
      }
    }
    if (i2 < 0) {
      return false;
    }
    int i4 = arrayOfInt1[i2];
    int i5 = arrayOfInt3[i2];
    int i6 = arrayOfInt2[i2];
    int[] arrayOfInt5 = new int[i5];
    int[] arrayOfInt6 = null;
    // Per-detail key counts are needed only when some detail is linked by more than one condition,
    // that is, when there are more conditions than detail tables.
    if (i5 > i6) {
      arrayOfInt6 = new int[this.tableCount];
    }
    Cursor[] arrayOfCursor = new Cursor[1 + i6];
    int i7 = -1;
    int i8 = 0;
    int i9 = this.tableCount;
    if (i9 > 31) {
      i9 = 31;
    }
    for (int j = 0; j < i9; j++) {
      if ((1 << j & i4) != 0) {
        Cursor localCursor1 = this.tableCursors[j];
        Column[] arrayOfColumn1 = localCursor1.getColumns();
        Column[] arrayOfColumn2 = new Column[arrayOfColumn1.length];
        System.arraycopy(arrayOfColumn1, 0, arrayOfColumn2, 0, arrayOfColumn1.length);
        int[] arrayOfInt7 = null;
        int i10 = -1;
        Column[] arrayOfColumn3 = new Column[arrayOfColumn2.length];
        int i11 = 0;
        int i12 = 0;
        // For each condition linking this detail to the master, the detail's column becomes a sort
        // key and the master's column a lookup key; for opcode 27 the detail's duplicate column is
        // held back from the sorted output.
        for (int k = 0; k < this.joinConds.size; k++) {
          ColumnVar localColumnVar1 = columnForTables(k, j, i2);
          Expr localExpr = this.joinConds.items[k];
          if (localExpr != null) {
            BinaryExpr localBinaryExpr = localExpr.asOperandAlt();
            if ((localBinaryExpr != null) && (localColumnVar1 != null)) {
              ColumnVar localColumnVar2 = otherColumn(k, localColumnVar1);
              if (arrayOfInt7 == null) {
                arrayOfInt7 = new int[1];
              } else {
                int[] arrayOfInt8 = new int[arrayOfInt7.length + 1];
                System.arraycopy(arrayOfInt7, 0, arrayOfInt8, 0, arrayOfInt7.length);
                arrayOfInt7 = arrayOfInt8;
              }
              i10++;
              arrayOfInt7[i10] = localColumnVar2.offset;
              i12++;
              i7++;
              arrayOfInt5[i7] = localColumnVar1.offset;
              if ((localBinaryExpr.opcode == 27) && (arrayOfColumn2[localColumnVar2.offset] != null)) {
                i11++;
                arrayOfColumn3[localColumnVar2.offset] = arrayOfColumn2[localColumnVar2.offset];
                arrayOfColumn2[localColumnVar2.offset] = null;
              }
            }
          }
        }
        if (this.context.execLog != null) {
          this.context.execLog.memoryJoin(localCursor1, arrayOfColumn1);
        }
        Column[] arrayOfColumn4 = withoutNulls(arrayOfColumn2, i11);
        SortDescriptor localSortDescriptor = new SortDescriptor(null, null, null, false, false, null);
        try {
          Cursor localCursor2 = this.context.sqlHelp.createSortCursor(localCursor1, arrayOfColumn1, arrayOfColumn4, localSortDescriptor, arrayOfInt7, null, true, true, false);
          localCursor2.compact();
          // After a successful sort, the linking conditions are removed, the detail's ordinals map
          // to the master, held-back columns hand their variables to the master's columns, and the
          // detail's columns join the master's slot list.
          for (int k = 0; k < this.joinConds.size; k++) {
            ColumnVar localColumnVar1 = columnForTables(k, j, i2);
            if (localColumnVar1 != null) {
              ColumnVar localColumnVar2 = otherColumn(k, localColumnVar1);
              BinaryExpr localBinaryExpr = this.joinConds.items[k].asOperandAlt();
              this.joinConds.items[k] = null;
              renameTable(this.tableMap[localColumnVar1.ordinal], this.tableMap[localColumnVar2.ordinal]);
              if ((localBinaryExpr.opcode == 27) && (arrayOfColumn3[localColumnVar2.offset] != null)) {
                arrayOfColumn3[localColumnVar2.offset] = null;
                this.tableSlots[j].items[localColumnVar2.offset].appendTo(localColumnVar1);
                this.tableSlots[j].items[localColumnVar2.offset] = null;
              }
            }
          }
          this.tableSlots[j].compact();
          this.tableSlots[i2].addAll(this.tableSlots[j]);
          this.tableSlots[j] = null;
          localCursor1.close();
          this.tableCursors[j] = null;
          i8++;
          arrayOfCursor[i8] = localCursor2;
          if (arrayOfInt6 != null) {
            arrayOfInt6[i8] = arrayOfInt7.length;
          }
        } catch (OutOfMemoryError localOutOfMemoryError) {
          // leave this table out of the master cursor
          int[] arrayOfInt9 = new int[arrayOfInt5.length - i12];
          System.arraycopy(arrayOfInt5, 0, arrayOfInt9, 0, arrayOfInt9.length);
          arrayOfInt5 = arrayOfInt9;
          // This detail's lookup keys were the last i12 entries added, so trimming them and the
          // last cursor slot undoes its part.
          i7 -= i12;
          Cursor[] arrayOfCursor1 = new Cursor[arrayOfCursor.length - 1];
          System.arraycopy(arrayOfCursor, 0, arrayOfCursor1, 0, arrayOfCursor1.length);
          arrayOfCursor = arrayOfCursor1;
          for (int k = 0; k < this.joinConds.size; k++) {
            if (columnForTables(k, j, i2) != null) {
              // Conditions that could not be joined in memory are marked deferred and stay in
              // joinConds for the later join stages.
              this.joinConds.items[k].asOperandAlt().setDeferred(true);
            }
          }
          if (arrayOfInt6 != null) {
            int i13 = 0;
            for (int i14 = 0; i14 < arrayOfInt6.length; i14++) {
              if (arrayOfInt6[i14] > 1) {
                i13 = 1;
              }
            }
            if (i13 == 0) {
              arrayOfInt6 = null;
            }
          }
          // One detail fewer; with none left, no master cursor is built.
          if (--i6 < 1) {
            return false;
          }
        }
      }
    }
    // The master goes first in the cursor list; conditions whose two columns now both sit in the
    // master move to the residual filter.
    arrayOfCursor[0] = this.tableCursors[i2];
    Cursor localCursor = this.context.sqlHelp.createMasterCursor(arrayOfCursor, arrayOfInt5, arrayOfInt6);
    Expr localExpr = takeEqualityExpr(this.context, i2);
    if (localExpr != null) {
      addResidual(localExpr);
    }
    this.tableCursors[i2] = localCursor;
    // When tables remain outside this join, the master cursor is materialized and re-sized so that
    // later rounds can weigh it; an empty result ends the joining.
    if (this.tableCount > arrayOfCursor.length) {
      StoreCursor localTableCursor = this.context.sqlHelp.makeTempTable(localCursor, true, true, false, 0, 0);
      this.tableCursors[i2] = localTableCursor;
      if (!updateSize(i2)) {
        return false;
      }
    }
    removeConsumed(i6);
    this.joinConds.compact();
    return true;
  }

  private final boolean isReady()
  {
    return true;
  }

  /**
   * Computes tableSizes for every live table once, before any join weighs them.
   */
  private final void initSizes() {
    this.tableSizes = new int[this.tableCount];
    for (int i = 0; i < this.tableCount; i++)
      updateSize(i);
  }

  private final void setExprTable(Expr paramExpr, int paramInt)
  {
    if (paramExpr != null)
      paramExpr.setIndex(paramInt);
  }

  private final void setListTable(ExprList paramExprList, int paramInt) {
    if (paramExprList != null)
      for (int i = 0; i < paramExprList.size; i++)
        paramExprList.items[i].setIndex(paramInt);
  }

  private final void setAllListsTable(ExprList[] paramArrayOfExprList, int paramInt) {
    if (paramArrayOfExprList != null)
      for (int i = 0; i < paramArrayOfExprList.length; i++)
        if (paramArrayOfExprList[i] != null)
          setListTable(paramArrayOfExprList[i], paramInt);
  }

  /**
   * Neither flag set drops duplicate key columns from the right side, either flag forces the
   * sort-merge path, and both flags materialise a left sort that is a merge cursor. A master
   * cursor is used only when the right sort is not a merge cursor and no flag is set; otherwise a
   * QueryMergeOuterJoinCursor applies paramExpr as its residual.
   */
  private final Cursor buildJoinCursor(int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2, ExprList paramExprList, Expr paramExpr)
  {
    boolean bool1 = (!paramBoolean1) && (!paramBoolean2);
    boolean bool2 = (!paramBoolean1) && (!paramBoolean2);
    boolean bool3 = (paramBoolean1) || (paramBoolean2);
    boolean bool4 = (paramBoolean1) && (paramBoolean2);

    // Left and right key offsets per condition; the left operands belong to paramInt1, since
    // joinWithContext collects the conditions through collectJoinExprs.
    int[] arrayOfInt1 = new int[paramExprList.size];
    int[] arrayOfInt2 = new int[paramExprList.size];
    Cursor localCursor1 = this.tableCursors[paramInt1];
    Cursor localCursor2 = this.tableCursors[paramInt2];

    Column[] arrayOfColumn1 = null;
    Column[] arrayOfColumn2 = null;
    int j = 0;
    for (int m = 0; m < paramExprList.size; m++) {
      BinaryExpr localBinaryExpr = paramExprList.items[m].asOperandAlt();

      ColumnVar localColumnVar1 = localBinaryExpr.left.getResultSpec().tableRef;
      ColumnVar localColumnVar2 = localBinaryExpr.right.getResultSpec().tableRef;
      if (arrayOfColumn1 == null) {
        arrayOfColumn1 = localCursor1.getColumns();
        arrayOfColumn2 = localCursor2.getColumns();
      }
      arrayOfInt1[m] = localColumnVar1.offset;
      arrayOfInt2[m] = localColumnVar2.offset;

      // Without flags, the right table's key column is dropped once and its variable handed to the
      // left one, so the joined row carries one copy; j counts the drops for withoutNulls.
      if ((bool1) &&
        (arrayOfColumn2[localColumnVar2.offset] != null))
      {
        j++;
        ColumnVar localColumnVar3 = this.tableSlots[paramInt2].items[localColumnVar2.offset];
        arrayOfColumn2[localColumnVar2.offset] = null;
        this.tableSlots[paramInt2].items[localColumnVar2.offset] = null;
        localColumnVar3.appendTo(localColumnVar1);
      }
    }

    Column[] arrayOfColumn3 = withoutNulls(arrayOfColumn2, j);

    SortDescriptor localSortDescriptor1 = new SortDescriptor(null, null, null, false, false, null);

    Cursor localCursor3 = this.context.sqlHelp.createSortCursor(localCursor2, localCursor2.getColumns(), arrayOfColumn3, localSortDescriptor1, arrayOfInt2, null, true, true, true);

    localCursor3.compact();
    int[] arrayOfInt3 = this.context.sqlHelp.getSortProjections(localCursor3);

    Cursor localCursor4;
    if ((!localCursor3.isMergeCursor()) && (!bool3)) {
      Cursor[] arrayOfCursor = new Cursor[2];
      arrayOfCursor[0] = localCursor1;
      arrayOfCursor[1] = localCursor3;
      int[] arrayOfInt5 = new int[2];
      arrayOfInt5[1] = arrayOfInt1.length;

      localCursor4 = this.context.sqlHelp.createMasterCursor(arrayOfCursor, arrayOfInt1, arrayOfInt5);
    } else {
      SortDescriptor localSortDescriptor2 = new SortDescriptor(null, null, null, false, false, null);

      Cursor localCursor5 = this.context.sqlHelp.createSortCursor(localCursor1, localCursor1.getColumns(), arrayOfColumn1, localSortDescriptor2, arrayOfInt1, null, true, true, true);

      localCursor5.compact();
      int[] arrayOfInt4 = this.context.sqlHelp.getSortProjections(localCursor5);

      // If the right sort is a merge cursor and the left has duplicates, the two sorts trade
      // places when the left is not a merge cursor and no flag is set; otherwise the right sort is
      // materialized.
      if ((localCursor3.isMergeCursor()) && (localCursor5.hasDuplicates()))
      {
        if ((!localCursor5.isMergeCursor()) && (bool2)) {
          Cursor localCursor6 = localCursor3;
          localCursor3 = localCursor5;
          localCursor5 = localCursor6;
          int[] arrayOfInt6 = arrayOfInt3;
          arrayOfInt3 = arrayOfInt4;
          arrayOfInt4 = arrayOfInt6;
          int i1 = paramInt2;
          int i2 = paramInt1;
          int i3 = i1;
        } else {
          localCursor3 = this.context.sqlHelp.makeTempTable(localCursor3, true, true, true, 0, 0);
        }
      }

      if ((localCursor5.isMergeCursor()) && (bool4)) {
        localCursor5 = this.context.sqlHelp.makeTempTable(localCursor5, true, true, true, 0, 0);
      }

      boolean bool5 = !localCursor5.hasDuplicates();
      boolean bool6 = !localCursor3.hasDuplicates();

      localCursor4 = new QueryMergeOuterJoinCursor(this.context, localCursor5, localCursor3, arrayOfInt2.length, paramBoolean1, paramBoolean2, bool5, bool6, arrayOfInt4, arrayOfInt3, paramExpr);
    }
    return localCursor4;
  }

  /**
   * Pulls the conditions linking positions paramInt1 and paramInt2 out of the ON clause's join
   * conditions and joins the tables by sorting; all other ON conditions, join and non-join, become
   * the merge cursor's residual. Returns null when the ON clause has no such conditions, and
   * joinTables then falls back to a general join cursor.
   */
  private final Cursor joinWithContext(int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2, PlanBuilder paramPlanBuilder) {
    if ((paramPlanBuilder.joinConds == null) || (paramPlanBuilder.joinConds.size == 0)) return null;
    ExprList localExprList = collectJoinExprs(paramInt1, paramInt2, paramPlanBuilder.joinConds);
    if (localExprList == null) return null;
    for (int i = 0; i < localExprList.size; i++) {
      paramPlanBuilder.joinConds.remove(localExprList.items[i]);
    }
    Expr localExpr = null;
    if (paramPlanBuilder.joinConds != null)
      localExpr = combineAll(paramPlanBuilder.joinConds, localExpr);
    if (paramPlanBuilder.otherConds != null)
      localExpr = combineAll(paramPlanBuilder.otherConds, localExpr);
    return buildJoinCursor(paramInt1, paramInt2, paramBoolean1, paramBoolean2, localExprList, localExpr);
  }

  /**
   * Builds an index join for an ON clause, trying indexes on both tables. The used conditions
   * leave the ON clause and the rest becomes the residual. The left operands of the used
   * conditions identify the driving table i, and the other table j is the indexed one. The
   * IndexJoinCursor gets false as its third argument, where joinIndexedInner passes true, and is
   * wrapped in an ExprCursor that carries the indexed table's columns and filter.
   */
  private final Cursor joinIndexedOuter(int paramInt1, int paramInt2, PlanBuilder paramPlanBuilder)
  {
    SqlIndexCursor localSqlIndexCursor = findJoinCursor(paramInt1, paramInt2, paramPlanBuilder.joinConds, true);
    if (localSqlIndexCursor == null)
      return null;
    localSqlIndexCursor.share = this.context.state.ast.isMatch(this.context);

    int[] arrayOfInt = new int[localSqlIndexCursor.equis.length];
    ColumnVar localColumnVar = null;
    for (int i = 0; i < arrayOfInt.length; i++) {
      if (localSqlIndexCursor.equis[i] != null) {
        localColumnVar = ((BinaryExpr)localSqlIndexCursor.equis[i].asOperandAlt()).left.getResultSpec().tableRef;
        arrayOfInt[i] = localColumnVar.offset;
        paramPlanBuilder.joinConds.remove(localSqlIndexCursor.equis[i]);
      }
    }

    // The driving table is the one holding the last used condition's left column.
    int i = localColumnVar.slot;
    int j = i == paramInt1 ? paramInt2 : paramInt1;

    Expr localExpr = null;
    if (paramPlanBuilder.joinConds != null)
      localExpr = combineAll(paramPlanBuilder.joinConds, localExpr);
    if (paramPlanBuilder.otherConds != null)
      localExpr = combineAll(paramPlanBuilder.otherConds, localExpr);
    ExprCursor localExprCursor = (ExprCursor)this.tableCursors[j];

    IndexJoinCursor localIndexJoinCursor = new IndexJoinCursor(this.context, this.tableCursors[i], false, localSqlIndexCursor, arrayOfInt, localExpr);

    return new ExprCursor(localIndexJoinCursor, this.context, this.tableSlots[j], localExprCursor.getSourceCursor().getColumnCount(), this.tableSlots[i].count, localExprCursor.getFilter(), false, true);
  }

  /**
   * Same as joinIndexedOuter, except that only an index on paramInt2's table is tried, so
   * paramInt1 always drives the lookups, and true is passed to IndexJoinCursor.
   */
  private final Cursor joinIndexedInner(int paramInt1, int paramInt2, PlanBuilder paramPlanBuilder) {
    SqlIndexCursor localSqlIndexCursor = findJoinCursor(paramInt1, paramInt2, paramPlanBuilder.joinConds, false);
    if (localSqlIndexCursor == null)
      return null;
    localSqlIndexCursor.share = this.context.state.ast.isMatch(this.context);

    int[] arrayOfInt = new int[localSqlIndexCursor.equis.length];
    for (int i = 0; i < arrayOfInt.length; i++) {
      arrayOfInt[i] = ((BinaryExpr)localSqlIndexCursor.equis[i].asOperandAlt()).left.getResultSpec().tableRef.offset;
      paramPlanBuilder.joinConds.remove(localSqlIndexCursor.equis[i]);
    }
    Expr localExpr = null;
    if (paramPlanBuilder.joinConds != null)
      localExpr = combineAll(paramPlanBuilder.joinConds, localExpr);
    if (paramPlanBuilder.otherConds != null)
      localExpr = combineAll(paramPlanBuilder.otherConds, localExpr);
    ExprCursor localExprCursor = (ExprCursor)this.tableCursors[paramInt2];
    IndexJoinCursor localIndexJoinCursor = new IndexJoinCursor(this.context, this.tableCursors[paramInt1], true, localSqlIndexCursor, arrayOfInt, localExpr);

    return new ExprCursor(localIndexJoinCursor, this.context, this.tableSlots[paramInt2], localExprCursor.getSourceCursor().getColumnCount(), this.tableSlots[paramInt1].count, localExprCursor.getFilter(), false, true);
  }

  /**
   * Merges the tables at original ordinals paramInt1 and paramInt2 for one explicit join of kind
   * paramInt3 with condition paramExpr. A fresh PlanBuilder splits the condition, and its join
   * conditions replace joinConds until the outer list is restored at the end. Most kinds try an
   * index join and/or a sort-merge join first and fall back to a general join cursor over the
   * whole condition, while 142 goes straight to a CrossJoinCursor. The result is materialized into
   * position i.
   */
  final void joinTables(int paramInt1, int paramInt2, int paramInt3, Expr paramExpr)
  {
    Cursor localCursor = null;
    if (this.tableMap == null)
      ensureTableMap();
    pushSlotIndexes();

    PlanBuilder localPlanBuilder = new PlanBuilder(this.context, this.tableSource.columnSetCount(), false);

    if (paramExpr != null) paramExpr.accept(localPlanBuilder);
    ExprList localExprList1 = this.joinConds;
    ExprList localExprList2 = localPlanBuilder.otherConds;
    this.joinConds = localPlanBuilder.joinConds;
    int i = this.tableMap[paramInt1];
    int j = this.tableMap[paramInt2];

    int k = this.tableCount;
    switch (paramInt3) {
    // 138 is 137 with the two tables swapped; it falls through into 137's code.
    case 138:
      i = this.tableMap[paramInt2];
      j = this.tableMap[paramInt1];

    case 137:
      localCursor = joinIndexedInner(i, j, localPlanBuilder);
      // Kind 137 tries an index on the second table, then a sort-merge join with the second flag
      // set, and finally a JoinCursor over the whole condition.
      if (localCursor == null) {
        localCursor = joinWithContext(i, j, false, true, localPlanBuilder);
      }
      if (localCursor != null) break;
      localCursor = new JoinCursor(this.context, this.tableCursors[i], this.tableCursors[j], paramExpr); break;
    case 139:
      // Kind 139 sets both merge flags; without usable conditions, an OuterJoinCursor takes the
      // whole condition.
      localCursor = joinWithContext(i, j, true, true, localPlanBuilder);
      if (localCursor == null)
        localCursor = new OuterJoinCursor(this.context, this.tableCursors[i], this.tableCursors[j], paramExpr);
      break;
    case 140:
      localCursor = joinIndexedOuter(i, j, localPlanBuilder);
      if (localCursor != null) {
        // The merge below folds j into i, so i is switched to the table whose cursor is the index
        // join's first cursor.
        if (((IndexJoinCursor)((ExprCursor)localCursor).sourceCursor).cursors[0] != this.tableCursors[i]) {
          int m = i;
          i = j;
          j = m;
        }
        break;
      }
      localCursor = new FilteredCursor(this.context, this.tableCursors[i], this.tableCursors[j], paramExpr);

      break;
    case 142:
      localCursor = new CrossJoinCursor(this.tableCursors[i], this.tableCursors[j]);

      break;
    default:
      QueryError.throwInternalError();
    }

    // Whatever cursor was built, j's ordinals now map to i and i's slot list takes over j's
    // columns before the result is materialized into i.
    renameTable(i, j);

    this.tableSlots[i].addAll(this.tableSlots[j]);

    this.tableSlots[j] = null;
    this.tableCursors[j] = null;
    pushSlotIndexes();

    this.tableCursors[i] = this.context.sqlHelp.makeTempTable(localCursor, true, true, false, 0, 0);

    removeConsumed(1);
    this.joinConds = localExprList1;
  }

  final void ensureTableMap() {
    if (this.tableMap == null) {
      this.tableMap = new int[this.tableCount];
      for (int i = 0; i < this.tableCount; i++)
        this.tableMap[i] = i;
    }
  }

  /**
   * Builds the cursor for one SELECT level. It collects the base and derived table cursors,
   * filters each by its own conditions, joins them down to one cursor, and wraps that cursor in an
   * ExprCursor that evaluates the select list under the remaining conditions. A non-empty
   * paramExprList adds one more condition, the negation of a truth test on the OR of its items,
   * and afterwards gets the owner expression appended. Returns planCursor.
   */
  final Cursor planSelect(SelectQuery paramSelectList, ExprList paramExprList)
  {
    Expr[] arrayOfExpr = paramSelectList.selectList;
    Expr localExpr1 = null;
    Expr localExpr2 = null;
    Query[] arrayOfQuery = paramSelectList.sources;
    if ((paramExprList != null) && (paramExprList.size > 0)) {
      localExpr2 = this.context.owner.not(0, this.context.owner.isTruthValue(0, paramExprList.foldOr(this.context.owner), 53));
    }

    int i = this.derivedCursors == null ? 0 : this.derivedCursors.length;

    this.tableCount = (this.baseTableCount + i);
    this.tableCursors = new Cursor[this.tableCount];

    // A base table uses the cursor chooseCursor picked, or else the table source's cursor; derived
    // tables follow from position baseTableCount onwards.
    for (int n = 0; n < this.baseTableCount; n++)
      if (this.resultCursors[n] != null)
        this.tableCursors[n] = this.resultCursors[n];
      else {
        this.tableCursors[n] = this.tableSource.cursorAt(n);
      }
    for (int n = 0; n < i; n++) {
      this.tableCursors[(n + this.baseTableCount)] = this.derivedCursors[n];
    }
    // A single table needs no slot lists; its own filters and the residual become the final filter
    // directly.
    if (this.tableCount == 1) {
      localExpr1 = combine(tableFilter(0), residual());
      this.tableSlots = null;
    } else {
      if (this.tableSlots == null) {
        this.tableSlots = new TdList[this.tableCount];
        for (int n = 0; n < this.tableCount; n++)
          this.tableSlots[n] = new TdList(0);
      }
      this.tableSource.resetAll();

      // Every condition list and the negated expression get setIndex(0), and the select list and
      // sources pass through Expr.releaseAll with 0, before the tables are wrapped.
      setListTable(this.otherConds, 0);
      setListTable(this.joinConds, 0);
      Expr.releaseAll(arrayOfExpr, 0);
      Expr.releaseAll(arrayOfQuery, 0);
      setExprTable(localExpr2, 0);
      setListTable(this.pendingFilter, 0);
      setAllListsTable(this.tableFilters, 0);
      setAllListsTable(this.tableConds, 0);
      // Extra column variables, such as each derived table's key column, are filed by ordinal,
      // which for a derived table is baseTableCount plus its number.
      if (this.extraSlots != null) {
        for (int n = 0; n < this.extraSlots.count; n++) {
          ColumnVar localColumnVar = this.extraSlots.items[n];
          this.tableSlots[localColumnVar.ordinal].add(localColumnVar);
        }
      }

      // Each table becomes an ExprCursor over its slot list and its own filter conditions; base
      // tables also register their slot list with the table source.
      for (int n = 0; n < this.tableCount; n++) {
        TdList localColumnVarList = this.tableSlots[n];

        if (n < this.baseTableCount) {
          this.tableSource.setColumns(n, localColumnVarList);
        }
        Cursor localCursor1 = this.tableCursors[n];
        Expr localExpr3 = tableFilter(n);

        ExprCursor localExprCursor = new ExprCursor(localCursor1, this.context, localColumnVarList, localExpr3, false);

        this.tableCursors[n] = localExprCursor;

        this.tableSlots[n] = localColumnVarList;
      }

      pushSlotIndexes();

      // For a finished select, each source is visited with this planner before the joins run.
      if (paramSelectList.finished) {
        for (int n = 0; n < paramSelectList.sources.length; n++) {
          paramSelectList.sources[n].accept(this);
        }
      }
      // join tables in memory first, then by index, then by sort-merge
      if (this.joinConds != null) {
        // initSizes must come before joinInMemory, which weighs tableSizes against the sort
        // memory, and tableMap must exist before any merge renames tables. Each mergeSortedPair
        // call removes at least the first condition and one table, so the last loop ends.
        initSizes();
        ensureTableMap();
        while ((this.tableCount > 1) && (this.joinConds.size > 0) &&
          (joinInMemory())) {}
        mergePairs();

        while ((this.tableCount > 1) && (this.joinConds.size > 0)) {
          mergeSortedPair();
        }
      }

      // Tables still unlinked are combined by a cross product; those with columns are materialized
      // first, and the product gets its row estimate from estimateProduct, which is -1 when the
      // product is too large.
      if (this.tableCount > 1) {
        Cursor[] arrayOfCursor = new Cursor[this.tableCount];

        for (int n = 1; n < this.tableCount; n++) {
          Cursor localCursor2 = this.tableCursors[n];
          Cursor localCursor3 = localCursor2;
          if (localCursor2.getColumnCount() > 0) {
            localCursor3 = this.context.sqlHelp.makeTempTable(localCursor2, true, true, false, 0, 0);
          }
          arrayOfCursor[n] = localCursor3;
          this.tableSlots[0].addAll(this.tableSlots[n]);
          this.tableSlots[n] = null;
        }
        arrayOfCursor[0] = this.tableCursors[0];
        Cursor localCursor4 = this.context.sqlHelp.createCrossProductCursor(arrayOfCursor);
        localCursor4.setEstimatedRowCount(estimateProduct(arrayOfCursor));
        this.tableCursors[0] = localCursor4;
        for (int n = 1; n < this.tableCount; n++)
          this.tableCursors[n] = null;
        this.tableCount = 1;
      }
      pushSlotIndexes();
      // Join conditions still left once a single table remains are applied as ordinary filters,
      // together with the residual.
      Expr localExpr4 = residual();
      Expr localExpr5 = combineAll(this.joinConds, localExpr4);

      if (localExpr5 != null)
        localExpr1 = combine(localExpr5, localExpr1);
    }
    if (localExpr2 != null) {
      localExpr1 = combine(localExpr1, localExpr2);
    }
    if (paramExprList != null) {
      paramExprList.add(this.owner);
    }
    Cursor localCursor5 = this.tableCursors[0];

    boolean bool = paramSelectList.distinct;
    // planCursor is rebuilt unless exactly one table remains and the existing cursor already reads
    // the same source.
    if ((this.planCursor == null) || (this.tableCount != 1) ||
      (!this.planCursor.matchesSource(localCursor5))) {
      this.planCursor = new ExprCursor(localCursor5, this.context, arrayOfExpr, localExpr1, this.tableSlots != null, bool);
    }

    Cursor localCursor6 = this.planCursor;
    localCursor6.setEstimatedRowCount(localCursor6.getEstimatedRowCount());

    return localCursor6;
  }

  /**
   * Passes each slot list its current position; the join code reads ColumnVar.slot only after
   * calling this, because merges and removeConsumed move lists between positions.
   */
  final void pushSlotIndexes()
  {
    for (int i = 0; i < this.tableCount; i++)
      if (this.tableSlots[i] != null)
        this.tableSlots[i].updateIndexes(i);
  }

  /**
   * Combines the table's own conditions with its index-candidate filters; a position beyond either
   * array, such as a derived table's, contributes nothing from that array.
   */
  final Expr tableFilter(int paramInt)
  {
    Expr localExpr = null;

    if ((this.tableConds != null) && (paramInt < this.tableConds.length))
      localExpr = combineAll(this.tableConds[paramInt], localExpr);
    if ((this.tableFilters != null) && (paramInt < this.tableFilters.length))
      localExpr = combineAll(this.tableFilters[paramInt], localExpr);
    return localExpr;
  }

  final void addPendingFilter(Expr paramExpr)
  {
    if (this.pendingFilter == null)
      this.pendingFilter = ExprList.acquire();
    this.pendingFilter.add(paramExpr);
  }

  /**
   * Turns a query predicate into an extra table. The subquery's cursor is sorted, materialized if
   * it is not already a table, and appended to derivedCursors. Its first column gets a column
   * variable at table position baseTableCount plus its number, and an opcode 27 comparison between
   * the predicate's operand and that column is added as a condition, which lets the joins in
   * planSelect link the derived table to the others. Any failure before the last step closes the
   * cursor in the finally block.
   */
  void addDerivedTable(PredicateExpr paramPredicateExpr)
  {
    Cursor localCursor = null;
    boolean bool = false;
    try {
      localCursor = paramPredicateExpr.query.openCursor(this.context);

      localCursor = CursorSink.buildSortCursor(this.context, localCursor, null, true, 0, true);
      if (!localCursor.isTable())
        localCursor = this.context.sqlHelp.makeTempTable(localCursor, true, true, false, 0, 0);
      if (this.derivedCursors == null) {
        this.derivedCursors = new Cursor[1];
      } else {
        Cursor[] arrayOfCursor = new Cursor[this.derivedCursors.length + 1];

        System.arraycopy(this.derivedCursors, 0, arrayOfCursor, 0, this.derivedCursors.length);

        this.derivedCursors = arrayOfCursor;
      }
      int i = this.derivedCursors.length - 1;

      Column[] arrayOfColumn = localCursor.getColumns();
      ColumnVar localColumnVar1 = new ColumnVar(null, arrayOfColumn[0], 0, this.baseTableCount + i);

      ColumnExpr localColumnExpr = new ColumnExpr(0, ((ColumnNode)localColumnVar1).alias, null, null, null);

      CompareExpr localCompareExpr = new CompareExpr(0, 27, paramPredicateExpr.operand, localColumnExpr);

      localColumnExpr.tableRef = localColumnVar1;
      this.derivedCursors[i] = localCursor;
      addColumnSlot(localColumnVar1);
      addCondition(localCompareExpr);
      this.planChanged = true;
      bool = true;
    }
    finally {
      if ((!bool) && (localCursor != null))
        localCursor.close();
    }
  }

  /**
   * Moves the table's index-candidate filters and its own conditions into otherConds and nulls
   * both entries, so they no longer filter the table itself.
   */
  final void removeTableFilters(int paramInt)
  {
    ExprList localExprList;
    if (this.tableFilters != null) {
      localExprList = this.tableFilters[paramInt];
      if (localExprList != null) {
        mergePendingFilters(localExprList);
        this.tableFilters[paramInt] = null;
      }
    }

    if (this.tableConds != null) {
      localExprList = this.tableConds[paramInt];
      if (localExprList != null) {
        mergePendingFilters(localExprList);
        this.tableConds[paramInt] = null;
      }
    }
  }

  /**
   * The WHERE reaches the planner before the sources mark the outer joins' inner tables, so the
   * conditions already kept for such a table wait for the join.
   */
  void addTable(int paramInt)
  {
    super.addTable(paramInt);
    removeTableFilters(paramInt);
  }

  boolean isPlannable()
  {
    return true;
  }

  /**
   * baseTableCount already holds its value here because the superclass constructor has run, so
   * resultCursors gets one entry per base table.
   */
  QueryPlanner(CursorSink paramCursorSink, Expr paramExpr) {
    super(paramCursorSink);
    this.owner = paramExpr;
    this.resultCursors = new Cursor[this.baseTableCount];
  }
}
