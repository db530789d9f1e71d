package com.borland.dx.dataset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.TimeZone;

/**
 * A typed value: one of the type codes below, or one of the two null states.
 * <p>
 * DATE, TIME and TIMESTAMP values are held as epoch milliseconds, which getAsLong returns. Their
 * int form (getAsInt, setDate(int), setTime(int), and the "local" values of LocalDateUtil) holds
 * the local fields of the default time zone: a DATE is the local day number counted from
 * 1970-01-01 (negative before it), a TIME the milliseconds since local midnight (0 to 86399999).
 * setTime(int) puts the time on 1970-01-01, as java.sql.Time does.
 * <p>
 * The typed getters (getInt, getString, getDate...) need a value of exactly their type; the
 * getAs getters convert.
 */
public class Variant {
  /**
   * Both null codes sit below every value code, so isNull can test type <= ASSIGNED_NULL.
   */
  public static final int UNASSIGNED_NULL = 0;
  public static final int ASSIGNED_NULL = 1;
  /**
   * Numeric codes rise with width and stay below BOOLEAN: add takes the larger code as the result
   * type, and group and isIntegral test by range.
   */
  public static final int BYTE = 2;
  public static final int SHORT = 3;
  public static final int INT = 4;
  public static final int LONG = 5;
  public static final int FLOAT = 6;
  public static final int DOUBLE = 7;
  public static final int BIGDECIMAL = 10;
  public static final int BOOLEAN = 11;
  public static final int INPUTSTREAM = 12;
  public static final int DATE = 13;
  public static final int TIME = 14;
  public static final int TIMESTAMP = 15;
  public static final int STRING = 16;
  public static final int OBJECT = 17;
  public static final int BINARY = 18;

  /** A shared unassigned null; read it, never set it. */
  public static final Variant nullVariant = new Variant();

  /**
   * Indexed by type code; codes 8 and 9 are unused, so their null entries read as "UNKNOWN".
   */
  private static final String[] typeNames = {
    "UNASSIGNED_NULL", "ASSIGNED_NULL", "BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE", null,
    null, "BIGDECIMAL", "BOOLEAN", "INPUTSTREAM", "DATE", "TIME", "TIMESTAMP", "STRING", "OBJECT",
    "BINARY"
  };

  private int type;
  // integer types, boolean (0 or 1), and the milliseconds of DATE, TIME and TIMESTAMP
  private long longValue;
  // TIMESTAMP fraction of a second, as Timestamp.getNanos
  private int nanos;
  private double doubleValue;
  // BigDecimal, String, Object, InputStream or byte[]
  private Object objectValue;
  /**
   * Valid bytes of a byte[] from setByteArray; an OBJECT holding bytes uses the whole array
   * instead.
   */
  private int arrayLength;

  public Variant() {
  }

  public static String typeName(int type) {
    String name = type >= 0 && type < typeNames.length ? typeNames[type] : null;
    return name == null ? "UNKNOWN" : name;
  }

  /**
   * The milliseconds to subtract from an instant to reach the default zone's standard time.
   */
  public static long getTimeZoneOffset() {
    // The raw offset leaves out daylight saving; a zone one hour east of UTC gives -3600000.
    return -TimeZone.getDefault().getRawOffset();
  }

  public int getType() {
    return type;
  }

  /**
   * The type a row cell is fixed to; 0 for a free-standing Variant.
   */
  public int getSetType() {
    return 0;
  }

  public boolean isNull() {
    return type <= ASSIGNED_NULL;
  }

  public boolean isAssignedNull() {
    return type == ASSIGNED_NULL;
  }

  public boolean isUnassignedNull() {
    return type == UNASSIGNED_NULL;
  }

  public void setAssignedNull() {
    setNull(ASSIGNED_NULL);
  }

  public void setUnassignedNull() {
    setNull(UNASSIGNED_NULL);
  }

  public void setNull(int nullType) {
    // Any code other than ASSIGNED_NULL gives an unassigned null. The old number fields stay set,
    // but every getter tests for null first.
    type = nullType == ASSIGNED_NULL ? ASSIGNED_NULL : UNASSIGNED_NULL;
    objectValue = null;
  }

  private IllegalStateException wrongType(int wanted) {
    return new IllegalStateException("Variant of type " + typeName(type) + " read as " + typeName(wanted));
  }

  private void check(int wanted) {
    if (type != wanted) {
      throw wrongType(wanted);
    }
  }

  // typed getters; a null number reads as 0 (JDBC getters report it through wasNull)

  public byte getByte() {
    if (isNull())
      return 0;
    check(BYTE);
    return (byte) longValue;
  }

  public short getShort() {
    if (isNull())
      return 0;
    check(SHORT);
    return (short) longValue;
  }

  public int getInt() {
    if (isNull())
      return 0;
    check(INT);
    return (int) longValue;
  }

  public long getLong() {
    if (isNull())
      return 0;
    check(LONG);
    return longValue;
  }

  public float getFloat() {
    if (isNull())
      return 0;
    check(FLOAT);
    return (float) doubleValue;
  }

  public double getDouble() {
    if (isNull())
      return 0;
    check(DOUBLE);
    return doubleValue;
  }

  public BigDecimal getBigDecimal() {
    // No null shortcut here: a null fails check and throws, unlike the number getters.
    check(BIGDECIMAL);
    return (BigDecimal) objectValue;
  }

  /** A null reads as false: the engine's filters and three-valued OR test a null result this way. */
  public boolean getBoolean() {
    if (isNull())
      return false;
    check(BOOLEAN);
    return longValue != 0;
  }

  public String getString() {
    check(STRING);
    return (String) objectValue;
  }

  public Date getDate() {
    check(DATE);
    return new Date(longValue);
  }

  public Time getTime() {
    check(TIME);
    return new Time(longValue);
  }

  public Timestamp getTimestamp() {
    check(TIMESTAMP);
    Timestamp timestamp = new Timestamp(longValue);
    // Replaces the fraction from the milliseconds with the full nanos; the two agree to the
    // millisecond (see setTimestamp).
    timestamp.setNanos(nanos);
    return timestamp;
  }

  /**
   * The value of any type as an object (null for both null states).
   */
  public Object getObject() {
    switch (type) {
    case BYTE:
      return Byte.valueOf((byte) longValue);
    case SHORT:
      return Short.valueOf((short) longValue);
    case INT:
      return Integer.valueOf((int) longValue);
    case LONG:
      return Long.valueOf(longValue);
    case FLOAT:
      return Float.valueOf((float) doubleValue);
    case DOUBLE:
      return Double.valueOf(doubleValue);
    case BOOLEAN:
      return Boolean.valueOf(longValue != 0);
    case DATE:
      return getDate();
    case TIME:
      return getTime();
    case TIMESTAMP:
      return getTimestamp();
    default:
      return objectValue;
    }
  }

  private boolean isBinary() {
    return type == INPUTSTREAM || type == BINARY
        || (type == OBJECT && (objectValue instanceof byte[] || objectValue instanceof InputStream));
  }

  /**
   * The bytes of an INPUTSTREAM or BINARY value (or of an OBJECT holding bytes or a stream). The
   * array may be longer than the value: see getArrayLength. A stream is read to its end, and its
   * bytes are kept in place of it.
   */
  public byte[] getByteArray() {
    if (!isBinary()) {
      throw wrongType(BINARY);
    }
    if (objectValue instanceof InputStream) {
      try {
        try {
          // from its start, as SqlHelp.storeInBlob reads it: copies of this value share the stream
          ((InputStream) objectValue).reset();
        }
        catch (IOException notMarked) {}
        // A stream that cannot reset is read from where it stands. After this the value holds the
        // bytes, the type is unchanged, and later calls skip the read.
        objectValue = ((InputStream) objectValue).readAllBytes();
      }
      catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
      arrayLength = ((byte[]) objectValue).length;
    }
    else if (type == OBJECT) {
      // setObject never sets arrayLength, so the whole array counts.
      arrayLength = ((byte[]) objectValue).length;
    }
    return (byte[]) objectValue;
  }

  /**
   * The number of valid bytes in getByteArray().
   */
  public int getArrayLength() {
    // Reads first, so a stream is consumed and arrayLength set before it is returned.
    getByteArray();
    return arrayLength;
  }

  public InputStream getInputStream() {
    if (!isBinary()) {
      throw wrongType(INPUTSTREAM);
    }
    if (objectValue instanceof InputStream) {
      return (InputStream) objectValue;
    }
    byte[] bytes = (byte[]) objectValue;
    // OBJECT has no arrayLength of its own (see getByteArray).
    return new ByteArrayInputStream(bytes, 0, type == OBJECT ? bytes.length : arrayLength);
  }

  // converting getters; both null states read as 0, false or null

  public int getAsInt() {
    switch (type) {
    case DATE:
      // A DATE gives its local day number, a TIME its local time of day; a TIMESTAMP has no int
      // form.
      return LocalDateUtil.localDay(longValue, TimeZone.getDefault());
    case TIME:
      return LocalDateUtil.localTime(longValue, TimeZone.getDefault());
    case TIMESTAMP:
      throw wrongType(INT);
    default:
      // The cast keeps the low 32 bits: a LONG of 4294967297 reads as 1.
      return (int) getAsLong();
    }
  }

  /**
   * Numbers converted, DATE, TIME and TIMESTAMP as epoch milliseconds, text parsed.
   */
  public long getAsLong() {
    switch (type) {
    case UNASSIGNED_NULL:
    case ASSIGNED_NULL:
      return 0;
    case BYTE:
    case SHORT:
    case INT:
    case LONG:
    case BOOLEAN:
    case DATE:
    case TIME:
    case TIMESTAMP:
      return longValue;
    case FLOAT:
    case DOUBLE:
      // Truncates toward zero: 2.9 gives 2, -2.9 gives -2, NaN gives 0.
      return (long) doubleValue;
    case BIGDECIMAL:
      return ((BigDecimal) objectValue).longValue();
    case STRING:
      // Text with a fraction is accepted and cut: " 12.7 " gives 12. Non-numeric text throws
      // NumberFormatException.
      return new BigDecimal(((String) objectValue).trim()).longValue();
    default:
      throw wrongType(LONG);
    }
  }

  public float getAsFloat() {
    return (float) getAsDouble();
  }

  public double getAsDouble() {
    switch (type) {
    case FLOAT:
    case DOUBLE:
      return doubleValue;
    case BIGDECIMAL:
      return ((BigDecimal) objectValue).doubleValue();
    case STRING:
      return Double.parseDouble(((String) objectValue).trim());
    default:
      return getAsLong();
    }
  }

  public BigDecimal getAsBigDecimal() {
    switch (type) {
    case UNASSIGNED_NULL:
    case ASSIGNED_NULL:
      return null;
    case FLOAT:
      // Goes through Float.toString, so 0.1f gives 0.1 rather than the float's exact binary value.
      return new BigDecimal(Float.toString((float) doubleValue));
    case DOUBLE:
      // Uses the shortest decimal form of the double; NaN and infinities throw
      // NumberFormatException.
      return BigDecimal.valueOf(doubleValue);
    case BIGDECIMAL:
      return (BigDecimal) objectValue;
    case STRING:
      return new BigDecimal(((String) objectValue).trim());
    default:
      return BigDecimal.valueOf(getAsLong());
    }
  }

  public boolean getAsBoolean() {
    switch (type) {
    case BOOLEAN:
      return longValue != 0;
    case STRING:
      return parseBoolean((String) objectValue);
    default:
      // Both null states reach getAsLong and read as false; bytes and objects throw there.
      return getAsDouble() != 0;
    }
  }

  private static boolean parseBoolean(String text) {
    text = text.trim();
    // Only "true" and "false" in any case, with blanks trimmed; "1" or "yes" throw.
    if (text.equalsIgnoreCase("true")) {
      return true;
    }
    if (text.equalsIgnoreCase("false")) {
      return false;
    }
    throw new IllegalArgumentException("Not a boolean: " + text);
  }

  // setters; a null reference makes an assigned null

  public void setByte(byte value) {
    setLongValue(BYTE, value);
  }

  public void setShort(short value) {
    setLongValue(SHORT, value);
  }

  public void setInt(int value) {
    setLongValue(INT, value);
  }

  public void setLong(long value) {
    setLongValue(LONG, value);
  }

  public void setBoolean(boolean value) {
    setLongValue(BOOLEAN, value ? 1 : 0);
  }

  private void setLongValue(int type, long value) {
    this.type = type;
    longValue = value;
    // compareTo breaks DATE group ties on nanos, so a stale fraction from an earlier TIMESTAMP
    // would change the order of a DATE or TIME.
    nanos = 0;
    objectValue = null;
  }

  public void setFloat(float value) {
    // A float widens to double exactly, so getFloat returns it unchanged.
    type = FLOAT;
    doubleValue = value;
    objectValue = null;
  }

  public void setDouble(double value) {
    type = DOUBLE;
    doubleValue = value;
    objectValue = null;
  }

  public void setBigDecimal(BigDecimal value) {
    setObjectValue(BIGDECIMAL, value);
  }

  public void setString(String value) {
    setObjectValue(STRING, value);
  }

  public void setObject(Object value) {
    setObjectValue(OBJECT, value);
  }

  public void setInputStream(InputStream value) {
    setObjectValue(INPUTSTREAM, value);
  }

  private void setObjectValue(int type, Object value) {
    // A null value ignores type and leaves an assigned null.
    if (value == null) {
      setAssignedNull();
    }
    else {
      this.type = type;
      objectValue = value;
    }
  }

  /**
   * Sets a BINARY value of the first length bytes of bytes.
   */
  public void setByteArray(byte[] bytes, int length) {
    setByteArray(BINARY, bytes, length);
  }

  /**
   * Sets the first length bytes of bytes as a value of type INPUTSTREAM or BINARY.
   */
  public void setByteArray(int type, byte[] bytes, int length) {
    setObjectValue(type, bytes);
    // length must stay within bytes.length; toString and compareTo read exactly that many bytes.
    arrayLength = length;
  }

  public void setDate(Date value) {
    if (value == null) {
      setAssignedNull();
    }
    else {
      // Keeps the instant as given, without moving it to midnight.
      setDate(value.getTime());
    }
  }

  public void setDate(long millis) {
    setLongValue(DATE, millis);
  }

  /**
   * Sets the local midnight of a local day number (see the top of this class).
   */
  public void setDate(int localDate) {
    LocalDateUtil.setAsLocalDate(this, localDate, null);
  }

  public void setTime(Time value) {
    if (value == null) {
      setAssignedNull();
    }
    else {
      setTime(value.getTime());
    }
  }

  public void setTime(long millis) {
    setLongValue(TIME, millis);
  }

  /**
   * Sets a time of day given as milliseconds since local midnight (see the top of this class).
   */
  public void setTime(int localTime) {
    LocalDateUtil.setAsLocalTime(this, localTime, null);
  }

  public void setTimestamp(Timestamp value) {
    if (value == null) {
      setAssignedNull();
    }
    else {
      setTimestamp(value.getTime(), value.getNanos());
    }
  }

  public void setTimestamp(long millis) {
    // floorMod keeps the fraction positive before 1970: millis -1 gives nanos 999000000, and
    // setTimestamp rebuilds -1000 + 999 = -1.
    setTimestamp(millis, (int) Math.floorMod(millis, 1000L) * 1000000);
  }

  /**
   * As a Timestamp of millis whose fraction of a second is then set to nanos.
   */
  public void setTimestamp(long millis, int nanos) {
    // The whole seconds of millis plus the milliseconds of nanos: millis 1500 with nanos 250000000
    // stores 1250.
    setLongValue(TIMESTAMP, Math.floorDiv(millis, 1000L) * 1000 + nanos / 1000000);
    this.nanos = nanos;
  }

  /**
   * Sets a value of the given type from its text: numbers as Java writes them, true or false,
   * dates, times and timestamps in the JDBC escape forms (yyyy-mm-dd, hh:mm:ss,
   * yyyy-mm-dd hh:mm:ss.f). Text that does not fit the type throws IllegalArgumentException.
   */
  public void setFromString(int type, String text) {
    if (text == null) {
      setAssignedNull();
      return;
    }
    switch (type) {
    case UNASSIGNED_NULL:
    case ASSIGNED_NULL:
      setNull(type);
      break;
    case BYTE:
      setByte(Byte.parseByte(text.trim()));
      break;
    case SHORT:
      setShort(Short.parseShort(text.trim()));
      break;
    case INT:
      setInt(Integer.parseInt(text.trim()));
      break;
    case LONG:
      setLong(Long.parseLong(text.trim()));
      break;
    case FLOAT:
      setFloat(Float.parseFloat(text.trim()));
      break;
    case DOUBLE:
      setDouble(Double.parseDouble(text.trim()));
      break;
    case BIGDECIMAL:
      setBigDecimal(new BigDecimal(text.trim()));
      break;
    case BOOLEAN:
      setBoolean(parseBoolean(text));
      break;
    case DATE:
      setDate(Date.valueOf(text.trim()));
      break;
    case TIME:
      setTime(Time.valueOf(text.trim()));
      break;
    case TIMESTAMP:
      setTimestamp(Timestamp.valueOf(text.trim()));
      break;
    case STRING:
      // Text keeps its blanks here; every other type trims before parsing.
      setString(text);
      break;
    case OBJECT:
      setObject(text);
      break;
    default:
      // INPUTSTREAM and BINARY end here: their hex text from toString is not read back.
      throw new IllegalArgumentException("A " + typeName(type) + " cannot be set from text");
    }
  }

  /**
   * Copies the type and value of value.
   */
  public void setVariant(Variant value) {
    type = value.type;
    longValue = value.longValue;
    nanos = value.nanos;
    doubleValue = value.doubleValue;
    // The object is shared, not copied: both Variants hold the same BigDecimal, array or stream.
    objectValue = value.objectValue;
    arrayLength = value.arrayLength;
  }

  /**
   * result = this + other, in the wider of the two numeric types; an integer sum that does not
   * fit that type takes the next wider type that holds it. A null operand gives an assigned null.
   */
  public void add(Variant other, Variant result) {
    if (isNull() || other.isNull()) {
      result.setAssignedNull();
      return;
    }
    // BOOLEAN, text and every other non-number type fall to default and throw. INT plus DOUBLE
    // adds as doubles; LONG plus FLOAT adds as floats.
    int sumType = Math.max(type, other.type);
    switch (sumType) {
    case BYTE:
    case SHORT:
    case INT:
    case LONG: {
      // A sum that leaves its type widens: BYTE 100 plus BYTE 100 gives SHORT 200.
      long a = getAsLong();
      long b = other.getAsLong();
      long sum = a + b;
      // Overflow flips the sign of the sum away from both operands; Long.MAX_VALUE + 1 gives
      // BigDecimal 9223372036854775808.
      if (((a ^ sum) & (b ^ sum)) < 0) {
        result.setBigDecimal(BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)));
      }
      else if (sumType == BYTE && sum == (byte) sum) {
        result.setByte((byte) sum);
      }
      else if (sumType <= SHORT && sum == (short) sum) {
        result.setShort((short) sum);
      }
      else if (sumType <= INT && sum == (int) sum) {
        result.setInt((int) sum);
      }
      else {
        result.setLong(sum);
      }
      break;
    }
    case FLOAT:
      result.setFloat(getAsFloat() + other.getAsFloat());
      break;
    case DOUBLE:
      result.setDouble(getAsDouble() + other.getAsDouble());
      break;
    case BIGDECIMAL:
      result.setBigDecimal(getAsBigDecimal().add(other.getAsBigDecimal()));
      break;
    default:
      throw wrongType(BIGDECIMAL);
    }
  }

  // comparable groups: numbers with booleans, dates with times, text, bytes, objects
  private static int group(int type) {
    if (type <= BIGDECIMAL || type == BOOLEAN) {
      return BIGDECIMAL;
    }
    if (type >= DATE && type <= TIMESTAMP) {
      return DATE;
    }
    return type == BINARY ? INPUTSTREAM : type;
  }

  private static boolean isIntegral(int type) {
    return type <= LONG || type == BOOLEAN;
  }

  /**
   * Orders nulls first, numbers by value across the numeric types, dates, times and timestamps
   * by instant, text by String.compareTo and bytes unsigned. Text is compared with another type
   * by reading it as that type. Values that cannot be compared throw IllegalArgumentException.
   */
  public int compareTo(Variant other) {
    if (isNull() || other.isNull()) {
      // The two null states are equal to each other and sort before every value; the result is
      // only -1, 0 or 1.
      return (isNull() ? 0 : 1) - (other.isNull() ? 0 : 1);
    }
    int otherType = other.type;
    if (type != otherType && (type == STRING || otherType == STRING)) {
      Variant converted = new Variant();
      if (type == STRING) {
        // A parse failure throws IllegalArgumentException (NumberFormatException is one), which
        // equals turns into false.
        converted.setFromString(otherType, (String) objectValue);
        return converted.compareTo(other);
      }
      converted.setFromString(type, (String) other.objectValue);
      return compareTo(converted);
    }
    int group = group(type);
    if (group != group(otherType)) {
      throw new IllegalArgumentException("Cannot compare " + typeName(type) + " with " + typeName(otherType));
    }
    switch (group) {
    case BIGDECIMAL:
      if (isIntegral(type) && isIntegral(otherType)) {
        // Booleans compare as 0 and 1 with integers, straight from longValue.
        return Long.compare(longValue, other.longValue);
      }
      if (type == FLOAT || type == DOUBLE || otherType == FLOAT || otherType == DOUBLE) {
        double a = getAsDouble();
        double b = other.getAsDouble();
        // NaN is neither less nor greater, so it compares as 0 with any number.
        return a < b ? -1 : (a > b ? 1 : 0);
      }
      // BigDecimal order ignores scale: 1.0 and 1.00 are equal.
      return getAsBigDecimal().compareTo(other.getAsBigDecimal());
    case DATE: {
      int result = Long.compare(longValue, other.longValue);
      // longValue already holds whole milliseconds, so only the sub-millisecond part of nanos
      // breaks a tie; DATE and TIME keep nanos 0.
      return result != 0 ? result : Integer.compare(nanos % 1000000, other.nanos % 1000000);
    }
    case STRING:
      return ((String) objectValue).compareTo((String) other.objectValue);
    case INPUTSTREAM:
      // Unsigned, so 0xFF sorts after 0x01. Streams are read in full first.
      return Arrays.compareUnsigned(getByteArray(), 0, getArrayLength(),
                                    other.getByteArray(), 0, other.getArrayLength());
    default:
      // Only same-class Comparables are ordered; anything else can only be found equal.
      if (objectValue.getClass() == other.objectValue.getClass() && objectValue instanceof Comparable) {
        Comparable comparable = (Comparable) objectValue;
        return comparable.compareTo(other.objectValue);
      }
      if (objectValue.equals(other.objectValue)) {
        return 0;
      }
      throw new IllegalArgumentException("Cannot compare " + objectValue.getClass().getName()
                                         + " with " + other.objectValue.getClass().getName());
    }
  }

  /**
   * Equal when both are null, or when compareTo finds the values the same.
   */
  public boolean equals(Object object) {
    if (!(object instanceof Variant)) {
      return false;
    }
    Variant other = (Variant) object;
    if (isNull() || other.isNull()) {
      return isNull() && other.isNull();
    }
    if (type == OBJECT && other.type == OBJECT) {
      // Two OBJECTs go straight to equals, so a class whose compareTo disagrees with equals
      // follows equals.
      return objectValue.equals(other.objectValue);
    }
    try {
      return compareTo(other) == 0;
    }
    catch (IllegalArgumentException ex) {
      // Incomparable values are unequal rather than an error.
      return false;
    }
  }

  public int hashCode() {
    if (isNull()) {
      return 0;
    }
    switch (group(type)) {
    case BIGDECIMAL:
      // Equal numbers of different types must hash alike: INT 1, DOUBLE 1.0 and BIGDECIMAL 1.00
      // all hash as 1.0f. BOOLEAN hashes as 0 or 1.
      return numberHash(getAsDouble());
    case DATE:
      return Long.hashCode(longValue);
    case INPUTSTREAM:
      // All bytes hash alike, so hashing never reads a stream.
      return INPUTSTREAM;
    default:
      return objectValue instanceof String ? textHash((String) objectValue) : objectValue.hashCode();
    }
  }

  // a FLOAT and a DOUBLE read from the same text compare equal to it, so numbers hash as floats
  private static int numberHash(double value) {
    float rounded = (float) value;
    // 0.0 and -0.0 compare equal but Float.hashCode tells them apart; both map to 0.
    return rounded == 0 ? 0 : Float.hashCode(rounded);
  }

  // compareTo reads text as the other type, so text holding a number hashes as that number
  private static int textHash(String text) {
    try {
      // Non-numeric text throws NumberFormatException, an IllegalArgumentException, and falls back
      // to the String hash.
      return numberHash(Double.parseDouble(text.trim()));
    }
    catch (IllegalArgumentException notNumber) {}
    return text.hashCode();
  }

  /**
   * The value as text, in the forms setFromString reads; bytes in hexadecimal, and "null" for
   * both null states.
   */
  public String toString() {
    switch (type) {
    case UNASSIGNED_NULL:
    case ASSIGNED_NULL:
      return "null";
    case FLOAT:
      // Printed as the float, so 0.1f shows as 0.1.
      return Float.toString((float) doubleValue);
    case INPUTSTREAM:
    case BINARY:
      if (objectValue instanceof byte[]) {
        // Only the first arrayLength bytes are shown.
        return HexFormat.of().formatHex((byte[]) objectValue, 0, arrayLength);
      }
      // A stream not yet read prints the stream object, not its bytes.
      return objectValue.toString();
    default:
      return String.valueOf(getObject());
    }
  }
}
