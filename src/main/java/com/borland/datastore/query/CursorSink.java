/*
 * Builds the cursor for a SELECT from its sources, planners and aggregates, and keeps the result
 * cursor and update count for the caller. execute picks buildGroupCursor or buildCursor.
 * buildCursor collects the column sets once, resets and numbers their columns, gets planners from
 * planCursors and locks the tables; it then runs the planners or falls back to an expression
 * cursor over one cursor or a cross product. columnSets and cursors are parallel arrays filled
 * together and dropped together by clear or closeAll, while exprList keeps planners across runs
 * for reuse.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlNavCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;

import java.util.Vector;

// Cursor building machinery

class CursorSink {
  /**
   * Planners appended by addPlanner; planCursors rebuilds or reuses them, and closeAll closes
   * their cursors and empties the list.
   */
  ExprList exprList; // query planners

  private TableObj[] tables;
  private ColumnSet[] columnSets;
  private Cursor[] cursors;

  int updateCount;
  Cursor resultCursor;

  private EvalContext context;

  final void init() {
    ;
  }

  public final int getUpdateCount() {
    return updateCount;
  }

  public final Cursor getResultCursor() {
    return resultCursor;
  }

  final void clear() {
    // Only sets and cursors are dropped, so the next buildCursor collects and opens them again
    // while the planners stay.
    cursors = null;
    columnSets = null;
  }

  final void addPlanner(QueryPlanner qp) {
    exprList.add(qp);
  }

  final Cursor cursorAt(int i) {
    return cursors[i];
  }

  final void closeAll() {
    for (int i = 0; i < exprList.size; i++) {
      exprList.items[i].asNullCheck().closeCursors();
    }
    exprList.clear();
    cursors = null;
    columnSets = null;
    resultCursor = null;
    updateCount = -1;
  }

  final void setColumns(int i, TdList cvl) {
    columnSets[i].addColumns(cvl);
  }

  final void resetAll() {
    for (int i = 0; i < columnSets.length; i++) {
      columnSets[i].resetSlots(i);
    }
  }

  private final void lockSets(ColumnSet[] tva, StorageDataSet prep,
                              int updateLock, int nextLock, boolean ranges) {
    int mode = 0;
    if (context.sqlHelp.isReadOnly()) return;

    for (int i = 0; i < tva.length; i++) {
      StorageDataSet ds = tva[i].getDataSet();
      QueryPlanner qp;
      // Bits are gathered per set from each planner's navigation cursor at the same index. 0x20
      // starts on when planners exist and a non-unique cursor clears it; an empty cursor adds 0x40
      // and any cursor adds 0x80. A planner without a cursor for this set clears all three
      // gathered so far.
      mode = 0;

      if (exprList != null && exprList.size != 0) {
        mode |= 0x20;

        for (int j = 0; j < exprList.size; j++) {
          SqlNavCursor nav = null;
          qp = exprList.items[j].asNullCheck();
          if (qp.navCursors != null && qp.navCursors[i] != null) {
            nav = qp.navCursors[i];
          }

          if (nav == null) {
            mode &= ~0xe0;
          } else {
            mode |= 0x80;
            if (!nav.isUnique) {
              mode &= ~0x20;
            }
            if (nav.isEmpty) {
              mode |= 0x40;
            }
            if (ranges) {
              nav.share = true;
            }
          }
        }
      } else {
        mode &= ~0x20;
      }
      // updateLock is used when the set's data set is prep, else nextLock, combined with the
      // gathered bits; buildCursor passes the same mask for both.
      int m = (ds == prep ? updateLock : nextLock) | mode;
      context.sqlHelp.lock(ds, m);
    }
  }

  private final void collectSets(Query[] queries) {
    // Runs only while no sets are held, so later builds reuse the same sets and cursors until
    // clear or closeAll.
    if (columnSets != null) return;

    // Collect all table instances
    Vector ev = new Vector();
    Vector tv = new Vector();

    for (int i = 0; i < queries.length; i++) {
      queries[i].collectColumns(ev, tv);
    }

    // Flatten the vector
    columnSets = new ColumnSet[ev.size()];
    cursors = new Cursor[ev.size()];

    for (int i = 0; i < columnSets.length; i++) {
      columnSets[i] = (ColumnSet) ev.elementAt(i);
    }

    for (int i = 0; i < columnSets.length; i++) {
      // Cursors are opened in collection order, so cursors[i] always belongs to columnSets[i].
      cursors[i] = columnSets[i].openCursor(context);
    }

    // Copy and sort tables by store name
    tables = new TableObj[tv.size()];
    for (int i = 0; i < tables.length; i++) {
      tables[i] = (TableObj) tv.elementAt(i);
    }

    if (tables.length > 1) {
      // Insertion sort by store name, ascending; equal names keep their order because the inner
      // loop stops at compareTo >= 0. E.g. stores b, a, c end as a, b, c.
      for (int i = 1; i < tables.length; i++) {
        TableObj t;
        int j = i;
        for (;;) {
          if (j <= 0) break;
          String ssName1 = tables[j].getDataSet().getStoreName();
          String ssName2 = tables[j - 1].getDataSet().getStoreName();
          if (ssName1.compareTo(ssName2) >= 0) break;
          t = tables[j];
          tables[j] = tables[j - 1];
          tables[j - 1] = t;
          j--;
        }
      }
    }
  }

  private final boolean allClearable() {
    for (int i = 0; i < exprList.size; i++) {
      if (exprList.items[i].asNullCheck().clearIfUnused() == false) {
        return false;
      }
    }
    return true;
  }

  private final void closeAllPlanners() {
    // Close existing cursors
    for (int i = 0; i < exprList.size; i++) {
      exprList.items[i].asNullCheck().closeCursors();
    }
  }

  private Expr andExpr(Expr a, Expr b) {
    // A missing operand leaves the other unchanged, so a condition can be built up starting from
    // null.
    if (b == null) return a;
    if (a == null) return b;

    return context.owner.and(0, a, b);
  }

  private ExprList planCursors(Expr where, Expr[] aggregates,
                                boolean ranges) {
    // Planners are rebuilt when there are none, when more than one set is joined, or when any
    // planner cannot be cleared; otherwise the existing ones are only reinitialized below.
    if (exprList.size == 0 || columnSets.length > 1 || !allClearable()) {
      closeAllPlanners();
      exprList.clear();

      // With no where and aggregates either null or one per set, null is returned and buildCursor
      // uses the fallback.
      if (where == null && (aggregates == null || aggregates.length == columnSets.length))
        return null;

      if (where != null) {
        where.sendTo(this);
      }

      if (aggregates != null && aggregates.length < columnSets.length) {
        // Aggregates need at least one planner, so one with a null second argument is added when
        // the where produced none.
        if (exprList.size == 0) {
          exprList.add(new QueryPlanner(this, null));
        }
        for (int i = 0; i < exprList.size; i++) {
          PlanBuilder bc = exprList.items[i].asNullCheck();
          bc.ordered = ranges;
          for (int j = 0; j < aggregates.length; j++) {
            aggregates[j].accept(bc);
          }
        }
      }

      // Drop planners with a null key, keeping the first
      for (int i = 1; i < exprList.size; i++) {
        if (exprList.items[i].asNullCheck().hasNullKey) {
          exprList.removeAt(i);
          // Stepping back rechecks the item that removeAt shifted into this position.
          i--;
        }
      }

      // A lone null-key planner is returned without initCursors; buildCursor treats it as
      // allRanges and builds the fallback with no source cursor.
      if (exprList.size == 1 && exprList.items[0].asNullCheck().hasNullKey) {
        return exprList;
      }

      // More than 40 planners are likewise returned uninitialized, and buildCursor falls back.
      if (exprList.size > 40) {
        return exprList;
      }

    }
    for (int i = 0; i < exprList.size; i++) {
      exprList.items[i].asNullCheck().initCursors(context);
    }

    // For a single set, the first planner whose plan did not change makes the result null, so the
    // fallback is used.
    if (columnSets.length == 1) {
      for (int i = 0; i < exprList.size; i += 1) {
        if (!exprList.items[i].asNullCheck().planChanged) return null;
      }
    }
    return exprList;
  }

  /*
   * Build a sort cursor over the given cursor.
   *   sortSpec == null: sort by all columns.
   *   skipLast: number of trailing columns left out of the value columns.
   */
  static Cursor buildSortCursor(EvalContext context, Cursor cursor,
                                Expr[] sortSpec, boolean autoSort, int skipLast,
                                boolean clear) {
    Column[] resultColumns = cursor.getColumns();
    int columnCount = resultColumns.length;
    Cursor sortCursor;
    int[] flags = new int[columnCount];
    int[] indexes = new int[columnCount];
    boolean[] descending = new boolean[columnCount];
    Column[] valueColumns = null;
    int indexCount = 0;

    if (skipLast > 0) {
      valueColumns = new Column[resultColumns.length - skipLast];
      System.arraycopy(resultColumns, 0, valueColumns, 0, valueColumns.length);
    } else {
      valueColumns = resultColumns;
    }

    for (int i = 0; i < valueColumns.length; i++) {
      // Bit 1 is set for value columns, 2 for explicit sort keys and 4 for added keys.
      flags[i] |= 1;
    }

    if (sortSpec == null) {
      indexCount = columnCount;
      for (int i = 0; i < columnCount; i++) {
        flags[i] |= 4;
        indexes[i] = i;
      }
    } else {
      indexCount = sortSpec.length;
      for (int i = 0; i < sortSpec.length; i++) {
        // columnNumber is 1-based. With three columns, skipLast 1, one descending key on column 2
        // and autoSort: flags start [1,1,0], the key sets flags[1] to 3 and indexes[0] to 1.
        // Column 0, still exactly 1, becomes flags 5 and indexes[1]; indexCount is 2, and column 2
        // is neither a value nor a key.
        OrderKey key = sortSpec[i].asAggregate();
        descending[i] = key.descending;
        indexes[i] = key.columnNumber - 1;
        flags[key.columnNumber - 1] |= 2;
      }
      // Remaining value columns become additional sort keys
      if (autoSort) {
        for (int i = 0; i < columnCount; i++) {
          if (flags[i] == 1) {
            flags[i] |= 4;
            indexes[indexCount++] = i;
          }
        }
      }
    }

    // Trim the parameter arrays to the key count
    if (descending.length > indexCount) {
      boolean[] descending1 = new boolean[indexCount];
      System.arraycopy(descending, 0, descending1, 0, descending1.length);
      descending = descending1;

      int[] indexes1 = new int[indexCount];
      System.arraycopy(indexes, 0, indexes1, 0, indexes1.length);
      indexes = indexes1;
    }

    SortDescriptor sd = new SortDescriptor(null, null, descending, false,
            autoSort, null);
    sortCursor = context.sqlHelp.createSortCursor(cursor, resultColumns,
            valueColumns, sd, indexes,
            flags, sortSpec == null, false, true);

    if (clear) {
      cursor.close();
    }

    return sortCursor;
  }

  private Cursor buildGroupCursor(SelectQuery hb) {
    Expr[] groupSpec = hb.groupBy;
    ExprList exprs = ExprList.acquire();
    Expr[] aggregates = hb.pendingList;
    int cn = (groupSpec != null ? groupSpec.length : 0);
    int cn1 = cn;
    int cn2 = aggregates.length;
    int dc = 0;
    int[] dva = null;

    /* Move aggregates without an argument to the end and distinct
       aggregates to the front
    */

    for (int i = 0; i < cn2; i++) {
      // With group count 1 and aggregates [N, D, P], where N has no argument and D is distinct: N
      // is swapped with the last slot, giving [P, D, N] and cn2 2. D is then moved to the front,
      // giving [D, P, N], with dc 1 and cn1 2 for the extra distinct sort key.
      AggregateExpr agg = aggregates[i].asRange();
      if (agg.argument == null) {
        cn2 -= 1;
        // If this slot is already the last one with an argument, no swap is needed and the scan
        // ends.
        if (cn2 == i) break;

        aggregates[i] = aggregates[cn2];
        aggregates[cn2] = agg;
        // Stepping back re-examines the aggregate just swapped in.
        i -= 1;

      } else if (agg.distinct) {
        if (cn1 == cn) {
          cn1 += 1;
        }
        if (dc < i) {
          aggregates[i] = aggregates[dc];
          aggregates[dc] = agg;
        }
        dc += 1;
      }
    }
    // Distinct aggregates which get a sort of their own
    int sep = (dc > 1 ? dc - 1 : 0);

    // dva holds sort key positions: one per group expression, plus slot cn for a distinct operand
    // column when one exists.
    if (cn1 > 0) dva = new int[cn1];

    for (int i = 0; i < cn; i++) {
      OrderKey gk = groupSpec[i].asAggregate();
      ColumnExpr ce = null;

      if (gk.expr != null) ce = gk.expr.getResultSpec();
      ExprNode eNode = context.owner.selectItem(0, (Expr) null, (InternedString) null).asGroup();
      if (ce != null) {
        eNode.source = ce;
        eNode.aliasInfo.copyFrom(ce.tableRef.type);
      } else if (gk.expr != null) {
        eNode.source = gk.expr;
        eNode.aliasInfo.copyFrom(gk.getType());
      }
      else {
        ExprNode eg2 = eNode;
        // A key given only by column number takes that select item into the grouping list. It then
        // puts a new item at its place in the select list, whose source is a column reference
        // built from the item's alias.
        eNode = (hb.selectList[gk.columnNumber - 1]).asGroup();
        ce = (context.owner.columnRef(0, eNode.alias, null, null, null)).getResultSpec();
        ce.tableRef = new ColumnVar(eNode.alias, eNode.aliasInfo, null, -1, -1);
        eg2.source = ce;
        eg2.aliasInfo.copyFrom(eNode.aliasInfo);
        eg2.alias = ce.columnName;
        hb.selectList[gk.columnNumber - 1] = eg2;
      }

      dva[i] = exprs.size;
      exprs.add(eNode);

      // Register the group position if a result column exists
      if (ce == null) continue;

      ce.tableRef.offset = i;
    }

    // Aggregate operands follow the group expressions
    for (int i = 0; i < cn2; i++) {
      AggregateExpr ra = aggregates[i].asRange();

      ExprNode eNode = context.owner.selectItem(0, ra.argument, (InternedString) null).asGroup();

      eNode.aliasInfo.setTypeInfo(ra.exprTypeCode, 0, ra.exprSubType);

      exprs.add(eNode);

      // Own-sort distinct aggregates get data indexes after the rest. E.g. cn 1, four aggregates
      // and sep 2: positions 0 and 1 get 3 and 4, and positions 2 and 3 get 1 and 2.
      if (i < sep) {
        ra.dataIndex = cn + aggregates.length - sep + i;
      } else {
        ra.dataIndex = i - sep + cn;
      }
    }

    // Aggregates without an argument add no operand column but still get a data index in the same
    // sequence.
    for (int i = cn2; i < aggregates.length; i++) {
      AggregateExpr ra = aggregates[i].asRange();

      ra.dataIndex = i - sep + cn;
    }

    SelectQuery hb1 = context.owner.select(0, false, exprs, null, null,
                                            hb.where, null, null).asSelectQuery();
    // The inner select keeps the sources and where but lists only group and operand expressions;
    // the outer select list and filter are applied by the ExprCursor at the end.
    hb1.sources = hb.sources;
    hb1.ordered = hb.ordered;
    // Outer joins among the sources are built by the planner when finished is set.
    hb1.finished = hb.finished;
    if (hb1.selectList == null) {
      hb1.selectList = new Expr[0];
    }

    // Build cursor from the new select (filter was pushed along)
    Cursor core1 = buildCursor(hb1);

    // Set the result column index of the group expressions
    for (int i = 0; i < cn; i++) {
      OrderKey gk = groupSpec[i].asAggregate();
      Expr gexpr = gk.getSource();
      if (gexpr == null) continue;

      ColumnExpr cex = gexpr.getResultSpec();
      if (cex == null) continue;

      cex.tableRef.offset = i;
    }

    /* With at most one distinct aggregate, the aggregate cursor hangs
       right on the (maybe sorted) group cursor
    */

    Cursor ds;
    Cursor core2;
    Column[] columns = core1.getColumns();
    int cc = -1;

    if (dc <= 1) {
      if (cn1 == 0) {
        // Without group keys or distinct aggregates, the inner cursor is aggregated unsorted, and
        // its row count becomes the estimate.
        cc = core1.getRowCount();
        core2 = core1;
      } else {
        if (dc > 0) {
          // The single distinct aggregate's operand, at column cn, follows the group keys in the
          // sort.
          dva[cn] = cn;
        }
        //    Sorted by group keys, then distinct key if present
        SortDescriptor sd = new SortDescriptor(null, null, null, false, false,
                                               null);
        core2 = context.sqlHelp.createSortCursor(core1, columns, columns, sd,
                                                 dva, null, false, false, true);
        cc = core2.getRowCount();
        core1.close();
      }

      AggregateCursor agg = new AggregateCursor(core2, context, cn2, cn,
                                                aggregates,
                                                false, false);
      ds = agg;

    } else {
      // Parallel sorts for distinct aggregates
      Cursor[] cv = new Cursor[dc];
      Column[] cv1;
      Expr[] dummy1;
      Expr[] dummy2;

      // Every sort below reads from this one temporary copy of the inner rows, which is closed
      // after the parallel cursor is built.
      core2 = context.sqlHelp.makeTempTable(core1, true, true, false, 0, 0);

      dummy1 = new Expr[1];
      cv1 = new Column[1];

      // Each of the first sep distinct aggregates sorts on the group keys plus its own operand
      // column cn+i and fills cv[1+i]; cv[0] is left for the shared sort.
      for (int i = 0; i < sep; i++) {
        dummy1[0] = aggregates[i];
        cv1[0] = columns[cn + i];
        dva[cn] = cn + i;

        SortDescriptor sd = new SortDescriptor(null, null, null, false, true,
                                               null);
        Cursor ag = context.sqlHelp.createSortCursor(core2, columns, cv1, sd,
                                                     dva, null, false, false,
                                                     true);

        cv[1 + i] = (new AggregateCursor(ag, context, 1, cn, dummy1, true,
                                         true));
        cv[1 + i] = context.sqlHelp.makeTempTable(cv[1 + i], true, true, false, 0, 0);
      }

      // The other aggregates share a second sort
      dummy2 = new Expr[aggregates.length - sep];
      cv1 = new Column[cn + cn2 - sep];

      System.arraycopy(aggregates, sep, dummy2, 0, dummy2.length);
      System.arraycopy(columns, 0, cv1, 0, cn);
      System.arraycopy(columns, cn + sep, cv1, cn, cv1.length - cn);

      // The shared sort keys on column cn+sep, which holds the operand of the last distinct
      // aggregate.
      dva[cn] = cn + sep;

      boolean unary = dummy2.length == 1;
      SortDescriptor sd = new SortDescriptor(null, null, null, false, unary,
                                             null);
      Cursor ag = context.sqlHelp.createSortCursor(core2, columns, cv1, sd,
                                                   dva, null, false, false, true);
      cc = ag.getRowCount();
      cv[0] = (new AggregateCursor(ag, context, cv1.length - cn, cn,
                                   dummy2, unary, false));
      ds = context.sqlHelp.createParallelCursor(cv);
      core2.close();
    }

    // Hang it on an expression cursor
    ExprCursor expCursor = new ExprCursor(ds, context, hb.selectList, hb.filter, true, false);
    // cc is the row count of the sort feeding the aggregation, or of the inner cursor when no sort
    // is needed.
    expCursor.setEstimatedRowCount(cc);
    return expCursor;
  }

  /* Select cursor over the single source or the cross product of the
     sources; with nul no source cursor is used.
  */
  private Cursor buildFallback(SelectQuery hb, boolean nul) {
    Cursor cursor = null;
    Expr where = hb.where;
    Query[] tfl = hb.sources;
    int cc = 1;
    boolean product = false;

    // With nul, no source cursor is used and the estimate stays 1.
    if (!nul) {
      // Use the first cursor when there is no join involved
      if (columnSets.length == 1) {
        cursor = cursors[0];
        cc = cursor.getRowCount();
      }

      else {
        product = true;

        for (int i = 0; i < cursors.length; i++) {
          // The estimate is the product of row counts, or -1 once a count or product passes 10000,
          // after which later cursors are not read. E.g. 200 and 30 rows give 6000; 200 and 100
          // give -1.
          if (cc > 0) {
            int c = cursors[i].getRowCount();

            cc = c > 10000 ? -1 : cc * c;

            if (cc > 10000) {
              cc = -1;
            }
          }
        }

        if (cursors.length > 1) {
          cursor = context.sqlHelp.createCrossProductCursor(cursors);
        } else {
          cursor = cursors[0];
        }
      }
    }

    Cursor expCursor = new ExprCursor(cursor, context, hb.selectList, where,
                                      product, false);

    expCursor.setEstimatedRowCount(cc);
    return expCursor;
  }

  /* SELECT builder: uses the query plans where they apply, else the
     fallback cursor.
  */
  private Cursor buildCursor(SelectQuery hb) {
    Cursor cursor;

    Expr where = hb.where;

    // A where whose flags pass isZeroValue is evaluated once up front; if it is false, the result
    // is the fallback with no source cursor.
    if (where != null && TypeInfo.isZeroValue(where.getFlags())) {
      where.evaluate(context);
      if (!context.current.getAsBoolean()) return buildFallback(hb, true);
    }
    Expr[] selectSpec = hb.selectList;

    Query[] queries = hb.sources;
    collectSets(queries);

    // Each set is reset with its own index as the slot before planning, which clears references
    // left by a previous build.
    for (int i = 0; i < columnSets.length; i++)
      columnSets[i].resetSlots(columnSets[i].index);

    ExprList planners = planCursors(hb.where, hb.sources, hb.ordered);

    // Exclusive access locks every table with 1 and shares the navigation cursors; otherwise every
    // table is locked with 4, read side (0x80: the rows read take read locks, not the table).
    boolean exclude = !context.state.ast.isMatch(context);

    int sl_mask = exclude ? 1 : 0x84;
    lockSets(tables, null, sl_mask, sl_mask, exclude);

    int cursorPosition = -1;

    // Offsets run across all sets in order from 0; e.g. sets of 2 and 3 columns get 0–1 and 2–4.
    for (int i = 0; i < columnSets.length; i++) {
      cursorPosition = columnSets[i].assignHeights(cursorPosition);
    }

    boolean allRanges = planners != null && planners.size == 1 &&
                planners.items[0].asNullCheck().hasNullKey;

    // Now build the retrieval plan
    if (planners == null || allRanges || planners.size == 0 || 
            planners.size > 40) {
      cursor = buildFallback(hb, allRanges);
    } else {
      ExprList qp = planners.size <= 1 ? null : ExprList.acquire();

      cursor = planners.items[0].asNullCheck().planSelect(hb, qp);

      if (planners.size > 1) {
        // With several planners, the first result is copied into a temporary table, and each
        // further plan's rows are appended to it.
        cursor = context.sqlHelp.makeTempTable(cursor, true, true, false,
                                               0, 0);
        // Add other plans
        for (int i = 1; i < planners.size; i++) {
          Cursor cursor2 =
                  planners.items[i].asNullCheck().planSelect(hb, qp);
          context.sqlHelp.append(cursor, cursor2);
        }
      }
    }
    return cursor;
  }

  /* Execute a SELECT: builds the result cursor and saves it. With
     useSession a cursor which is not a table is materialized.
  */
  void execute(SelectQuery hb, boolean useSession) {
    Cursor cursor;
    // The sets collected now are dropped at the end of the run, so a derived one is read again.
    if (columnSets == null) context.addCache(hb);
    if (hb.pendingList != null) {
      cursor = buildGroupCursor(hb);
    } else {
      cursor = buildCursor(hb);
    }
    if (hb.distinct) {
      // DISTINCT sorts on all columns with added keys and closes the unsorted cursor.
      cursor = buildSortCursor(context, cursor, null, hb.distinct, 0, true);
    }

    // With useSession, a cursor that is not a table is materialized as a temporary result.
    if (useSession == true && cursor.isTable() == false) {
      cursor = context.state.openTempResult(context, cursor, true, false);
    }
    resultCursor = cursor;
    updateCount = -1;
  }

  final int columnSetCount() {
    return columnSets.length;
  }

  final EvalContext getContext() {
    return context;
  }

  CursorSink(EvalContext context) {
    this.context = context;
    exprList = ExprList.acquire();
  }
}
