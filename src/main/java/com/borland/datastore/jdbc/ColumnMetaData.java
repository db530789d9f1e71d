package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.query.ConvertVariant;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class ColumnMetaData implements ResultSetMetaData
{
// ---------------------------------------------------------------------------
//
// PRIVATE DATA MEMBERS
//
// ---------------------------------------------------------------------------

  private Column[] columns;
  private int[] columnFlags;
  /**
   * Can be one less than columns.length when an extra column was appended. checkIndex hides that
   * column while the arrays still hold it.
   */
  private int columnCount;

// ---------------------------------------------------------------------------
//
// METHODS DECLARED by ResultSetMetaData
//
// ---------------------------------------------------------------------------

  private boolean hasColumnFlag(int columnIndex, int flagMask) throws SQLException
  {
    columnIndex = checkIndex(columnIndex);
    return (columnFlags[columnIndex] & flagMask) != 0;
  }

  private int checkIndex(int columnIndex) throws SQLException
  {
    // Rejects 0, negatives and anything past columnCount, then converts the 1-based index to
    // 0-based.
    if (columnIndex <= 0 || columnIndex > columnCount)
      SqlState.throwBadColumnIndex();
    return columnIndex - 1;
  }

  /**
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return the fully-qualified name of the Java class for the column's values
   */
  public String getColumnClassName(int columnIndex)
    throws SQLException
  {
    columnIndex = checkIndex(columnIndex);
    return ConvertVariant.
      getColumnClassName(columns[columnIndex].getDataType(),
                         columns[columnIndex].getJavaClass());
  }

  /**
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return true if the column is not read-only
   */
  public boolean isDefinitelyWritable(int columnIndex) throws SQLException
  {
    // Same answer as isWritable. Any column not flagged read-only counts as definitely writable.
    return !hasColumnFlag(columnIndex, 1);
  }

  /**
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return true if the column is not read-only
   */
  public boolean isWritable(int columnIndex) throws SQLException
  {
    return !hasColumnFlag(columnIndex, 1);
  }

  /**
   * @param columnIndex the first column is 1, the second is 2, ...
   * @return true if the column is in read-only mode, false if it is not read-only
   * @throws SQLException if the column index is invalid
   */
  public boolean isReadOnly(int columnIndex) throws SQLException
  {
    return hasColumnFlag(columnIndex, 1);
  }

  /**
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return the type name of the column's data type
   */
  public String getColumnTypeName(int columnIndex) throws SQLException
  {
    columnIndex = checkIndex(columnIndex);
    int dataType = columns[columnIndex].getDataType();
    // Returns the internal Variant type name, not a database type name.
    return Variant.typeName(dataType);
  }

  /**
   * Get the designated column's SQL type.
   *
   * @return the SQL type code for the column's data type
   * @throws SQLException if the column index is invalid
   * @param columnIndex the first column is 1, the second is 2, ... */
  public int getColumnType(int columnIndex) throws SQLException
  {
    columnIndex = checkIndex(columnIndex);
    // The internal data type is used as an index into the SQL type code table.
    return BConnection.sqlTypeCodes[columns[columnIndex].getDataType()];
  }

  /**
   * @return "" (empty string) as catalog not supported.
   * @param columnIndex the first column is 1, the second is 2, ...
   */
  public String getCatalogName(int columnIndex)
  {
    return "";
  }

  /**
   * Returns the name of the SQL table to which this column belongs.
   *
   * @return "" (empty string) as table is not supported.
   * @param columnIndex the first column is 1, the second is 2, ...
   */
  public String getTableName(int columnIndex)
  {
    return "";
  }

  /**
   * Get the designated column's number of digits to right of decimal point.
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return scale */
  public int getScale(int columnIndex) throws SQLException
  {
    columnIndex = checkIndex(columnIndex);
    return columns[columnIndex].getScale();
  }

  /**
   * Get the designated column's precision.
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return precision
   */
  public int getPrecision(int columnIndex) throws SQLException
  {
    columnIndex = checkIndex(columnIndex);
    return columns[columnIndex].getPrecision();
  }

  /**
   * @return "" (empty string) as schema not supported.
   * @param columnIndex the first column is 1, the second is 2, ...
   */
  public String getSchemaName(int columnIndex)
  {
    return "";
  }

  /**
   * Get the designated column's name.
   *
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return the column name
   */
  public String getColumnName(int columnIndex) throws SQLException
  {
    columnIndex = checkIndex(columnIndex);
    return columns[columnIndex].getColumnName();
  }

  /**
   * Get the designated column's title for use in printouts and displays.
   *
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return The caption of the column.
   */
  public String getColumnLabel(int columnIndex) throws SQLException
  {
    columnIndex = checkIndex(columnIndex);
    return columns[columnIndex].getCaption();
  }

  /**
   * Get the designated column's number of characters for display.
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return column display size
   */
  public int getColumnDisplaySize(int columnIndex) throws SQLException
  {
    columnIndex = checkIndex(columnIndex);

    Column column = columns[columnIndex];
    int ct = column.getDataType();
    switch (ct)
    {
    case 18:
      return column.getPrecision();
    case 17:
      return column.getPrecision();
    case 16:
      return column.getPrecision();
    case 12:
      // Type 12 reports twice its precision. Example: precision 10 gives 20.
      return column.getPrecision() * 2;
    case 10:    // room for sign, '.', precision digits
      // Example: precision 5 gives 7.
      return column.getPrecision() + 2;
    default:
      // Fixed-width types take their display size from a table indexed by data type.
      return BConnection.typeCodeTable[ct];
    }
  }

  /**
   * Can you put a NULL in this column?
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return nullable values
   */
  public int isNullable(int columnIndex) throws SQLException
  {
    // Only columnNullable or columnNoNulls is ever returned, never columnNullableUnknown.
    return hasColumnFlag(columnIndex, 8) ? columnNullable : columnNoNulls;
  }

  /**
   * Is the column a cash value?
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return true if so
   */
  public boolean isCurrency(int columnIndex) throws SQLException
  {
    return hasColumnFlag(columnIndex, 4);
  }

  /**
   * Can you use a column in a where clause?
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return true if you can
   */
  public boolean isSearchable(int columnIndex) throws SQLException
  {
    return hasColumnFlag(columnIndex, 2);
  }

  /**
   * Is the column case sensitive?
   * @param columnIndex the first column is 1, the second is 2, ...
   * @throws SQLException if the column index is invalid
   * @return true if so
   */
  public boolean isCaseSensitive(int columnIndex) throws SQLException
  {
    return hasColumnFlag(columnIndex, 32);
  }

  /**
   * Is the column signed?
   * @return true if yes
   * @throws SQLException if the column index is invalid
   * @param columnIndex the first column is 1, the second is 2, ...
   */
  public boolean isSigned(int columnIndex) throws SQLException
  {
    return hasColumnFlag(columnIndex, 16);
  }

  /**
   * Is the column a generated sequence number?
   * @param columnIndex the first column is 1, the second is 2, ...
   * @return always false
   */
  public boolean isAutoIncrement(int columnIndex)
  {
    return false;
  }

  /**
   * What's the number of columns in the ResultSet?
   * @return the number
   */
  public int getColumnCount()
  {
    return columnCount;
  }

// ---------------------------------------------------------------------------
//
// CONSTRUCTOR
//
// ---------------------------------------------------------------------------

  public ColumnMetaData(CursorResultSet cursorResultSet, Cursor cursor, boolean appendedExtraColumn)
    throws SQLException
  {
    try
    {
      columns = cursor.getColumns();
      columnFlags = new int[columns.length];
      // The appended extra column is left out of the count but still gets flags below.
      columnCount = columns.length - ((appendedExtraColumn)? 1 : 0);
      for (int colIndex = 0; colIndex < columns.length; colIndex++)
      {
        columnFlags[colIndex] = QueryEngine.getColumnFlags(cursorResultSet.getLStatement(), colIndex, columns[colIndex].getDataType());
      }
    }
    catch (DataSetException ex)
    {
      // DataSetException is reported as a general SQL error.
      SqlState.throwGeneralError(ex);
    }
  }

  public Object unwrap(Class type) throws SQLException {
    return SqlState.unwrap(this, type);
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }
};
