/*
 * Models a named table in a query's source list, with an optional alias. The first planning pass
 * opens the table through the compile context; later passes, while the context is enabled, rebind
 * it to a fresh counter index and register it and its columns in the context's left and right
 * entry tables. compileWith plans the table itself for two context types and hands every other
 * type to the superclass. Binding and opening a cursor raise internal errors, so rows are read
 * through the table object it holds.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

import java.util.Vector;

/**
 * A table reference with an optional alias.
 */
class AliasSpec extends Query {
  InternedString columnName;
	InternedString qualifier;
	InternedString owner;
  InternedString alias;

  /**
   * Returns the alias if one was given, otherwise the name.
   */
  InternedString getToken() {
  	// The alias wins over the name, matching the correlation name that planInternal passes when it
  	// opens or rebinds the table.
  	return (alias != null) ? alias : columnName;
  }

  void writeTo(SqlWriter out, int priorityIgnored) {
    out.appendToken(columnName);
    if (alias != null) {
      out.appendCode(59);
      out.appendToken(alias);
    }
  }

  void accept(PlanBuilder visitor) {
  }

	void acceptVisitorBase(PlanBuilder visitor) {
    // Needs planInternal to have run first, since table stays null until then.
    visitor.addTable(((ColumnSet)table).index);
  }

  boolean isTable() {
    return true;
  }

  AliasSpec(int position, InternedString columnName, InternedString qualifier, InternedString owner, InternedString alias) {
    super(position);
    this.columnName = columnName;
    this.qualifier = qualifier;
    this.owner = owner;
    this.alias = alias;
  }

  Query bindTo(CompileContext context, ColumnVar tableRef) {
    QueryError.throwInternalError();
    return null;
  }

  TableObj table;
  TableObj getTable() {
     return table;
  }

  Cursor openCursor(EvalContext context) {
    QueryError.throwInternalError();
    return null;
  }

  void collectColumns(Vector columns, Vector tables) {
    columns.addElement(table);
    tables.addElement(table);
  }

  ColumnSet getDescriptor() {
     return table;
  }

  void accept(QueryPlanner visitor) {
  }

  void planInternal(CompileContext context, int contextType) {
    // First pass: createTable increments the shared counter and uses the result as the table's
    // index. A name with a qualifier or owner is rejected before anything is opened.
    if (table == null) {
    	if (qualifier != null || owner != null)
    		QueryError.throwIllegalSchemaCatalog(position);
    	InternedString tableAlias = (alias != null) ? alias : columnName;
      table = context.createTable(position, columnName, tableAlias);
    }
    else if (context.enabled) {
      // nextCounter advances the counter on every call, so a replan hands out new indexes. For
      // example, a table at index 3 gets 4 and is rebound, and an index that already matches is
      // left as it is.
      int new_index = context.nextCounter();
      if ((((ColumnSet)table).index != new_index)) {
        InternedString tableAlias = (alias != null) ? alias : columnName;
        table.rebind(new_index, tableAlias);
      }
      context.left.addEntry(table, false);
      context.right.addAll(((ColumnSet)table).columns, true);
    }
  }

  AliasSpec asSortSpec() {
     return this;
  }

  Expr compileWith(CompileContext context, int contextType) {
    if (contextType != -9 && contextType != -7) {
      return super.compileWith(context, contextType);
    }
    // The flags are cleared before planning, so the compiled type word left in the current slot is
    // always 0.
    flags = 0;
    planInternal(context, contextType);
    context.current.typeWord = flags;
    return this;
  }
}
