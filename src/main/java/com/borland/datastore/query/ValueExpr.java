/*
 * Holds a query parameter or value. writeTo prints ? or code 21 with its name, assignValue stores
 * an incoming variant converted to dataType, and compileWith types it from its value or the
 * caller's hint. A type-12 stream is copied into a blob on the next evaluate, the original kept in
 * stream until materializeBlob puts it back. fillPData exports type, precision, scale, class name
 * and mode.
 */
package com.borland.datastore.query;

import com.borland.datastore.BlobStream;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;

class ValueExpr extends Expr {
  int dataType, precision, scale, state;
  Variant value;
  boolean required;
  String javaClass;
  InputStream stream;
  InternedString token;
  /**
   * TRUE means the value's stream still has to be stored in a blob on the next evaluate. null
   * means it has been, with the original kept in stream.
   */
  Boolean pendingBlob;
  int paramIndex;
  
  void writeTo(SqlWriter sw, int i) {
    if (token == null)
      sw.appendCode(18);                                   // "?"
    else {
      sw.appendCode(21);
      sw.appendToken(token);
    }
  }

  ValueExpr getValueHolder(){
    return this;
  }

  private final void materializeBlob() {
    if (state == 1 || ((value.getType() == 12) && (value.getInputStream() instanceof BlobStream))) {
      // Put the original stream back into the value
      // unless a stream was set since without assignValue (a remote stream of 32 KB or more)
      if (value.getType() != 12 || value.getInputStream() instanceof BlobStream)
        value.setInputStream(stream);
      stream = null;
      pendingBlob = Boolean.TRUE;
    }
  }

  void evaluate(EvalContext c) {
    if ((pendingBlob == Boolean.TRUE) &&
        (value.getType() == 12)) {
      stream = value.getInputStream();
      value.setInputStream(c.sqlHelp.storeInBlob(stream));
      pendingBlob = null;
    }
    c.current.setVariant(value);
  }

  final void setPendingBlob(boolean pending) {
    pendingBlob = pending ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * A null value takes its type from the hint: -6 gives type 0, -4 type 7, -3 type 2, and any
   * other hint itself. A type-10 value also supplies its BigDecimal scale.
   */
  Expr compileWith(CompileContext c, int ht) {
    if (!value.isNull())
      c.current.setTypeInfo(value.getType(), Integer.MIN_VALUE, value.getType()==10?value.getBigDecimal().scale():0);
    else {
      setDefaultType(ht);
      switch(ht) {
        case -6:
          c.current.typeCode = 0;
          c.current.category = -1;
          break;
        case -4:
          c.current.typeCode = 7;
          c.current.category = ht;
          break;
        case -3:
          c.current.typeCode = 2;
          c.current.category = ht;
          break;
        default:
          c.current.setType(ht);
          break;
      }
      c.current.typeWord = Integer.MIN_VALUE;
    }
    return this;
  }

  final boolean isAssigned() {
    if (pendingBlob == null)
      materializeBlob();
    // A stream set without assignValue (a remote one of 32 KB or more) is converted once complete
    if (value.getType() == 12 && dataType != 12)
      assignValue(value);
    // Unassigned only while state is still 1 and no value has been stored.
    return ((state != 1) || !value.isUnassignedNull());
  }

  final void setMode(int pI, boolean inMode) {
    state = inMode ? 2 : 4;
    paramIndex = pI;
    // dataType starts as the same number, and setTypeInfo checks new types against paramIndex.
    dataType = pI;
  }

  final void setTypeInfo(int type, int scale) {
    if (state == 1)
      QueryError.throwOutParameterRequired(position);
    if (!TypeInfo.isAssignable(type, paramIndex))
      QueryError.throwTypeExpected(position, 18, paramIndex, type, dataType);

    dataType = type;
    this.scale = scale;
  }

  final void setDefaultType(int dT) {
    if (value.isUnassignedNull() && (dT != -6))
      dataType = dT;
  }

  /** An untyped parameter takes the type its comparison partner has (-4: any number). */
  void setRange(int tc) {
    setDefaultType(tc);
  }

  void applyDefault(ColumnVar cVar, boolean setRequired) {
    Column col = cVar.column;
    if (col != null) {
      dataType = col.getDataType();
      precision = col.getPrecision();
      scale = col.getScale();
      javaClass = col.getJavaClass();
      required = (setRequired && col.isRequired());
    }
  }

  /**
   * Type 17 values are first converted from their object. -5 demands a temporal value, while -4,
   * -3, -2 and numeric types force a number; other types go through convertVariant with this
   * scale. An untyped (-6) parameter keeps the value as given.
   */
  void assignValue(Variant var) {
    value.setVariant(var);
    if (value.getType() != dataType && dataType != -6) {
      if (value.getType() == 17) {
        ConvertVariant.setFromObject(value);
      }
      switch (dataType) {
        case -5:
          if (!TypeInfo.isTemporalCode(value.getType())) {
            QueryError.throwWrongOperatorType(position, 18, Variant.typeName(value.getType()));
          }
          break;
        case -4:
        case -3:
        case -2:
          if (!TypeInfo.isNumericCode(value.getType())) {
            ConvertVariant.toNumber(value);
          }
          break;
        default:
          if (TypeInfo.isNumericCode(dataType)) {
            if (!TypeInfo.isNumericCode(value.getType())) {
              ConvertVariant.toNumber(value);
            }
          }
          else {
            ConvertVariant.convertVariant(value,dataType,scale,position);
          }
      }
    }
    // Re-arms blob storage after a previous evaluate cleared it.
    if (pendingBlob == null)
      pendingBlob = Boolean.TRUE;
  }

  ValueExpr(int pos, InternedString str) {
    super(pos);
    token = str;
    value = new Variant();
    dataType = -6;
    precision = -1;
    scale = -1;
    state = 1;
    flags = Integer.MIN_VALUE;
    pendingBlob = Boolean.TRUE;
  }

  /**
   * Positive codes pass through; e.g. -5 maps to 13, -4 to 7, -3 and -2 to 4, and -6 or any other
   * negative to 16.
   */
  int sqlType() {
    if (dataType > 0)
      return (byte) dataType;
    switch (dataType) {
      case -5:
        return 13;
      case -4:
        return 7;
      case -3:
      case -2:
        return 4;
      default:
        return 16;
    }
  }

  void fillPData(int i, PData pData) {
    pData.types[i] = (byte) sqlType();
    pData.precision[i] = precision;
    pData.scales[i] = scale;
    pData.objectTypenames[i] = javaClass;
    // Mode adds 8 for a required column; e.g. state 2 with a required column gives 10.
    pData.modes[i] = (byte) (state + (required ? 8 : 0));
  }

}
