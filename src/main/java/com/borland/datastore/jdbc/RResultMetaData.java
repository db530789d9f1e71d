/*
 * Describes the columns of a remote cursor, fetched once in the constructor by a single request.
 * The reply lists each column's name, type code, precision, scale, flag bits and class name. Every
 * accessor converts a 1-based column number through toIndex and reads the parallel arrays, and the
 * flag-based answers each test one bit. For updatable results, the final entry is read into the
 * arrays but left out of columnCount.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RResultMetaData implements ResultSetMetaData {
  private String[] classNames;
  private String[] columnNames;
  private int[] flags, precisions, scales, types;
  private int columnCount;
  
  /**
   * Request and reply run under the stream lock. Each column's fields are read between beginRecord
   * and endRecord(mark).
   */
  private void fetchMetadata(Stream stream, StreamBuf requestBuf, int cursorId, boolean concurrencyUpdatable) throws SQLException {
    synchronized (stream) {
      stream.writeReq((byte) 12);
      stream.writeInt(cursorId);
      stream.send(requestBuf);
      stream.request(requestBuf);
    }

    columnCount = requestBuf.readInt();
    types = new int[columnCount];
    scales = new int[columnCount];
    flags = new int[columnCount];
    precisions = new int[columnCount];
    columnNames = new String[columnCount];
    classNames = new String[columnCount];
    for (int index = 0; index < columnCount; index++) {
      int mark = requestBuf.beginRecord();
      columnNames[index] = requestBuf.readString();
      types[index] = requestBuf.readInt();
      precisions[index] = requestBuf.readInt();
      scales[index] = requestBuf.readInt();
      flags[index] = requestBuf.readInt();
   		classNames[index] = requestBuf.readString();
      requestBuf.endRecord(mark);
    }
    // hide the bookmark column of updatable results
    if (concurrencyUpdatable) {
      columnCount--;
    }
  }
  
  /**
   * Bits tested by the callers: 1 read-only, 2 searchable, 4 currency, 8 nullable, 16 signed, 32
   * case-sensitive.
   */
  private boolean hasFlag(int columnIndex, int flag) throws SQLException {
    return (flags[toIndex(columnIndex)] & flag) != 0; 
  }

  /**
   * Accepts 1..columnCount and returns the 0-based index, so 3 becomes 2. Anything else goes to
   * throwBadColumnIndex, which also rejects the hidden bookmark column of an updatable result.
   */
  private int toIndex(int columnIndex) throws SQLException {
    if (columnIndex <= 0 || columnIndex > columnCount) {
      SqlState.throwBadColumnIndex();
    }
    return --columnIndex;
  }

	/**
	 * Combines the type code with the class name sent by the server through ConvertVariant.
	 */
	public String getColumnClassName(int columnIndex) throws SQLException {
		columnIndex = toIndex(columnIndex);
		return ConvertVariant.getColumnClassName(types[columnIndex], classNames[columnIndex]);
	}

	/**
	 * Both writability checks return the inverse of the read-only bit.
	 */
	public boolean isDefinitelyWritable(int columnIndex) throws SQLException {
    return !hasFlag(columnIndex, 1);
  }

  public boolean isWritable(int columnIndex) throws SQLException {
    return !hasFlag(columnIndex, 1);
  }

  public boolean isReadOnly(int columnIndex) throws SQLException {
    return hasFlag(columnIndex, 1);
  }

  public String getColumnTypeName(int columnIndex) throws SQLException {
    return Variant.typeName(types[toIndex(columnIndex)]);
  }
  public int getColumnType(int columnIndex) throws SQLException {
    // Maps the internal type code to a JDBC type code through BConnection.sqlTypeCodes.
    return BConnection.sqlTypeCodes[types[toIndex(columnIndex)]];
  }

  public String getCatalogName(int columnIndex) throws SQLException {
    return "";
  }

  public String getTableName(int columnIndex) throws SQLException {
    return "";
  }

  public int getScale(int columnIndex) throws SQLException {
    return scales[toIndex(columnIndex)];
  }

  public int getPrecision(int columnIndex) throws SQLException {
    return precisions[toIndex(columnIndex)];
  }

  public String getSchemaName(int columnIndex) throws SQLException {
    return "";
  }

  public String getColumnName(int columnIndex) throws SQLException {
    return columnNames[toIndex(columnIndex)];
  }
  
  /**
   * Labels and names come from the same array.
   */
  public String getColumnLabel(int columnIndex) throws SQLException {
    return columnNames[toIndex(columnIndex)];
  }

  /**
   * Type code 10 adds 2 to the precision (precision 8 gives 10), and code 12 doubles it. Codes 16
   * to 18 use the precision as is, and all others take a fixed width from
   * BConnection.typeCodeTable.
   */
  public int getColumnDisplaySize(int columnIndex) throws SQLException {
    columnIndex = toIndex(columnIndex);
    switch (types[columnIndex]) {
      case 10:
        return precisions[columnIndex] + 2;
      case 12:
        return precisions[columnIndex] * 2;
      case 16:
      case 17:
      case 18:
        return precisions[columnIndex];
      default:
        return BConnection.typeCodeTable[types[columnIndex]];
    }
  }

  public boolean isSigned(int columnIndex) throws SQLException {
    return hasFlag(columnIndex, 16);
  }

  public int isNullable(int columnIndex) throws SQLException {
    // Only two answers are possible; columnNullableUnknown is never returned.
    return hasFlag(columnIndex, 8) ? columnNullable : columnNoNulls;
  }

  public boolean isCurrency(int columnIndex) throws SQLException {
    return hasFlag(columnIndex, 4);
  }

  public boolean isSearchable(int columnIndex) throws SQLException {
    return hasFlag(columnIndex, 2);
  }

  public boolean isCaseSensitive(int columnIndex) throws SQLException {
    return hasFlag(columnIndex, 32);
  }

  public boolean isAutoIncrement(int columnIndex) throws SQLException {
    return false;
  }

  public int getColumnCount() throws SQLException {
    return columnCount;
  }
  
  /**
   * Uses its own new StreamBuf for the exchange rather than a shared request buffer.
   */
  public RResultMetaData(Stream stream, int cursorId, boolean concurrencyUpdatable) throws SQLException {
    fetchMetadata(stream, new StreamBuf(stream), cursorId, concurrencyUpdatable);
  }

  public Object unwrap(Class type) throws SQLException {
    return SqlState.unwrap(this, type);
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }
}
