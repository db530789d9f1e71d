/*
 * Holds one column reference, optionally qualified by schema, table or alias, as a query
 * expression. compileWith binds it through the compile context's scopes to a ColumnVar in
 * tableRef, records flag bits in flags2 and sets the type word. evaluate then reads the bound
 * value through the evaluation context at the nesting level held in level. The TableExprListener
 * methods let a scope set the matching table expression and raise level.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class ColumnExpr extends Expr implements TableExprListener {
  InternedString schemaName;
  InternedString tableName;
  InternedString alias;
  InternedString columnName;
  ColumnVar tableRef;
  /**
   * Bit 8 marks a reference to a table's internal row column and bit 4 an auto-increment column;
   * both are cleared on every resolving compile.
   */
  int flags2;
  Query correspondingTableExpr;
  int level;

  ColumnExpr(int pos, InternedString columnName, InternedString alias, InternedString tableName,
             InternedString schemaName) {
    super(pos);
    this.columnName = columnName;
    this.alias = alias;
    this.tableName = tableName;
    this.schemaName = schemaName;
  }

  ColumnExpr getResultSpec() {
    return this;
  }

  /**
   * Qualifiers are written in the order schema, table, alias, each followed by the same separator
   * code; null parts are skipped and the column name always comes last.
   */
  void writeTo(SqlWriter writer, int contextPrecedence) {
    if (schemaName != null) {
      writer.appendToken(schemaName);
      writer.appendCode(10);
    }
    if (tableName != null) {
      writer.appendToken(tableName);
      writer.appendCode(10);
    }
    if (alias != null) {
      writer.appendToken(alias);
      writer.appendCode(10);
    }
    writer.appendToken(columnName);
  }

  /**
   * Needs tableRef from compileWith; level selects which enclosing frame's row supplies the value.
   */
  void evaluate(EvalContext context) {
    context.current.setVariant(context.getValueFrom(tableRef, level));
  }

  Column getColumn() {
    return this.tableRef.column;
  }

  boolean isResolvedFromCursor() {
    return (flags2 & 8) != 0;
  }

  boolean isAutoIncrement() {
    return (flags2 & 4) != 0;
  }

  /**
   * Stays true when compileWith returns early because the context was aborted and the name was
   * unqualified.
   */
  boolean isUnresolved() {
    return tableRef == null;
  }

  Expr compileWith(CompileContext ctx, int side) {
    // Resolution runs when unbound or when the context is enabled; otherwise the earlier binding
    // is kept and only the type is refreshed below.
    if (this.tableRef == null || ctx.enabled) {
      if (schemaName != null || tableName != null)
        QueryError.throwIllegalSchemaCatalog(position);
      // On a re-resolve without an explicit alias, the name of the node it was bound to becomes
      // the alias, so the lookup stays on that table.
      if (alias == null && ctx.enabled && this.tableRef != null)
        alias = ((ColumnNode) this.tableRef).name;
      flags2 = 0;
      // Interned names are compared by offset, not by their characters.
      if (InternedString.INTERNALROW.offset == columnName.offset) {
        // reference to the internal row column of a table
        Query query;
        ColumnNode cr;
        if (alias != null)
          cr = ctx.left.find(alias);
        else
          cr = ctx.left.firstEntry;
        if (cr == null)
          QueryError.throwInvalidTableName(position, alias == null ? "" : alias.toString());
        tableRef = cr.getTable().getExtraColumn();
        flags2 |= 8;
        query = ctx.right.tableExpr;
        correspondingTableExpr = query;
      } else {
        // Each lookup starts at level 0; find is handed this expression as its TableExprListener.
        level = 0;
        ColumnNode cr = null;
        if (ctx.right != null)
          cr = ctx.right.find(columnName, alias, this);
        if (cr == null) {
          // An unknown column is an error unless the context is aborted and there is no alias;
          // that case returns unbound and skips tracking and typing.
          if (!ctx.aborted || alias != null)
            QueryError.throwInvalidColumnName(position, columnName);
          return this;
        }
        tableRef = cr.asColumnSpec();
        if (tableRef.column != null && tableRef.column.isAutoIncrement()) {
          flags2 |= 4;
        }
      }
    }
    ctx.track(this);
    ctx.current.copyFrom(tableRef.type);

    boolean local = (this.level == 0);
    // A local column sets a flag bit from its ordinal; an outer one sets 0x40000000, the bit that
    // Query.evaluate treats as correlated.
    this.flags = local ? TypeInfo.withFlagBit(tableRef.ordinal) : 1073741824;
    ctx.current.typeWord = this.flags;
    return this;
  }

  public void setCorrespondingTableExpr(Query tableExpr) {
    this.correspondingTableExpr = tableExpr;
  }

  public void incrementLevel() {
    ++level;
  }

  /**
   * Counts one more use on tableRef's arity only when index equals this reference's level, e.g.
   * level 1 counts for setIndex(1) but not setIndex(0).
   */
  void setIndex(int index) {
    if (index == this.level)
      ++tableRef.arity;
  }
}
