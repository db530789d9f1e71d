package com.borland.datastore.jdbc;

import com.borland.datastore.query.ConvertVariant;
import com.borland.datastore.query.PData;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * An object that can be used to get information about the types and properties for
 * the parameters in a <code>PreparedStatement</code> object. For some queries and
 * driver implementations, the data that would be returned by a BParameterMetaData
 * object may not be available until the PreparedStatement has been compiled.
 */
public final class BParameterMetaData implements ParameterMetaData
{
  private PData paramData;

  /**
   * The valid range is 1 to types.length, so 1 maps to 0. Zero, negative values, values past the
   * end, and any index when paramData is null go to SqlState.throwNoSuchParameter. Only
   * types.length is checked, so modes, scales, precision and objectTypenames must be at least as
   * long.
   */
  private final int toZeroBasedIndex(int parameterIndex) throws SQLException
  {
    if(paramData == null || parameterIndex <= 0 || parameterIndex > paramData.types.length)
      SqlState.throwNoSuchParameter(parameterIndex);
    return parameterIndex - 1;
  }

  /**
   * Retrieves the designated parameter's mode.
   */
  public int getParameterMode(int param) throws SQLException
  {
    // The mask keeps only the In (1), InOut (2) and Out (4) bits, dropping flags such as the
    // not-null bit 8. For example, a mode of 9 yields 1. A mode with none of these bits yields 0,
    // which is parameterModeUnknown.
    return paramData.modes[toZeroBasedIndex(param)] &
        (ParameterMetaData.parameterModeIn | ParameterMetaData.parameterModeInOut | ParameterMetaData.parameterModeOut);
  }

  /**
   * Gets the fully-qualified name of the Java class whose instances should be
   * passed to the method <code>getObject</code>.
   */
  public String getParameterClassName(int param) throws SQLException
  {
    int index = toZeroBasedIndex(param);
    return ConvertVariant.getColumnClassName(paramData.types[index], paramData.objectTypenames[index]);
  }

  /**
   * Retrieves the designated parameter's database-specific type name.
   *
   * @param param the first parameter is 1, the second is 2, ...
   */
  public String getParameterTypeName(int param) throws SQLException
  {
    return BConnection.sqlTypeName(paramData.types[toZeroBasedIndex(param)]);
  }

  /**
   * Retrieves the designated parameter's SQL type.
   *
   * @param param the first parameter is 1, the second is 2, ...
   */
  public int getParameterType(int param) throws SQLException
  {
    // The internal type code is used as an index into the sqlTypeCodes table to get the
    // java.sql.Types value.
    return BConnection.sqlTypeCodes[paramData.types[toZeroBasedIndex(param)]];
  }

  /**
   * Retrieves the designated parameter's number of digits to the right of the decimal point.
   *
   * @param param the first parameter is 1, the second is 2, ...
   */
  public int getScale(int param) throws SQLException
  {
    return paramData.scales[toZeroBasedIndex(param)];
  }

  /**
   * Retrieves the designated parameter's specified column size.
   *
   * @param param the first parameter is 1, the second is 2, ...
   */
  public int getPrecision(int param) throws SQLException
  {
    return paramData.precision[toZeroBasedIndex(param)];
  }

  /**
   * Retrieves whether values for the designated parameter can be signed numbers.
   *
   * @param param the first parameter is 1, the second is 2, ...
   */
  public boolean isSigned(int param) throws SQLException
  {
    // Every internal type code of 10 or below is treated as signed, so adding a code in that range
    // changes this answer.
    return paramData.types[toZeroBasedIndex(param)] <= 10;
  }

  /**
   * Retrieves the designated parameter's nullability.
   *
   * @param param the first parameter is 1, the second is 2, ...
   */
  public int isNullable(int param) throws SQLException
  {
    // mode bit 8 marks a parameter that does not accept nulls
    return (paramData.modes[toZeroBasedIndex(param)] & 8) == 0 ?
            ParameterMetaData.parameterNullable : ParameterMetaData.parameterNoNulls;
  }

  /**
   * Retrieves the number of parameters in the <code>BPreparedStatement</code> object
   * for which this <code>ParameterMetaData</code> object contains information.
   */
  public int getParameterCount()
  {
    // Unlike the per-parameter getters, a null paramData gives 0 here rather than an exception.
    return (paramData == null ? 0 : paramData.types.length);
  }

  /* package */
  static ParameterMetaData create(PData data)
  {
    // Null data is accepted and produces metadata that reports zero parameters.
    return new BParameterMetaData(data);
  }

  private BParameterMetaData(PData data)
  {
    this.paramData = data;
  }

  public Object unwrap(Class type) throws SQLException {
    return SqlState.unwrap(this, type);
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }
}
