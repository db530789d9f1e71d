package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;

/**
 * Overflow-safe arithmetic primitives operating directly on {@link Variant}
 * slots. Operand types are first unified to a common type; both operands
 * are converted to that type before the operation runs. Integer results
 * that overflow are widened to the next wider type (BYTE {@code + BYTE}
 * overflows to SHORT; SHORT {@code + SHORT} overflows to INT; INT + INT
 * overflows to LONG; LONG + LONG overflows to BIGDECIMAL).
 *
 * <p>The temporal helpers {@link #subtractTemporal} and {@link #addTemporal}
 * convert operand values to a numeric form (DATE as days since the epoch;
 * TIME as milliseconds; TIMESTAMP as a BigDecimal millisecond count) before
 * delegating to the same primitives, then convert the result back to a
 * temporal type.</p>
 *
 * <p>All methods mutate their arguments in place.</p>
 */
class VariantArithmetic {

    /**
     * Convert operands {@code a} and {@code b} to a common type and return it.
     */
    static final int unifyTypes(Variant a, Variant b, boolean promoteInts) {
        int a_type, b_type;

        a_type = a.getType();
        b_type = b.getType();
        // ret_type starts as the higher type code, so this relies on Variant's numeric type
        // constants rising with width (BYTE < SHORT < INT < LONG < FLOAT < DOUBLE < BIGDECIMAL).
        int ret_type = a_type > b_type ? a_type : b_type;

        if (a_type != b_type) {
                // Floating point and non-numeric mixes are computed as DOUBLE;
                // only integer operands mixed with BIGDECIMAL stay BIGDECIMAL.
                if (ret_type >= Variant.FLOAT && (ret_type != Variant.BIGDECIMAL ||
                                                                                 (a_type > b_type ? b_type : a_type) >= Variant.FLOAT))
                        ret_type = Variant.DOUBLE;

                // Only the operand whose type differs from ret_type is converted, and it is
                // converted in place, so the caller's Variant changes type.
                if (a_type != ret_type)
                        convertTo(ret_type, a);
                if (b_type != ret_type)
                        convertTo(ret_type, b);
        }
        return ret_type;
    }

    /**
     * Convert {@code arg1} to the given target type.
     */
    private final static void convertTo(int target_type, Variant arg1) {
        // Any target type not listed here leaves arg1 untouched.
        switch (target_type) {
            case Variant.BYTE:
                arg1.setByte((byte) arg1.getAsInt());
                break;
            case Variant.SHORT:
                arg1.setShort((short) arg1.getAsInt());
                break;
            case Variant.INT:
                arg1.setInt(arg1.getAsInt());
                break;
            case Variant.LONG:
                arg1.setLong(arg1.getAsLong());
                break;
            case Variant.FLOAT:
                arg1.setFloat(arg1.getAsFloat());
                break;
            case Variant.DOUBLE:
                arg1.setDouble(arg1.getAsDouble());
                break;
            case Variant.BIGDECIMAL:
                arg1.setBigDecimal(arg1.getAsBigDecimal());
                break;
        }
    }

    /**
     * After arithmetic on numeric epoch values, convert the result back to the
     * appropriate temporal type (DATE / TIME / TIMESTAMP) based on the
     * pre-arithmetic operand type.
     */
    private final static void restoreTemporal(int result_type, Variant result) {
        switch (result_type) {
            case Variant.DATE:
                // days back to milliseconds, restoring the time zone offset
                result.setDate(result.getAsLong() * 86400000 +
                               Variant.getTimeZoneOffset());
                break;
            case Variant.TIME:
                result.setTime(result.getAsLong());
                break;
            case Variant.TIMESTAMP:
                // Split the millisecond count into whole seconds (in ms) and
                // the remaining fraction as nanoseconds.
                BigDecimal bd = result.getAsBigDecimal();

                // Flooring keeps the leftover fraction non-negative. For example, bd = 1234.5678
                // ms gives ms = 1000 and nanos = 234.5678 ms, which becomes 234567800 ns.
                BigDecimal ms = bd.movePointLeft(3);
                ms = ms.setScale(0, BigDecimal.ROUND_FLOOR);
                ms = ms.movePointRight(3);

                BigDecimal nanos = bd.subtract(ms);
                nanos = nanos.movePointRight(6);
                nanos = nanos.setScale(0, BigDecimal.ROUND_HALF_EVEN);

                long mslong = ms.longValue();
                int nsint = nanos.intValue();
                while (nsint < 0) {
                    nsint += 1000000000+nsint;
                    mslong -= 1000;
                }

                result.setTimestamp(mslong, nsint);
                break;
        }
    }

    /**
     * Convert a temporal {@link Variant} to its numeric epoch form, in place.
     */
    private final static void toEpochValue(Variant arg) {
        switch(arg.getType()) {
            case Variant.DATE:
                // days since the epoch = (ms-since-epoch - tzOffset) / 86400000
                arg.setLong((arg.getAsLong()-Variant.getTimeZoneOffset())/86400000);
                break;
            case Variant.TIME:
                arg.setLong(arg.getAsLong());
                break;
            case Variant.TIMESTAMP: {
                // ms since epoch + (ns / 1e6) expressed as BigDecimal.
                java.sql.Timestamp x = arg.getTimestamp();
                // A Timestamp's getTime already includes the milliseconds that getNanos holds, so
                // only its whole seconds are taken before the nanos are added.
                BigDecimal a = BigDecimal.valueOf(Math.floorDiv(x.getTime(), 1000L) * 1000);
                int n = x.getNanos();
                if (n != 0) {
                    a = a.add(BigDecimal.valueOf(n, 6));
                }
                arg.setBigDecimal(a);
                break;
            }
        }
    }

    /**
     * Subtract two temporal values on their numeric epoch forms. When both
     * operands have the same type the numeric difference is left as is;
     * otherwise the result is converted back to the first operand's type.
     */
    static final void subtractTemporal(int op, Variant arg1, Variant arg2, Variant result) {
        // Same-type operands yield INT, and restoreTemporal has no INT case, so the raw difference
        // (days, ms or BigDecimal ms) is left in result.
        int result_type = arg2.getType() == arg1.getType() ? Variant.INT : arg1.getType();

        // convert operands to numeric epoch values
        toEpochValue(arg1);
        toEpochValue(arg2);

        // now call subtract as usual
        subtract(op,arg1,arg2,result);

        // convert result back to temporal
        restoreTemporal(result_type, result);

    }

    /**
     * Add two temporal values on their numeric epoch forms; the result is
     * converted back to the wider of the two operand types.
     */
    static final void addTemporal(int op, Variant arg1, Variant arg2, Variant result) {
        // The wider operand type comes from the highest type code, the same ordering that
        // unifyTypes relies on.
        int result_type = Math.max(arg1.getType(), arg2.getType());

        // convert operands to numeric epoch values
        toEpochValue(arg1);
        toEpochValue(arg2);

        // now call add as usual
        add(op,arg1,arg2,result);

        // convert result back to temporal
        restoreTemporal(result_type, result);

    }

    /**
     * Compare two {@link Variant}s with the supplied comparison opcode.
     * Operand types are unified before the comparison.
     */
    static final boolean compare(int op, Variant arg1, Variant arg2) {

        // Unifying converts the operands in place, so both arguments may come back with a
        // different type after a comparison.
        if (arg1.getType() != arg2.getType())
                unifyTypes(arg1, arg2, true);

        switch(op) {
                case 24: // not equal
                        return !arg1.equals(arg2);
                case 27: // equal
                        return arg1.equals(arg2);

                default: {
                        int cres = arg1.compareTo(arg2);
                        switch(op) {
                                case 25: // less than
                                        return cres < 0;
                                case 26: // less than or equal
                                        return cres <= 0;
                                case 28: // greater than or equal
                                        return cres >= 0;
                                case 29: // greater than
                                        return cres > 0;
                                default:
                                        QueryError.throwInternalError();
                                        return false;
                        }
                }
        }
  }

    /**
     * Division: DOUBLE when the unified type is FLOAT or DOUBLE, otherwise
     * BigDecimal with 15 decimal places.
     */
    static final void divide2(int op, Variant arg1, Variant arg2, Variant result) {

        // Both operands are unified and converted in place before dividing, so arg1 and arg2 are
        // modified.
        int result_type = unifyTypes(arg1, arg2, false);
        try {
            switch(result_type) {
                case Variant.FLOAT:
                case Variant.DOUBLE: {
                    double d = arg2.getAsDouble();
                    // The zero check runs before the divide because a double division by zero
                    // gives Infinity or NaN, not an exception.
                    if (d == 0) {
                        QueryError.throwDivideByZero(op);
                    }
                    d = arg1.getAsDouble() / d;
                    if (Double.isInfinite(d)) {
                        QueryError.throwNumericOverflow(op);
                    } else {
                        result.setDouble(d);
                    }
                    break;
                }
                case Variant.BIGDECIMAL:
                default: {
                    // The quotient keeps 15 decimal places, rounded half-even; for example, 1/3
                    // gives 0.333333333333333. A zero divisor throws ArithmeticException, which
                    // the catch below reports as divide by zero.
                    result.setBigDecimal(arg1.getAsBigDecimal().divide(arg2.getAsBigDecimal(), 15, BigDecimal.ROUND_HALF_EVEN));
                    break;
                }
            }
        } catch (java.lang.ArithmeticException ae) {
            QueryError.throwDivideByZero(op);
        }
    }

    /**
     * Overflow-safe multiplication. The result type is promoted to the next
     * wider numeric type when the natural wrap-around product would overflow
     * (BYTE * BYTE -&gt; SHORT when the product exceeds 127, etc.).
     */
    static final void multiply2(int op, Variant arg1, Variant arg2, Variant result) {

        int result_type = unifyTypes(arg1, arg2, false);
        switch (result_type) {
            case Variant.BYTE:
            case Variant.SHORT: {
                // Widen to int, compute, narrow only if the product fits;
                // else emit as INT (mathematical value preserved).
                int iprod = arg1.getAsInt() * arg2.getAsInt();
                if (result_type == Variant.BYTE && iprod <= Byte.MAX_VALUE && iprod >= Byte.MIN_VALUE)
                    result.setByte((byte) iprod);
                else if (iprod <= Short.MAX_VALUE && iprod >= Short.MIN_VALUE)
                    result.setShort((short) iprod);
                else
                    result.setInt(iprod);
                break;
            }
            case Variant.INT: {
                // Two ints multiplied always fit in a long, so the range check is exact.
                long lprod = arg1.getAsLong() * arg2.getAsLong();
                if (lprod <= Integer.MAX_VALUE && lprod >= Integer.MIN_VALUE)
                    result.setInt((int) lprod);
                else
                    result.setLong(lprod);
                break;
            }
            case Variant.LONG: {
                long l1 = arg1.getAsLong();
                long l2 = arg2.getAsLong();
                // Fast path: operands fit in int range → no overflow.
                if (l1 <= Integer.MAX_VALUE && l1 > Integer.MIN_VALUE &&
                    l2 <= Integer.MAX_VALUE && l2 > Integer.MIN_VALUE) {
                    result.setLong(l1 * l2);
                    break;
                }
                BigInteger big = BigInteger.valueOf(l1).multiply(BigInteger.valueOf(l2));
                // A bitLength of at most 63 means the value fits a signed long; anything larger
                // becomes BIGDECIMAL.
                if (big.bitLength() <= 63)
                    result.setLong(big.longValue());
                else
                    result.setBigDecimal(new BigDecimal(big));
                break;
            }
            case Variant.FLOAT: {
                float f1 = arg1.getAsFloat();
                float f2 = arg2.getAsFloat();
                float fResult = f1 * f2;
                if (!Float.isInfinite(fResult))
                    result.setFloat(fResult);
                else {
                    // The largest float squared is about 1.2e77, so a float overflow is usually
                    // representable as a double.
                    double dResult = (double) f1 * (double) f2;
                    if (!Double.isInfinite(dResult))
                        result.setDouble(dResult);
                    else
                        QueryError.throwNumericOverflow(op);
                }
                break;
            }
            case Variant.DOUBLE: {
                double dResult = arg1.getAsDouble() * arg2.getAsDouble();
                if (!Double.isInfinite(dResult))
                    result.setDouble(dResult);
                else
                    QueryError.throwNumericOverflow(op);
                break;
            }
            case Variant.BIGDECIMAL:
                result.setBigDecimal(arg1.getAsBigDecimal().multiply(arg2.getAsBigDecimal()));
                break;
        }
    }

    /**
     * Overflow-safe subtraction: negates the second operand, then adds.
     * See {@link #negate} and {@link #add} for the per-overflow promotion
     * rules.
     */
    static final void subtract(int op, Variant arg1, Variant arg2, Variant result) {
        // negate changes arg2 in place, possibly widening its type; for example, an INT of
        // Integer.MIN_VALUE becomes a LONG.
        negate(arg2);
        add(op, arg1, arg2, result);
    }

    /**
     * Overflow-safe addition. The result type is promoted to the next wider
     * numeric type when the natural wrap-around sum would overflow
     * (BYTE + BYTE -&gt; SHORT when the sum exceeds 127, etc.).
     */
    static final void add(int op, Variant arg1, Variant arg2, Variant result) {

        int result_type = unifyTypes(arg1, arg2, true);
        switch(result_type) {
            case Variant.BYTE: {
                byte b1 = arg1.getByte();
                byte b2 = arg2.getByte();
                byte bRes = (byte)(b1+b2);
                // Overflow happens only when the operands share a sign and the result's sign
                // differs. For example, 100+100 wraps to -56, so the true sum is stored as SHORT
                // 200.
                if (((byte)(b1^b2)) >= 0 && ((b1^bRes) < 0))
                    result.setShort((short)(b1+b2)); // span across byte range
                else
                    result.setByte(bRes);
                break;
            }
            case Variant.SHORT: {
                short t1 = arg1.getShort();
                short t2 = arg2.getShort();
                short tRes = (short)(t1+t2);
                if (((short)(t1^t2)) >= 0 && ((t1^tRes) < 0))
                    result.setInt(t1+t2); // span across short range
                else
                    result.setShort(tRes);
                break;
            }
            case Variant.INT: {
                int i1 = arg1.getInt();
                int i2 = arg2.getInt();
                int iRes = i1+i2;
                if (((i1^i2) >= 0) && ((i1^iRes) < 0)) {
                    result.setLong((long)i1+(long)i2); // span across int range
                } else {
                    result.setInt(iRes);
                }
                break;
            }
            case Variant.LONG: {
                long l1 = arg1.getLong();
                long l2 = arg2.getLong();
                long lRes = l1+l2;
                if (((l1^l2) >= 0) && ((l1^lRes) < 0)) {
                    // A LONG overflow is recomputed exactly in BigDecimal.
                    result.setBigDecimal(arg1.getAsBigDecimal().add(arg2.getAsBigDecimal()));
                } else {
                    result.setLong(lRes);
                }
                break;
            }
            case Variant.FLOAT: {
                float f1 = arg1.getFloat();
                float f2 = arg2.getFloat();
                float fResult = f1+f2;
                if(!Float.isInfinite(fResult)) {
                    result.setFloat(fResult);
                } else {
                    // retry in double precision to avoid float overflow
                    double dResult = (double) f1 + (double) f2;
                    if(!Double.isInfinite(dResult)) {
                        result.setDouble(dResult);
                    } else {
                        QueryError.throwNumericOverflow(op);
                    }
                }
                break;
            }
            case Variant.DOUBLE: {
                double d1 = arg1.getDouble();
                double d2 = arg2.getDouble();
                double dResult = d1+d2;
                if(!Double.isInfinite(dResult)) {
                    result.setDouble(dResult);
                } else {
                    QueryError.throwNumericOverflow(op);
                }
                break;
            }
            case Variant.BIGDECIMAL: {
                result.setBigDecimal(arg1.getAsBigDecimal().add(arg2.getAsBigDecimal()));
                break;
            }
        }
    }

    /**
     * Take the absolute value in place. Negative integers are negated with
     * {@link #negate}, which widens the type when the negation overflows.
     */
    static final void abs2(Variant arg1) {

       // Null values pass through unchanged, and any non-numeric type is an internal error.
       switch (arg1.getType()) {
           case Variant.UNASSIGNED_NULL:
           case Variant.ASSIGNED_NULL:
               break;

           case Variant.BYTE:
           case Variant.SHORT:
           case Variant.INT:
               if (arg1.getAsInt() < 0)
                   negate(arg1);
               break;

           case Variant.LONG:
               if (arg1.getLong() < 0)
                 negate(arg1);
               break;

           case Variant.FLOAT:
               arg1.setFloat(Math.abs(arg1.getFloat()));
               break;

           case Variant.DOUBLE:
               arg1.setDouble(Math.abs(arg1.getDouble()));
               break;

           case Variant.BIGDECIMAL:
               {
                   arg1.setBigDecimal(arg1.getBigDecimal().abs());
                   break;
               }

           default:
               QueryError.throwInternalError();
       }
    }

    // Negates in place, widening to the next type when the negation overflows.
    static final void negate(Variant arg) {

        switch (arg.getType()) {
            case Variant.BYTE: {
                byte b = arg.getByte();
                // Negating Byte.MIN_VALUE (-128) would give 128, which does not fit a byte, so the
                // result widens to SHORT.
                if (b > Byte.MIN_VALUE) {
                    arg.setByte((byte)-b);
                } else {
                    arg.setShort((short)-b);
                }
                break;
            }
            case Variant.SHORT: {
                short s = arg.getShort();
                if (s > Short.MIN_VALUE) {
                    arg.setShort((short)-s);
                } else {
                    arg.setInt(-s);
                }
                break;
            }
            case Variant.INT: {
                int i = arg.getInt();
                if (i > Integer.MIN_VALUE) {
                    arg.setInt(-i);
                } else {
                    arg.setLong(-(long)i);
                }
                break;
            }
            case Variant.LONG:
            {
                long l = arg.getLong();
                if (l > Long.MIN_VALUE)
                    arg.setLong(-l);
                else
                    arg.setBigDecimal(BigDecimal.valueOf(l, 0).negate()); // Overflow-safe.
                break;
            }

            case Variant.FLOAT:
                arg.setFloat(-arg.getFloat());
                break;

            case Variant.DOUBLE:
                arg.setDouble(-arg.getDouble());
                break;

            case Variant.BIGDECIMAL: {
                BigDecimal d = arg.getBigDecimal();
                arg.setBigDecimal(d.negate());
                break;
            }
        }

    }

}
