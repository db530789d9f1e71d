/*
 * Abstract base for query expression nodes: it supplies downcast accessors and predicates that
 * answer null or false, or raise an internal error, unless a subclass overrides them. It also
 * holds shared helpers that turn column defaults and Variant values into literal nodes, coerce and
 * constant-fold during compilation, and hand nodes to a PlanBuilder. Compilation runs through
 * compileWith, which leaves each result type in the CompileContext's current slot, and helpers
 * such as applyToAll read that slot after each call. convertTo evaluates a literal or parameter
 * against an EvalContext to fit a target column's type, and toString renders through writeTo.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * Base class for expression nodes
 */
public abstract class Expr extends Ast {
  /**
   * Shared constants that convertTo returns when a comparison folds to a fixed outcome; they carry
   * position 0 because no source text produced them.
   */
  static final Expr TRUE_EXPR = new BooleanLiteral (0, true);
  static final Expr FALSE_EXPR = new BooleanLiteral (0, false);
  static final String TODAY_KEYWORD = "today";
  static final String NOW_KEYWORD = "now";

  /*
   *  Downcast accessors; the base class answers null.
   */
  BinaryExpr asFunction ()
                     { return null; }
  ValueExpr getValueHolder () 
                     { return null; }
  SplitExpr asCase ()
                     { return null; }
  CompareExpr asOperand ()
                     { return null; }
  CompareExpr asOperandAlt ()
                     { return null; }
  QueryPlanner asNullCheck ()
                     { return null; }
  AggregateExpr asRange ()
                     { return null; }
  CastExpr getWrapper ()
                     { return null; }
  OrderKey asAggregate ()
                     { return null; }
  ColumnAssignExpr asResult ()
                     { return null; }
  OrderExpr asOrder ()
                     { return null; }
  ExprNode asGroup ()
                     { return null; }
  ResultColumn asJoin ()
                      { return null; }
  SelectColumns asColumn ()
                     { return null; }
  SelectExpr getStatementInfo ()
                     { return null; }
  QueryNode asParsed ()
                      { return null; }
  BooleanLiteral asConst ()
                     { return null; }
  ColumnSpec asSubquery ()
                     { return null; }
  JoinQuery asExprFlags ()
                      { return null; }
  AliasSpec asSortSpec ()
                      { return null; }
  SelectQuery asSelectQuery ()
                      { return null; }
  Query asParam ()
                     { return null; }
  ColumnDefExpr asUnary ()
                      { return null; }
  MethodCallExpr asSort ()
                      { return null; }
  ColumnExpr getResultSpec ()
                      { return null; }
  boolean isNullable ()
                      { return false; }
  boolean isAggregate ()
                      { return false; }
  boolean isConstant ()
                      { return false; }
  boolean isParameter ()
                     { return false; }
  boolean isColumnRef ()
                      { return false; }
  /**
   * The members from here through bindTo have no general answer; reaching them on a node that does
   * not override them raises an internal error rather than returning the dummy value.
   */
  boolean isSortable ()
                      { QueryError.throwInternalError(); return false; }
  boolean isResolved ()
                      { QueryError.throwInternalError(); return false; }
  void    clearCache ()
                      { return; }
  String getText ()
                      { QueryError.throwInternalError (); return null; }
  ColumnExpr getResultType ()
                      { QueryError.throwInternalError (); return null; }
  Expr bindTo (EvalContext ec, Expr page)
                      { QueryError.throwInternalError(); return null; }

  /**
   * Builds the literal that stands for a column's default. A textual default takes precedence over
   * the Variant default, and a column with neither, or whose text fails to convert, gets a null
   * literal.
   */
  static final Expr fromColumnDefault (EvalContext ec, ColumnVar col)
                      {
			  ExprBuilder b = ec.owner;
			  String dexpr = col.column.getDefault ();
			  Variant dv = col.column.getDefaultValue ();
			  int tc = col.type.typeCode;
			  if (dexpr != null) {
				  // The today and now keywords, on type codes 13, 14 or 15 only, become literals
				  // built from a null string, picked by type code in the switch below rather than
				  // converted as text.
				  if ((dexpr.equals(TODAY_KEYWORD) ||
				       dexpr.equals(NOW_KEYWORD)) &&
				      (tc == 14 || tc == 15 || tc == 13)) {
					  switch (tc) {
					  case 13:
						  return b.dateLiteral (0, (String) null);
					  case 14:
						  return b.timeLiteral (0, (String) null);
					  case 15:
						  return b.timestampLiteral (0, (String) null);
					  }
				  }
				  // Other text is parsed into the shared scratch value ec.current and converted to
				  // the column's type and subtype; any exception during conversion is swallowed,
				  // and control drops to the null literal at the end.
				  try {
					  ec.current.setString (dexpr);
					  ConvertVariant.convertVariant (ec.current, tc, col.type.subType, 0);
					  return fromVariant (b, ec.current);
				  } catch (Exception e) { }
			  } else if (dv != null)
				  return fromVariant (b, dv);
			  return b.nullLiteral (0);
		  }

  /**
   * Maps a Variant to a literal node by its type code. Codes 13, 14 and 15 are constructed
   * directly from the raw value instead of through the builder, and any code not listed yields a
   * null literal.
   */
  static final Expr fromVariant (ExprBuilder b, Variant v)
                      {
			  switch (v.getType()) {
			  case 3:
				  return b.literal (0, v.getShort());
			  case 11:
				  return b.booleanLiteral (0, v.getBoolean());
			  case 7:
				  return b.literal (0, v.getDouble());
			  case 4:
				  return b.literal (0, v.getInt());
			  case 16:
				  return b.stringLiteral (0, v.getString());
			  case 6:
				  return b.literal (0, v.getFloat());
			  case 5:
				  return b.literal (0, v.getLong());
			  case 10:
				  return b.literal (0, v.getBigDecimal());
			  case 12:
				  return b.literal (0, v.getInputStream());
			  case 15:
				  return new TimestampLiteral (v.getTimestamp());
			  case 13:
				  return new DateLiteral (v.getAsInt());
			  case 14:
				  return new TimeLiteral (v.getAsInt());
			  case 2:
				  return b.literal (0, v.getByte());
			  } // switch
			  return b.nullLiteral (0);
		  }

  /**
   * Wraps this node in a cast to rty when its type or subtype differs from ety and ety's type code
   * is above 1. An existing cast wrapper is retargeted rather than nested. With flags zero the
   * cast is then offered for constant folding; otherwise the cast node is returned, and with no
   * difference the node itself is returned.
   */
  final Expr coerceRange (CompileContext ctx, TypeInfo ety, TypeInfo rty)
                          {
			  if ((ety.typeCode != rty.typeCode || ety.subType != rty.subType) &&
			      ety.typeCode > 1) {
				  ColumnSpec cs = new ColumnSpec (position, rty.typeCode,
								  null, 0, 0, rty.subType);
				  CastExpr cast = getWrapper ();
				  if (cast != null)
					  cast.targetType = cs;
				  else {
					  Expr c = ctx.session.cast (position, this, cs);
					  cast = c.getWrapper ();
				  }
				  if (flags == 0)
					  return cast.compileOrSelf (ctx);
				  else
					  return cast;
			  } else
				  return this;
		  }

  /**
   * The node is evaluated in the evaluation context; on success it is replaced by a literal built
   * from the result and compiled with advice -6, and any exception leaves the node as it was.
   */
  final Expr compileOrSelf (CompileContext ctx)
                     {
			 // called to attempt const reduction in certain cases
			 try {
				 evaluate (ctx.context);
				 Expr page = fromVariant (ctx.session, ctx.context.current);
				 page.compileWith (ctx, -6); 
				 return page;
			 } catch (Exception e) {
				 return this;
			 }
		 }

  /**
   * Compiles each argument in place and merges every result type word, starting from 0, into one
   * value left in ctx.current.typeWord for the caller; a null array leaves the context untouched.
   */
  final void applyToAll (Expr[] args, CompileContext ctx, int advice)
                     {
			if (args != null) {
				int codes = 0;
				for (int idx = 0; idx < args.length; idx++) {
					args[idx] = args[idx].compileWith (ctx, advice);
					// The slot is read right after each compileWith, because compiling the next
					// argument overwrites it.
					codes = TypeInfo.mergeTypes (codes, ctx.current.typeWord);
				}
				ctx.current.typeWord = codes;
			}
		}

  abstract Expr compileWith (CompileContext ctx, int advice);

  /**
   * Writes this node as SQL text; every node that can be printed overrides it.
   */
  void writeTo (SqlWriter sql, int prec)
                     { QueryError.throwInternalError (); }

  /**
   * Appends code 14 only when opCode exceeds cmpCode: opCode 5 against cmpCode 4 appends, while 4
   * against 4 does not; writeCastIfGreater follows the same rule with code 13.
   */
  final void writeNotIfGreater (SqlWriter sql, int opCode, int cmpCode)
                     {
			 if (opCode > cmpCode)
				 sql.appendCode (14);
		 }
  
  final void writeCastIfGreater (SqlWriter sql, int opCode, int cmpCode)
                     {
			 if (opCode > cmpCode)
				 sql.appendCode (13);
		 }
  
  /**
   * Verifies and unifies the types of the arguments.
   */
  final void unifyArgs (CompileContext ctx, int argCount)
                     {
			 TypeInfo merge = null;
			 TypeInfo info;
			 boolean warnNeeded = false;

			 // Slots are scanned from last to first, so slot arg pairs with child argCount-1-arg;
			 // with argCount 3, slot 2 is child 0. Unknowns (category -1) take their range from
			 // the first known type seen, -4 for any numeric, while unknowns met before any known
			 // type get nothing in this loop. Each later known type is checked against the first.
			 for (int arg = argCount - 1; arg >= 0; arg--) {
				 info = ctx.slotAt (arg);
				 if (info.category == -1) {
					 if (merge != null) {
						 Expr expr = childAt (argCount - 1 - arg);
						 if (merge.isNumeric())
							 expr.setRange (-4);
						 else
							 expr.setRange (merge.typeCode);
					 }
				 } else if (merge == null)
					 merge = info;
				 else {
					 warnNeeded = true;
					 if (!rangesMatch (merge, info))
						 reportMismatch (merge, info);
				 }
			 } // for all args
			 // With no known type at all, every child gets range -4. With exactly one known type,
			 // it is still passed to rangesMatch against itself.
			 if (merge == null) {
				 // all parameters/unknowns
				 for (int ix = argCount - 1; ix >= 0; ix--)
					 childAt (ix).setRange (-4);
			 } else if (!warnNeeded && !rangesMatch (merge, merge))
				 reportMismatch (merge, merge);
		 }

  /**
   * reportMismatch and rangesMatch raise an internal error unless overridden, so unifyArgs needs a
   * subclass that supplies them.
   */
  void reportMismatch (TypeInfo first, TypeInfo second)
                     {
			 QueryError.throwInternalError ();
		 }
  
  boolean rangesMatch (TypeInfo t1, TypeInfo t2)
                     {
			 QueryError.throwInternalError ();
			 return false;
		 }
  
  /**
   * Compiles a literal for assignment to a target column, converting
   * it where its type differs from the column's.
   */
  Expr convertTo (EvalContext ec, Expr v, int op, ColumnExpr col)
                     {
			 // Compiles v into a freshly pushed slot only to learn its type, then pops that slot.
			 // A negative type marks a parameter, which first receives the column's default
			 // through applyDefault.
			 v.compileWith (ec.evalContext.pushSlot(), -6);
			 TypeInfo ti = ec.evalContext.current;
			 ec.evalContext.popSlots (1);
			 if (ti.isNegative())
				 v.applyDefault (col.tableRef, false);
			 // Conversion runs only for a literal, or a parameter with a value holder, whose type
			 // or subtype differs from the column's; the operator code is passed to convertLiteral
			 // offset by 27.
			 if ((!ti.isNegative() || v.getValueHolder() != null) && (ti.typeCode != col.tableRef.type.typeCode ||
				  ti.subType != col.tableRef.type.subType)) {
				 // not already compatible, try to coerce literal
				 v.evaluate (ec);
				 switch (ConvertVariant.convertLiteral (ec.current,
							   op  - 27,
							   col.tableRef.type.typeCode,
							   col.tableRef.type.subType, position)) {
				 case 1: // expr always true
					 if (ti.isNegative()) break; // a parameter is not folded: the next run may bind another value
					 return TRUE_EXPR;
				 case 0: // expr is false/can't convert
					 if (ti.isNegative()) break;
					 return FALSE_EXPR;
				 case -1:
					 // A literal is replaced by one built from the converted value; a parameter
					 // takes the converted value.
					 if (!ti.isNegative())
						 v = fromVariant (ec.owner, ec.current);
					 else
						 v.getValueHolder().assignValue (ec.current);
					 break;
				 case -2: // operand can remain as is
					 break;
				 // convertLiteral answers 1, 0, -1 or -2 here; any other result is treated as an
				 // internal error.
				 default:
					 QueryError.throwInternalError();
					 return null;
				 } // switch
			 } // conversion step
			 return v;
		 }

  void acceptVisitorBase (PlanBuilder builder)
                     {
			 QueryError.throwInternalError ();
		 }

  ColumnExpr resolveAgainst (ColumnExpr table, ExprList exprs)
                     { return null; }

  void visitFirst (PlanBuilder builder)
                     {
			 builder.leadingOperand (this);
		 }
  
  void visitSecond (PlanBuilder builder)
                     {
			 builder.operand (this);
		 }
  
  /**
   * Hands this expr to the builder in the way its flags call for.
   */
  void accept (PlanBuilder builder)
                     {
			 // The deferred check comes first, so a node with both deferred and primary flags is
			 // visited as a plain operand; only primary without deferred is visited as the leading
			 // operand.
			 if (TypeInfo.isDeferred(flags))
				 visitSecond (builder);
			 else if (TypeInfo.isPrimary(flags))
				 visitFirst (builder);
			 else
				 visitSecond (builder);
		 }

  /**
   * Convenience method for query level entry.
   */
  void sendTo (CursorSink sink)
                     {
			 // The planner is registered with the sink before this tree is visited into it.
			 QueryPlanner plan = new QueryPlanner (sink, this);
			 sink.addPlanner (plan);
			 accept (plan);
		 }

  /**
   * Passes minSlot to each node's setIndex; a null array is ignored, and the base setIndex does
   * nothing.
   */
  static final void releaseAll (Expr[] exprs, int minSlot)
                     {
			 if (exprs != null) {
				 for (int ptr = 0; ptr < exprs.length; ptr++)
					 exprs[ptr].setIndex (minSlot);
			 }
		 }

  /**
   * Scalar use of a query is checked when the query compiles.
   */
  void checkScalar ()
                      { return; }

  void setIndex (int min)
                     { return; }
  
  /**
   * Renders through writeTo at precedence 0, so a node without a writeTo override raises an
   * internal error here too.
   */
  public String toString ()
                     {
			 SqlWriter sql = new SqlWriter ();
			 writeTo (sql, 0);
			 return sql.toString ();
		 }

  /**
   * Applied to value nodes; the default does nothing.
   */
  void applyDefault (ColumnVar col, boolean t)
                      { return; }
  
  void setRange (int tc)
                      { QueryError.throwInternalError (); }
  
  final void setFlags (int f)
                      { flags = f; }
  
  final int getFlags ()
                      { return flags; }

  int getPosition ()
                      { return position; }

  Expr childAt (int i)
                      { return null; }
  
  int childCount ()
                      { return 0; }

  /**
   * The position is carried into casts, literal conversion and error reports; nodes built by the
   * helpers above use 0.
   */
  Expr (int pos)
                      { position = pos; }
  
  /**
   * Flags choose how accept visits the node, and a zero value lets coerceRange attempt constant
   * folding.
   */
  int flags;
  int position;
}
