package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Conversion of Variant values between the types of the engine, and the range checks done when a
 * numeric value is compared with, or bound against, a column of a narrower type. The op arguments
 * are comparison opcodes relative to 27, as in {@code column op value}: -3 &lt;&gt;, -2 &lt;,
 * -1 &lt;=, 0 =, 1 &gt;=, 2 &gt;.
 */
public class ConvertVariant {
  /**
   * These are the codes of fit and convertLiteral; convertCompare maps ALL_TRUE to 0 and ALL_FALSE
   * to 1 instead.
   */
  private static final int ALL_TRUE = 1;
  private static final int ALL_FALSE = 0;
  private static final int CONVERTED = -1;
  private static final int KEEP = -2;

  /**
   * Converts v in place to type; a BigDecimal gets scale when scale is 0 or more. Null stays null.
   * A value that cannot be converted raises a cannot-cast error at pos.
   */
  public static void convertVariant(Variant v, int type, int scale, int pos) {
    // Null values and target types of 1 or lower are left untouched.
    if (v.isNull() || type <= 1)
      return;
    int from = v.getType();
    // An Object value is first turned into the type of its class; one holding null ends as null
    // here.
    if (from == 17 && type != 17) {
      setFromObject(v);
      from = v.getType();
      if (v.isNull())
        return;
    }
    // Same type needs no work, except a BigDecimal given a scale, which is rescaled.
    if (from == type && (type != 10 || scale < 0))
      return;
    try {
      switch (type) {
        case 2:
        case 3:
        case 4:
        case 5:
          // Going through BigDecimal makes the range check exact and drops fractions toward zero.
          // So 3.9 becomes 3, -3.9 becomes -3, and 300 as a byte overflows.
          setIntegral(v, type, toBigDecimal(v, from, type, pos), pos);
          break;
        case 6:
          v.setFloat((float) toDouble(v, from, type, pos));
          // A double beyond the float range turns infinite and is reported as overflow.
          if (Float.isInfinite(v.getFloat()))
            QueryError.throwNumericOverflow(pos);
          break;
        case 7:
          v.setDouble(toDouble(v, from, type, pos));
          break;
        case 10: {
          BigDecimal d = toBigDecimal(v, from, type, pos);
          // HALF_UP at scale 2 turns 2.345 into 2.35 and -2.345 into -2.35.
          if (scale >= 0)
            d = d.setScale(scale, RoundingMode.HALF_UP);
          v.setBigDecimal(d);
          break;
        }
        case 11:
          // Any nonzero number is true, so 0.5 gives true.
          if (from == 16)
            v.setFromString(11, v.getString());
          else if (TypeInfo.isNumericCode(from))
            v.setBoolean(v.getAsDouble() != 0);
          else
            QueryError.throwCannotCast(pos, from, type);
          break;
        case 12:
          // Only the first getArrayLength bytes feed the stream. Text is encoded with the platform
          // default charset, here and for type 18.
          if (from == 18)
            v.setInputStream(new ByteArrayInputStream(v.getByteArray(), 0, v.getArrayLength()));
          else if (from == 16)
            v.setInputStream(new ByteArrayInputStream(v.getString().getBytes()));
          else
            QueryError.throwCannotCast(pos, from, type);
          break;
        case 13:
          if (from == 16)
            v.setFromString(13, v.getString());
          else if (from == 15) {
            v.setDate(v.getTimestamp().getTime());
            v.setDate(v.getAsInt()); // the local midnight of its day, as a DATE literal holds it
          }
          else
            QueryError.throwCannotCast(pos, from, type);
          break;
        case 14:
          if (from == 16)
            v.setFromString(14, v.getString());
          else if (from == 15) {
            // The trip through the text form keeps only hours, minutes and seconds: milliseconds
            // are dropped and the date part becomes the epoch day.
            Time t = new Time(v.getTimestamp().getTime());
            v.setTime(Time.valueOf(t.toString()));
          }
          else
            QueryError.throwCannotCast(pos, from, type);
          break;
        case 15:
          if (from == 16)
            v.setFromString(15, v.getString());
          else if (from == 13)
            v.setTimestamp(v.getDate().getTime());
          else if (from == 14)
            v.setTimestamp(v.getTime().getTime());
          else
            QueryError.throwCannotCast(pos, from, type);
          break;
        case 16:
          // BigDecimal uses toPlainString, so 1E+3 becomes "1000", not "1E+3".
          v.setString(toText(v, from));
          break;
        case 17:
          v.setObject(v.getObject());
          break;
        case 18: {
          byte[] b = null;
          if (from == 12)
            b = readAll(v.getInputStream());
          else if (from == 16)
            b = v.getString().getBytes();
          else
            QueryError.throwCannotCast(pos, from, type);
          v.setByteArray(b, b.length);
          break;
        }
        default:
          QueryError.throwCannotCast(pos, from, type);
      }
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException and IllegalStateException raised during conversion become
      // cannot-cast errors at pos.
      QueryError.throwCannotCast(pos, from, type);
    } catch (IllegalStateException e) {
      QueryError.throwCannotCast(pos, from, type);
    }
  }

  private static String toText(Variant v, int from) {
    switch (from) {
      case 10:
        return v.getBigDecimal().toPlainString();
      case 12:
        return new String(readAll(v.getInputStream()));
      default:
        return v.toString();
    }
  }

  private static byte[] readAll(InputStream in) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) > 0)
        out.write(buf, 0, n);
      return out.toByteArray();
    } catch (IOException e) {
      QueryError.rethrowWithCause(0, e);
      return null;
    }
  }

  private static BigDecimal toBigDecimal(Variant v, int from, int to, int pos) {
    // Booleans become 1 or 0. Unparsable text raises cannot-cast rather than
    // NumberFormatException.
    if (from == 11)
      return v.getBoolean() ? BigDecimal.ONE : BigDecimal.ZERO;
    if (from == 16 || TypeInfo.isNumericCode(from)) {
      try {
        return v.getAsBigDecimal();
      } catch (NumberFormatException e) {
        QueryError.throwCannotCast(pos, from, to);
      }
    }
    QueryError.throwCannotCast(pos, from, to);
    return null;
  }

  private static double toDouble(Variant v, int from, int to, int pos) {
    if (from == 11)
      return v.getBoolean() ? 1 : 0;
    if (from == 16 || TypeInfo.isNumericCode(from)) {
      try {
        return v.getAsDouble();
      } catch (NumberFormatException e) {
        QueryError.throwCannotCast(pos, from, to);
      }
    }
    QueryError.throwCannotCast(pos, from, to);
    return 0;
  }

  /**
   * Fractions are dropped; a value outside the type's range is a numeric overflow.
   */
  private static void setIntegral(Variant v, int type, BigDecimal d, int pos) {
    // toBigInteger truncates, and the range check runs before narrowing, so the casts below never
    // wrap. 127.9 stores 127 in a byte, while 128 overflows.
    BigInteger i = d.toBigInteger();
    if (i.compareTo(BigInteger.valueOf(minOf(type))) < 0 || i.compareTo(BigInteger.valueOf(maxOf(type))) > 0)
      QueryError.throwNumericOverflow(pos);
    long l = i.longValue();
    switch (type) {
      case 2:
        v.setByte((byte) l);
        break;
      case 3:
        v.setShort((short) l);
        break;
      case 4:
        v.setInt((int) l);
        break;
      default:
        v.setLong(l);
    }
  }

  private static long maxOf(int type) {
    switch (type) {
      case 2: return Byte.MAX_VALUE;
      case 3: return Short.MAX_VALUE;
      case 4: return Integer.MAX_VALUE;
      default: return Long.MAX_VALUE;
    }
  }

  private static long minOf(int type) {
    switch (type) {
      case 2: return Byte.MIN_VALUE;
      case 3: return Short.MIN_VALUE;
      case 4: return Integer.MIN_VALUE;
      default: return Long.MIN_VALUE;
    }
  }

  /**
   * Fits a numeric value to a column type for {@code column op value}. Returns ALL_TRUE or
   * ALL_FALSE when the value lies outside the column type's range, or when it has a fraction the
   * column cannot hold and op is = or &lt;&gt;; otherwise converts v (rounding a fraction towards
   * the side that keeps the comparison's meaning) and returns CONVERTED.
   */
  private static int fit(Variant v, int op, int type, int subType, int pos) {
    int from = v.getType();
    if (from == 6 || from == 7) {
      double dv = v.getAsDouble();
      // Infinity takes the side of its sign; NaN, for which dv > 0 is false, counts as below the
      // range.
      if (Double.isNaN(dv) || Double.isInfinite(dv))
        return outside(op, dv > 0);
    }
    BigDecimal d = v.getAsBigDecimal();
    int maxScale = -1;
    if (type >= 2 && type <= 5) {
      // The range check comes before scale handling, so an int column compared = 3e10 gives
      // ALL_FALSE without any conversion.
      if (d.compareTo(BigDecimal.valueOf(maxOf(type))) > 0)
        return outside(op, true);
      if (d.compareTo(BigDecimal.valueOf(minOf(type))) < 0)
        return outside(op, false);
      maxScale = 0;
    }
    else if (type == 10)
      maxScale = subType;
    // A fraction the column cannot hold is rounded so the comparison keeps its meaning on an
    // integer column. col < 2.5 becomes col < 3, col >= 2.5 becomes col >= 3, col > 2.5 becomes
    // col > 2, and col <= 2.5 becomes col <= 2.
    if (maxScale >= 0 && d.scale() > maxScale) {
      BigDecimal r = d.setScale(maxScale, RoundingMode.DOWN);
      if (r.compareTo(d) != 0) {
        // No integer equals 2.5, so = matches no row and <> matches every row.
        if (op == 0)
          return ALL_FALSE;
        if (op == -3)
          return ALL_TRUE;
        d = d.setScale(maxScale, (op == -2 || op == 1) ? RoundingMode.CEILING : RoundingMode.FLOOR);
      }
      v.setBigDecimal(d);
    }
    convertVariant(v, type, (type == 10) ? subType : -1, pos);
    return CONVERTED;
  }

  /**
   * The answer of {@code column op value} for every column value when the value lies above
   * (high) or below the column type's range.
   */
  private static int outside(int op, boolean high) {
    // On a byte column, col < 300 is ALL_TRUE and col > 300 is ALL_FALSE; below the range the
    // answers swap.
    switch (op) {
      case 0:
        return ALL_FALSE;
      case -3:
        return ALL_TRUE;
      case -2:
      case -1:
        return high ? ALL_TRUE : ALL_FALSE;
      default:
        return high ? ALL_FALSE : ALL_TRUE;
    }
  }

  /**
   * Converts a literal compared with a column: 1 when the comparison is always true, 0 when it is
   * always false, -1 when v now holds the converted value, -2 when the operand stays as it is.
   */
  public static int convertLiteral(Variant v, int op, int type, int subType, int pos) {
    // Non-numeric pairs are converted outright and may raise a cannot-cast error; only numeric
    // pairs can short-cut to 1 or 0.
    if (v.isNull() || type <= 1)
      return KEEP;
    if (TypeInfo.isNumericCode(type) && TypeInfo.isNumericCode(v.getType()))
      return fit(v, op, type, subType, pos);
    convertVariant(v, type, (type == 10) ? subType : -1, pos);
    return CONVERTED;
  }

  /**
   * Fits an index bound to the column type: 0 when no row can match, 1 when the bound excludes
   * nothing, and a negative value when v holds the converted bound.
   */
  public static int convertBound(Variant v, int op, int type, int subType, int pos) {
    // Non-numeric bounds are always converted; a null bound stays null yet reports CONVERTED.
    if (!TypeInfo.isNumericCode(type)) {
      convertVariant(v, type, -1, pos);
      return CONVERTED;
    }
    return fit(v, op, type, subType, pos);
  }

  /**
   * Like convertBound for a value compared with the values of a subquery column: -2 when the type
   * is not numeric, 0 when the comparison holds for every value, 1 when it holds for none, -1 when
   * v holds the converted value.
   */
  public static int convertCompare(Variant v, int op, int type, int subType, int pos) {
    if (!TypeInfo.isNumericCode(type) || v.isNull() || !TypeInfo.isNumericCode(v.getType()))
      return KEEP;
    // The mapping inverts fit's codes: always true returns 0, always false returns 1.
    switch (fit(v, op, type, subType, pos)) {
      case ALL_TRUE:
        return 0;
      case ALL_FALSE:
        return 1;
      default:
        return CONVERTED;
    }
  }

  /**
   * Turns an Object value into the Variant type that matches its class; other objects stay
   * Objects.
   */
  public static void setFromObject(Variant v) {
    // java.sql.Date, Time and Timestamp all extend java.util.Date, so they must be tested before
    // it. Objects of classes not listed stay type 17.
    if (v.getType() != 17)
      return;
    Object o = v.getObject();
    if (o == null)
      v.setAssignedNull();
    else if (o instanceof String)
      v.setString((String) o);
    else if (o instanceof Integer)
      v.setInt(((Integer) o).intValue());
    else if (o instanceof Long)
      v.setLong(((Long) o).longValue());
    else if (o instanceof Short)
      v.setShort(((Short) o).shortValue());
    else if (o instanceof Byte)
      v.setByte(((Byte) o).byteValue());
    else if (o instanceof Double)
      v.setDouble(((Double) o).doubleValue());
    else if (o instanceof Float)
      v.setFloat(((Float) o).floatValue());
    else if (o instanceof BigDecimal)
      v.setBigDecimal((BigDecimal) o);
    else if (o instanceof BigInteger)
      v.setBigDecimal(new BigDecimal((BigInteger) o));
    else if (o instanceof Boolean)
      v.setBoolean(((Boolean) o).booleanValue());
    else if (o instanceof Character)
      v.setString(o.toString());
    else if (o instanceof java.sql.Date)
      v.setDate((java.sql.Date) o);
    else if (o instanceof Time)
      v.setTime((Time) o);
    else if (o instanceof Timestamp)
      v.setTimestamp((Timestamp) o);
    else if (o instanceof java.util.Date)
      v.setTimestamp(((java.util.Date) o).getTime());
    else if (o instanceof byte[])
      v.setByteArray((byte[]) o, ((byte[]) o).length);
    else if (o instanceof InputStream)
      v.setInputStream((InputStream) o);
  }

  /**
   * Text and booleans become numbers: an int or long when the text is integral and fits, a
   * double when it has an exponent, a BigDecimal otherwise.
   */
  public static void toNumber(Variant v) {
    int from = v.getType();
    if (v.isNull() || TypeInfo.isNumericCode(from))
      return;
    if (from == 11) {
      v.setInt(v.getBoolean() ? 1 : 0);
      return;
    }
    if (from != 16)
      QueryError.throwCannotCast(0, from, 10);
    String s = v.getString().trim();
    try {
      // Surrounding blanks are trimmed. " 42 " gives int 42, "3000000000" a long, "1e3" the double
      // 1000.0, and "12.50" and "99999999999999999999" BigDecimals.
      if (s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
        v.setDouble(Double.parseDouble(s));
        return;
      }
      BigDecimal d = new BigDecimal(s);
      if (d.scale() <= 0 && d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0
          && d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) {
        // With scale at most 0 and the long bounds checked above, longValueExact cannot throw.
        long l = d.longValueExact();
        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
          v.setInt((int) l);
        else
          v.setLong(l);
      }
      else
        v.setBigDecimal(d);
    } catch (NumberFormatException e) {
      QueryError.throwCannotCast(0, from, 10);
    }
  }

  /**
   * Reads the first element of an output-parameter array into v, converted to type.
   */
  public static void storeOutput(int type, Variant v, Object array) {
    // The array must have at least one element.
    v.setObject(Array.get(array, 0));
    setFromObject(v);
    convertVariant(v, type, -1, 0);
  }

  /**
   * Stores v as the first element of an output-parameter array, converted to type, the array's
   * element type.
   */
  public static void fillOutputArray(int type, Object array, Variant v) {
    Class c = array.getClass().getComponentType();
    if (v.isNull()) {
      // A primitive element cannot hold null, so it keeps its old value.
      if (!c.isPrimitive())
        Array.set(array, 0, null);
      return;
    }
    // The conversion runs on a copy, so the caller's v keeps its type.
    Variant t = new Variant();
    t.setVariant(v);
    if (type > 1)
      convertVariant(t, type, -1, 0);
    // For a primitive array, Array.set unwraps the value; a type that cannot widen to the element
    // type throws IllegalArgumentException.
    Array.set(array, 0, t.getObject());
  }

  /**
   * The Java class a column of the type is read as; an Object column names its own class.
   */
  public static String getColumnClassName(int type, String javaClass) {
    switch (type) {
      case 2: return "java.lang.Byte";
      case 3: return "java.lang.Short";
      case 4: return "java.lang.Integer";
      case 5: return "java.lang.Long";
      case 6: return "java.lang.Float";
      case 7: return "java.lang.Double";
      case 10: return "java.math.BigDecimal";
      case 11: return "java.lang.Boolean";
      case 12: return "java.io.InputStream";
      case 13: return "java.sql.Date";
      case 14: return "java.sql.Time";
      case 15: return "java.sql.Timestamp";
      case 16: return "java.lang.String";
      // "[B" is the JVM class name of byte[], as Class.getName reports it.
      case 18: return "[B";
      default: return (javaClass != null) ? javaClass : "java.lang.Object";
    }
  }
}
