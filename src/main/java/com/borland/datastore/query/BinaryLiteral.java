/*
 * Holds a binary value as an InputStream. writeTo renders it as an X'…' hex literal, evaluate
 * hands the stream to the current variant, and compileWith sets type code 12. Both writeTo and
 * evaluate reset the stream first; if writeTo's reset or read fails, <IOException> goes inside the
 * quotes.
 */
package com.borland.datastore.query;

import java.io.IOException;
import java.io.InputStream;

class BinaryLiteral extends Expr {
  private InputStream value;

  void writeTo(SqlWriter sw, int i) {
    StringBuffer sb = new StringBuffer();
    sb.append('X');
    sb.append('\'');
    try {
      value.reset();
      // Each byte becomes two uppercase hex digits, high nibble first; e.g. byte 60 gives high 3
      // and low 12, written 3C.
      for (int k = value.read(); k >= 0; k = value.read()) {
        int high = k >> 4;
        int low = k & 0xf;
        sb.append(((high > 9) ? (char) ('A' + high - 10) : (char)('0' +  high)));
        sb.append(((low > 9) ? (char) ('A'  +  low - 10) : (char)('0'  +  low)));
      }
    }
    catch (IOException ioe) {
      sb.append("<IOException>");
    }
    sb.append('\'');
    sw.appendText(sb.toString());
  }

  String getText() {
    QueryError.throwNoDefaultForBinary(position);
    return null;
  }

  void evaluate(EvalContext c) {
    try {
      value.reset(); // each use reads the stream from its start, as writeTo does
    }
    catch (IOException ioe) {
    }
    c.current.setInputStream(value);
  }

  Expr compileWith(CompileContext c, int i) {
    c.current.setTypeCode(12, 0);
    return this;
  }

  BinaryLiteral(int p, InputStream val) {
    super(p);
    value = val;
  }

}
