package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * Abstract factory for parse-tree nodes; every method takes the source position as its first
 * argument, and callers such as InsertStatement pass 0 when the node has no source text.
 */
abstract class ExprBuilder {
    abstract Expr makeFunction(int index, InternedString funcName, ColumnSpec decl, Expr params, boolean isMacro, boolean isdRID);
    abstract Expr makeProcedure(int index, InternedString owner, InternedString schema, InternedString proc, InternedString name, ExprList params);
    abstract Expr makeTypedName(int index, InternedString owner, InternedString schema, InternedString type, InternedString name);
    abstract Expr makeNotLikeLeft(int index, Expr sub, Expr pattern);
    abstract Expr makeUnaryRef(int index, Expr dest);
    abstract Expr makeCast(int index, Expr value, int type, boolean useDefault);
    abstract Expr makeCollation(int index, Expr value, InternedString collation);
    abstract Expr makeNullConst(int index);
    abstract Expr makeStream(int index, InputStream in);
    abstract Expr makeStringRef(int index, String name);
    abstract Expr makeStringName(int index, String name);
    abstract Expr makeString(int index, String str);
    abstract Expr makeStringPart(int index, String str);
    abstract Expr makeBoolean(int index, boolean value);
    abstract Expr makeDouble(int index, double value);
    abstract Expr makeFloat(int index, float value);
    abstract Expr makeDecimal(int index, BigDecimal value);
    abstract Expr makeLong(int index, long value);
    abstract Expr makeInt(int index, int value);
    abstract Expr makeShort(int index, short value);
    abstract Expr makeByte(int index, byte value);
    abstract Expr makeSubquery(int index, Query query);
    /**
     * The isDate flag and addend are passed through unchanged; the shown code gives no rule for
     * how they combine.
     */
    abstract Expr makeIntFlagged(int index, int value, boolean isDate, Expr addend);
    abstract Expr makeExprListNode(int index, ExprList nodes);
    abstract Expr makeEmpty(int index);
    abstract Expr makeColumnCast(int index, Expr value, ColumnSpec decl);
    abstract Expr makeIndexed(int index, int ci, Expr del);
    abstract Expr makeNegation(int index, Expr value);
    abstract Expr makeParen(int index, Expr value);
    abstract Expr makeIsNull(int index, Expr value);
    abstract Expr makeNot(int index, Expr value);
    abstract Expr makeAbs(int index, Expr value);
    abstract Expr makeCompare(int index, Expr value, Expr value2, boolean greaterThan, boolean withEquals);
    abstract Expr makeBetween(int index, Expr value1, Expr value, Expr value2);
    abstract Expr makeAdd(int index, Expr value, Expr value2);
    abstract Expr makeTernary(int index, Expr value1, Expr value2, Expr value3);
    abstract Expr makeIdentifier(int index, InternedString name);
    abstract Expr makeWithType(int index, Expr value, int desiredType);
    abstract Expr makeSubqueryCmp(int index, boolean and, int op, Expr valueBinder, Query query);
    abstract Expr makeInList(int index, Expr value, ExprList list);
    abstract Expr makeLike(int index, Expr value1, Expr value2, Expr value3);
    abstract Expr makeRange(int index, Expr value, Expr value2, Expr value3);
    abstract Expr makeCount(int index, Expr value);
    abstract Expr makeNumbered(int index, int entryNum, Expr derived);
    abstract Expr makeFunctionCall(int index, int id, Expr params, Expr function);
    abstract Expr makeDerived(int index, int id, Expr columns, Expr name);
    abstract Expr makeLower(int index, Expr value);
    abstract Expr makeConcat(int index, Expr value1, Expr value2);
    abstract Expr makeOr(int index, Expr value1, Expr value2);
    /**
     * InsertStatement.resolveValues passes a null list here and then expects a result whose
     * valueList has null exprs, which it fills itself.
     */
    abstract Query makeQueryList(int index, ExprList list);
    abstract Query makeQueryUnion(int index, int op, boolean all, Query query1, Query query2);
    /**
     * Parameter names do not match their roles here; go by argument position, not by name.
     */
    abstract Query makeQueryJoin(int index, boolean nation, int natural, Query on, Query left, ExprList type, Expr using);
    abstract Query makeQueryName(int index, InternedString database, InternedString owner, InternedString schema, InternedString name);
    abstract Query makeQuerySelect(int index, boolean distinct, ExprList list, ExprList from, ExprList where, Expr list2, ExprList groupBy, Expr having);
    abstract QueryNode makeNodeWith(int index, TableScope defs, ExprList nodes);
    abstract QueryNode makeNodeTarget(int index, TargetSpec disp, ValueExpr dest, ExprList scps);
    abstract QueryNode makeNodeName(int index, InternedString name);
    abstract QueryNode makeNodeNamed(int index, InternedString name, Expr formal);
    abstract QueryNode makeNodeFlag(int index, boolean verifyConstraints);
    abstract QueryNode makeNodeEmpty(int index);
    abstract QueryNode makeNodeBare(int index);
    abstract QueryNode makeNodeList(int index, ExprList newTables);
    /**
     * Takes six untyped Vectors whose order must match the implementation, since the compiler
     * cannot check their element types.
     */
    abstract QueryNode makeNodeFull(int index, InternedString tempName, ExprList oncommit, Vector vector, Vector vector2, ExprList gtts, Vector vector3, Vector vector4, Vector vector5, Vector vector6);
    abstract QueryNode makeNodeTwoNames(int index, InternedString name, InternedString name2);
    abstract QueryNode makeNodeSorted(int index, InternedString indexName, SortDescriptor desc);
    abstract QueryNode makeNodeAltName(int index, InternedString grantRole);
    abstract QueryNode makeNodeVectors(int index, InternedString tableName, ExprList nodes2, Vector columns, Vector defaults);
    abstract QueryNode makeNodeSetOp(int index, Query header, ExprList order, Query select, ExprList defs);
    abstract QueryNode makeNodeUnion(int index, Query table, ExprList scps, Query zeroMember, ExprList defaultValue);
    abstract QueryNode makeNodeExpr(int index, Query name, Expr parent, ExprList name2);
    abstract QueryNode makeNodeExprList(int index, Query underlying, ExprList formals, Expr actual, ExprList actuals);
    abstract QueryNode makeNodeIntList(int index, Query parentTable, ExprList params, int fieldNum, ExprList list);
    
}
