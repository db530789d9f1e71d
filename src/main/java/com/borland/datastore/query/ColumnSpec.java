/*
 * Represents a declared column type in a query tree: writeTo renders the type name with an
 * optional parenthesised size suffix, and compileWith records the type code and length in the
 * context's current type info and copies the resulting type word into flags. It is never
 * evaluated.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class ColumnSpec extends Expr {
  int scale;
  int length;
  int precision;
  String javaClass;
  int typeCode;

  ColumnSpec(int position, int typeCode, String javaClass, int scale
              , int precision, int length) {
    super(position);
    this.typeCode = typeCode;
    this.javaClass = javaClass;
    this.precision = precision;
    this.length = length;
    this.scale = scale;
  }
  
  void writeTo(SqlWriter writer, int start) {
    writer.appendText(Variant.typeName(typeCode));
    // Only type codes 10, 12, 16 and 17 get a suffix, and only when precision is non-negative; for
    // example code 12 with precision 10 and scale 2 appends (10,2), while scale -1 gives (10).
    switch(typeCode) {
    case 10:
      if (precision >= 0) {
        writer.appendCode(13); // (
        writer.appendText(String.valueOf(precision));
        if (length >= 0) {
          writer.appendCode(11); // ,
          writer.appendText(String.valueOf(length));
        }
        writer.appendCode(14); // )
      }
      break;
    case 12:
    case 16:
      if (precision >= 0) {
        writer.appendCode(13);
        writer.appendText(String.valueOf(precision));
        if (scale >= 0) {
          writer.appendCode(11);
          writer.appendText(String.valueOf(scale));
        }
        writer.appendCode(14);
      }
      break;
    case 17:
      if (precision >= 0) {
        writer.appendCode(13);
        writer.appendText(javaClass);
        if (scale >= 0) {
          writer.appendCode(11);
          writer.appendText(String.valueOf(scale));
        }
        writer.appendCode(14);
      }
      break;
    default:
      break;
    }
  }
  
  void evaluate(EvalContext ctx) {
    QueryError.throwInternalError();
  }

  Expr compileWith(CompileContext ctx, int args) {
    // A negative length is clamped to 0 before it reaches setTypeInfo, and the field keeps the
    // clamped value.
    if (length < 0) {
      length = 0;
    }
    ctx.current.setTypeInfo(typeCode, 0, length);
    flags = ctx.current.typeWord;
    return this;
  }
  
}
