/*
 * Holds a SELECT's select list, sources, WHERE, GROUP BY and HAVING parts. planInternal compiles
 * them in a fixed order, expanding star items, binding sort keys and folding HAVING into WHERE
 * when no aggregates are pending, then publishes the visible output columns as a ColumnSet for
 * getDescriptor. The state field is shared by validateSelect, compileSelect, propagateType and
 * reportError to reject aggregates and ungrouped columns where they cannot appear. writeTo renders
 * the query back as text, and openCursor runs it through a CursorSink kept across calls.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class SelectQuery extends Query {
  
  /**
   * Grouping phase: 0 at the start of planning (aggregates rejected), 2 with no GROUP BY, 4 while
   * GROUP BY compiles, 3 once grouping or an aggregate is in force (ungrouped columns then
   * rejected), 1 after an ungrouped column was seen first (a later aggregate is rejected).
   */
  int state;
  /**
   * Number of trailing select items added for unmatched sort keys; they are left out of the
   * descriptor and of the valid GROUP BY ordinals.
   */
  int hiddenCount;
  Expr [] keyExprs;
  /**
   * Aggregates gathered by reportError, moved here as an array by moveWhere.
   */
  Expr [] pendingList;
  InternedString tableName;
  /**
   * The HAVING condition; moveWhere may fold it into where and clear it.
   */
  Expr filter;
  Expr [] groupBy;
  Expr where;
  Query [] sources;
  Expr [] extraColumns;
  boolean distinct;
  Expr [] selectList;

  /**
   * The first ungrouped column seen, reported if an aggregate follows it.
   */
  ColumnExpr firstColumn;

  ColumnSet columnSet;

  ExprList pendingErrors;

  boolean finished;

  boolean hiddenAdded;        // True once addHiddenColumn has inserted its column

  SelectQuery(int position
            , boolean distinct
            , ExprList selectList
            , ExprList extraColumns
            , ExprList sources
            , Expr where
            , ExprList groupBy
            , Expr having
  ) {
    super(position);
    this.distinct = distinct;
    this.selectList = ExprList.toExprArray(selectList);
    this.extraColumns = ExprList.toExprArray(extraColumns);
    this.sources = ExprList.toQueryArray(sources);
    this.where = where;
    this.groupBy = ExprList.toExprArray(groupBy);
    filter = having;
    // tableName starts as the subtable marker; buildDescriptor gives it to the ColumnSet and to
    // each of its columns.
    tableName = InternedString.SUBTABLE_MARKER;
  }

  SelectQuery asSelectQuery() {
    return this;
  }
  
  void accept(QueryPlanner visitor) { }

  InternedString getToken() {
    return null;
  }

  // SELECT [DISTINCT] list ... FROM sources [WHERE] [GROUP BY] [HAVING]
  void writeTo(SqlWriter writer, int start) {
    writer.appendCode(55);
    if (distinct) {
      writer.appendCode(80);
    }
    for (int i=0; i<selectList.length; i++) {
      if (i > 0) {
        writer.appendCode(11);
      }
      selectList[i].writeTo(writer, 0);
    }
    if (extraColumns != null) {
      writer.appendCode(104);
      for (int i=0; i<extraColumns.length; i++) {
        if (i > 0) {
          writer.appendCode(11);
        }
        extraColumns[i].writeTo(writer, 0);
      }
    }
    writer.appendCode(56);
    for (int i=0; i<sources.length; i++) {
      if (i > 0) {
        writer.appendCode(11);
      }
      sources[i].writeTo(writer, 0);
    }
    if (where != null) {
      writer.appendCode(57);
      where.writeTo(writer, 0);
    }
    if (groupBy != null) {
      writer.appendCode(92);
      writer.appendCode(93);
      for (int i=0; i<groupBy.length; i++) {
        if (i > 0) {
          writer.appendCode(11);
        }
        groupBy[i].writeTo(writer, 0);
      }
    }
    if (filter != null) {
      writer.appendCode(94);
      filter.writeTo(writer, 0);
    }
  }

  boolean isTopLevel() {
    return distinct;
  }
  
  boolean isStatement() {
    return extraColumns != null;
  }

  void setChildren(Expr [] exprs) {
    keyExprs = exprs;
  }

  Expr compileWith(CompileContext ctx, int code) {
    return super.compileWith(ctx, code);
  }
  
  /**
   * Order matters. Sources compile first so column references can resolve. validateSelect sets
   * state before the select list and HAVING compile, because propagateType and reportError read
   * it. moveWhere runs after compilation has gathered any pending aggregates. The descriptor is
   * built last, with the counter restored.
   */
  void planInternal(CompileContext ctx, int order) {
    state = 0;
    // The context counter is set to -1 for the body and restored before the descriptor takes its
    // ordinal from nextCounter.
    int saved = ctx.swapCounter(-1);
    for (int i=0; i<sources.length; i++) {
      sources[i].compileWith(ctx, -9);
    }
    finished = ctx.finished;
    bindWhere(ctx);
    validateSelect(ctx);
    compileSelect(ctx);
    if (filter != null) {
      filter = compileChecked(filter, ctx, 11, 94, 11); // 94=HAVING
    }
    // An order of -8 makes collectSelect clear the select list instead of expanding it.
    collectSelect(ctx, order == -8);
    buildIndexes(ctx);
    if (keyExprs != null) {
      resolveKeys(ctx);
    }
    moveWhere(ctx); // after the sort keys, whose aggregates join the pending ones
    ctx.swapCounter(saved);
    // The descriptor is rebuilt only when none exists yet or the context is enabled, and only if
    // the context has stacked items.
    if ((columnSet == null || ctx.enabled) && ctx.hasStackedItems()) {
      buildDescriptor(ctx);
    }
  }

  /**
   * Once indexed is set, collectSelect returns at once, so a later planning pass does not expand
   * the select list again.
   */
  private final void buildIndexes(CompileContext ctx) {
    if (!indexed) {
      indexed = true;
    }
  }
  
  /**
   * A key with columnNumber == 0 is not yet bound to a select item. Positions are 1-based. An
   * unqualified key matches an item by alias, and a qualified key matches an item from the same
   * tableRef. With 3 visible items, the first unmatched key becomes hidden position 4.
   */
  private final void resolveKeys(CompileContext ctx) {
    // Sort keys that match no select list item are appended to the
    // select list as hidden columns.
    ExprList addList = null; // Lazy
    
    for (int i=0; i<keyExprs.length; i++) {
      Expr expr0 = keyExprs[i];
      OrderKey xpr0 = expr0 != null ? expr0.asAggregate() : null;
      if (xpr0 != null && xpr0.columnNumber == 0) {
        // The key is compiled first so its result spec, if it is a column reference, can be
        // compared with the select items.
        Expr sub = xpr0.compileWith(ctx, -6);
        OrderKey xpr1 = sub.asAggregate();
        ColumnExpr spec = xpr1.expr.getResultSpec();
        if (spec != null) {
          for (int j=0; j<selectList.length; j++) {
            // The first matching item wins; once the key is bound the scan stops.
            if (xpr1.columnNumber != 0) {
              break;
            }
            ExprNode sl = selectList[j].asGroup();
            if (spec.tableRef == null) {
              if (spec.columnName.equals(sl.alias)) {
                xpr1.columnNumber = j+1;
              }
            }
            else {
              ColumnExpr sub2 = sl.source.getResultSpec();
              if (sub2 != null && sub2.tableRef == spec.tableRef) {
                xpr1.columnNumber = j+1;
              }
            }
          }
        }
        // An unqualified key with no matching alias is an error; otherwise the key is dropped when
        // the current type info holds zero data, or appended as a hidden item whose 1-based
        // position is the list size after the add.
        if (xpr1.columnNumber == 0) {
          if (spec != null && spec.tableRef == null) {
            QueryError.throwInvalidColumnName(xpr1.position, spec.columnName);
          }
          if (ctx.current.isZeroData()) {
            keyExprs[i] = null;       // no need to sort
          }
          else {
            if (addList == null) {
              addList = ExprList.wrap(selectList);
            }
            addList.add(xpr1);
            xpr1.columnNumber = addList.size;
            ++hiddenCount;
          }
        }
      }
    }

    if (addList != null) {
      selectList = ExprList.toExprArray(addList);
    }
  }

  private final int indexOfColumn(InternedString ident) {
    for (int i=0; i<selectList.length; i++) {
      if (ident.offset == selectList[i].asGroup().alias.offset) {
        return i+1;
      }
    }
    return -1;
  }

  private final void moveWhere(CompileContext ctx) {
    if (pendingErrors != null) {
      pendingList = ExprList.toExprArray(pendingErrors);
      pendingErrors = null;
    }
    if (pendingList == null) {
      if (groupBy != null || filter != null) {
        distinct = true;
      }
    }
    
    // Without pending aggregates, HAVING is folded into WHERE.
    if (pendingList == null && filter != null) {
      if (where == null) {
        where = filter;
      }
      else {
        // Example: WHERE x > 1 with HAVING y < 2 and no aggregates becomes WHERE x > 1 AND y < 2,
        // carrying the merged flags of both, and filter is cleared.
        int flags = TypeInfo.mergeTypes(where.getFlags(), filter.getFlags());
        where = ctx.session.and(0, where, filter);
        where.setFlags(flags);
      }
      filter = null;
    }
  }
  
  private int addColumnsFrom(CompileContext ctx, InternedString qualifier
                              , ColumnSet cset, ExprList dst, int dstPos
                              , boolean exclude) {
    // Expands "*" (qualifier==null) or "table.*" into a column list,
    // skipping hidden columns.
    
    final int flen = cset.columns.length;
    // slen, the count passed to makeRoom and returned, is one less with exclude set, for the
    // "table.*" item being expanded, and one less per hidden column; the loop below writes every
    // visible column.
    int slen = (flen - (exclude ? 1 : 0));

    for (int i=0; i<flen; i++) {
      ColumnVar var = cset.columns[i];
      if (var.column != null && var.column.isHidden()) {
        --slen;
      }
    }
    
    dst.makeRoom(dstPos, slen);
    for (int i=0; i<flen; i++) {
      ColumnVar var = cset.columns[i];
      
      if (var.column != null && var.column.isHidden()) {
        continue;
      }
      
      // Each column is named by the qualifier when one is given, else by its own name; it keeps
      // its alias, is bound to its ColumnVar and to this query, compiled as a select item and
      // passed to propagateType.
      InternedString ident = (qualifier != null ? qualifier : ((ColumnNode)var).name);
      InternedString alias = ((ColumnNode)var).alias;
      Expr nref = ctx.session.columnRef(0, alias, ident, null, null);
      Expr xpr = ctx.session.selectItem(0, nref, alias);
      ColumnExpr dsub = nref.getResultSpec();
      dsub.tableRef = var;
      dsub.correspondingTableExpr = this;
      Expr sub = xpr.compileWith(ctx, -6);
      dst.items[dstPos++] = sub;
      propagateType(dsub);
    }
    
    return slen;
  }
    
  private final void collectSelect(CompileContext ctx, boolean toTable) {
    if (indexed) {
      return;
    }
    if (toTable) {
      if (selectList.length != 0) {
        selectList = new Expr[0];
      }
      return;
    }
    
    ExprList dst = ExprList.acquire();
    if (selectList.length == 0) {
      // Expand SELECT * over all sources
      int didx = 0;
      // An empty select list means SELECT *: the visible columns of each source are added in
      // source order, didx advancing by the count each source adds.
      for (int i=0; i<sources.length; i++) {
        Query src = sources[i];
        ColumnSet cset = src.getDescriptor();
        didx += addColumnsFrom(ctx
                                , src.getToken()
                                , cset
                                , dst
                                , didx
                                , false);
      }
    }
    else {
      dst.addAll(selectList);
      for (int i=0; i<dst.size; i++) {
        ColumnExpr spec = dst.items[i].asJoin().getSource().getResultSpec();
        if (spec != null) {
          if (spec.columnName.offset == KeywordTable.lookup(32).offset) {
            // Expand "table.*"
            ColumnNode v2 = ctx.left.find(spec.alias);
            if (v2 == null) {
              QueryError.throwInvalidTableName(spec.position, spec.alias);
            }
            TableObj table = v2.getTable();

            // Skips past the inserted columns so the loop resumes after them.
            i += addColumnsFrom(ctx
                                 , spec.alias
                                 , table
                                 , dst
                                 , i
                                 , true);
          }
        }
      }
    }
    selectList = ExprList.toExprArray(dst);
  }

  private final void validateSelect(CompileContext ctx) {
    // Compile and validate GROUP BY
    if (groupBy == null) {
      state = 2;
    }
    else {
      // State 4 while the keys compile lets propagateType accept their columns and makes
      // reportError reject any aggregate in them.
      state = 4;
      applyToAll(groupBy, ctx, -6);
      for (int i=0; i<groupBy.length; i++) {
        OrderKey spec = groupBy[i].asAggregate();
        ColumnExpr term = spec.expr != null ? spec.expr.getResultSpec() : null;
        if (term != null) {
          ColumnVar table = term.tableRef;
          // A key bound to a table column marks that column's table reference as grouped, so
          // propagateType later accepts it.
          if (table != null) {
            table.grouped = true;
          }
          else {
            // A reference to a column in the select list
            spec.expr = null;
            spec.columnNumber = findColumnIndex(term); 
          }
        }
        else if (spec.expr == null && 
            !(spec.columnNumber > 0 && spec.columnNumber <= selectList.length - hiddenCount)) {
          // A key with no column spec and no expression is an ordinal; with 4 items of which 1 is
          // hidden, 1 to 3 pass and 4 throws.
          QueryError.throwBadOrdinal(spec.position, spec.columnNumber);
        }
        if (spec.expr == null) // a position groups on its select item, as an alias does
          selectList[spec.columnNumber - 1].asGroup().forceAlias = true;
      }
      state = 3;
    }
  }
  
  private final int findColumnIndex(ColumnExpr col) {
    for (int i=0; i<selectList.length; i++) {
      ExprNode item = selectList[i].asGroup();
      if (col.columnName.offset == item.alias.offset) {
        item.forceAlias = true;
        return 1+i;
      }
    }
    QueryError.throwInvalidColumnName(col.position, col.columnName);
    return 0;
  }
  
  void reportError(AggregateExpr agg) {
    // Rejections depend on state; otherwise the aggregate is queued and state becomes 3, so later
    // ungrouped columns are rejected.
    if (state == 0 || state == 4) {
      QueryError.throwAggNotValidHere(agg.getPosition());
    }
    if (state == 1) {
      QueryError.throwNoGroupingColumn(firstColumn.getPosition(), firstColumn.columnName);
    }
    state = 3;
    if (pendingErrors == null) {
      pendingErrors = ExprList.acquire();
    }
    pendingErrors.add(agg);
  }
  
  private Expr compileChecked(Expr expr
                              , CompileContext ctx
                              , int code
                              , int kw
                              , int mask) {
    if (expr == null) {
      return null;
    }
    // After compiling, the context must match the given mask; otherwise a wrong-operator-type
    // error names kw and the type in slot 0.
    Expr result = expr.compileWith(ctx, code);
    if (!ctx.matchOne(mask)) {
      QueryError.throwWrongOperatorType(position, kw, ctx.slotAt(0));
    }
    return result;
  }
  
  final void bindWhere(CompileContext ctx) {
    if (where != null) {
      where = where.compileWith(ctx, 11);
      if (!ctx.matchOne(11)) {
        QueryError.throwWrongOperatorType(position, 57, ctx.slotAt(0));
      }
      // When the type word is 0 the condition is folded, and a constant true result removes the
      // WHERE clause altogether.
      if (ctx.current.typeWord == 0) {
        where = where.compileOrSelf(ctx);
        if (where.asConst() != null && where.asConst().value) {
          where = null;
        }
      }
    }
  }
  
  private final void compileSelect(CompileContext ctx) {
    if (selectList != null) {
      TypeInfo tinfo = ctx.current;
      int dbits = 0;
      int fs = 0;
      ColumnExpr ft = null;
      for (int i=0; i<selectList.length; i++) {
        Expr src = selectList[i];
        // Items for which isColumnRef() holds compile with state 0, and the prior state and
        // firstColumn are restored afterwards, so changes made while compiling them are undone.
        if (src.isColumnRef()) {
          fs = state;
          ft = firstColumn;
          state = 0;
        }
        selectList[i] = src.compileWith(ctx, -6);
        if (src.isColumnRef()) {
          state = fs;
          firstColumn = ft;
        }
        // The type words of all items are merged and left in the current type info.
        dbits = TypeInfo.mergeTypes(dbits, tinfo.typeWord);
      }
      tinfo.typeWord = dbits;
    }
  }

  void propagateType(ColumnExpr col) {
    super.propagateType(col);
    // A column from an outer query level marks this query as having an outer reference, which
    // stops getTable passing through the source table.
    if (col.level > 0) {
      hasOuterRef = true;
    }
    if (col.tableRef.grouped || state == 4) {
      // Grouped column, or GROUP BY is being compiled
    }
    else {
      // Example without GROUP BY: an aggregate first sets state 3 and a later ungrouped column
      // throws here; an ungrouped column first sets state 1 and a later aggregate is rejected in
      // reportError.
      if (state == 3) {
        QueryError.throwNoGroupingColumn(col.getPosition(), col.columnName);
      }
      if (firstColumn == null) {
        state = 1;
        firstColumn = col;
      }
    }
  }
  
  void buildDescriptor(CompileContext ctx) {
    // Hidden sort-key items are not published; the row marker inserted by bindTo is not counted in
    // hiddenCount, so it is published.
    int nameLen = selectList.length - hiddenCount;
    ColumnVar[] names = new ColumnVar[nameLen];
    
    // When called from getDescriptor with no context, the ordinal is -1.
    int ordinal = ctx != null ? ctx.nextCounter() : -1;
    
    // Build a list of output columns.
    for (int i=0; i<nameLen; i++) {
      ExprNode sub = selectList[i].asGroup();
      ColumnExpr cexpr = sub.source.getResultSpec();
      // Items not backed by a table column get a new ColumnVar from the item name; the others copy
      // the source ColumnVar and take this item's alias, index and ordinal.
      if (cexpr == null || cexpr.tableRef == null) {
        ColumnVar dst = new ColumnVar(InternedString.fromString(sub.getName(i)), sub.aliasInfo, null, i, ordinal);
        dst.name = tableName;
        names[i] = dst;
      }
      else {
        ColumnVar dst = new ColumnVar(cexpr.tableRef);
        dst.alias = sub.alias;
        dst.columnIndex = i;
        dst.ordinal = ordinal;
        dst.name = tableName;
        names[i] = dst;
      }
    }
    
    columnSet = new ColumnSet(tableName
                              , this
                              , ordinal
                              , names);
  }

  ColumnSet getDescriptor() {
    if (columnSet == null) {
      buildDescriptor(null);
    }
    return columnSet;
  }


  
  
    
  
  /**
   * A subquery takes an index one level deeper, so its outer references (level 1) count for the
   * enclosing query's index. A scalar subquery has no node of its own to do it.
   */
  void setIndex(int bit) {
    ++bit;
    Expr.releaseAll(selectList, bit);
    Expr.releaseAll(sources, bit);
    Expr.releaseAll(groupBy, bit);
    if (where != null) {
      where.setIndex(bit);
    }
    if (filter != null) {
      filter.setIndex(bit);
    }
  }
  
  Cursor openCursor(EvalContext ctx) {
    // The sink is created on first use and reused by later calls.
    if (sink == null) {
      sink = new CursorSink(ctx);
    }
    sink.execute(this, false);
    return sink.resultCursor;
  }

  void clearCache() {
    super.clearCache();
    sink.clear();
  }
  
  

  Query bindTo(CompileContext ctx, ColumnVar var) {
    // Runs once: a column bound to the given ColumnVar is inserted after the visible items and
    // before the hidden sort keys.
    if (!hiddenAdded) {
      ColumnExpr ref = new ColumnExpr(0, InternedString.INTERNAL_ROW_MARKER, ((ColumnNode)var).name, null, null);
      ref.tableRef = var;
      ref.correspondingTableExpr = this;
      ExprNode node = new ExprNode(0, ref, InternedString.INTERNAL_ROW_MARKER);
      node.aliasInfo = var.type;
      ExprList list = ExprList.wrap(selectList);
      int pos = selectList.length - hiddenCount;
      list.insert(pos, node);
      selectList = ExprList.toExprArray(list);
      hiddenAdded = true;
      // Shift positions of hidden sort keys past the inserted column
      if (hiddenCount > 0) {
        // Example: 2 visible items and a hidden key at position 3; the marker goes in at index 2
        // and the key, now at index 3, is renumbered to 4.
        for (int i = pos + 1; i < selectList.length; i++) {
          OrderKey key = selectList[i].asAggregate();
          if (key.columnNumber > pos) {
            key.columnNumber++;
          }
        }
      }
    }
    return this;
  }

  TableObj getTable() {
    // The source table is passed through only for a plain single-source query: not distinct, no
    // outer reference, and no aggregate or grouping state.
    if (!distinct && !hasOuterRef && sources.length == 1 && state != 3) {
      Query src = sources[0];
      return src == null ? null : src.getTable();
    }
    return null;
  }
 
  boolean hasOuterRef;        // True if a column reference has level > 0
  boolean ordered;            // Set when the planner is asked to keep index order
  

  CursorSink sink;
  boolean indexed;            // True once the select list index has been built

}
