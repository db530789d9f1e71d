/*
 * Database metadata for the remote connection, answered by the server rather than computed
 * locally. Each request goes out as request code 13 followed by a one-byte sub-code, sent under a
 * lock on the shared stream, and the reply lands in this object's own buffer. Scalar getters read
 * a string, boolean or int from that buffer. Result-set getters go through fetchMetaData, which
 * writes zero to two criteria strings, reads a handle from the reply and wraps it in an RResult
 * over the same stream and buffer. Catalog and schema arguments are never sent.
 */
package com.borland.datastore.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RDatabaseMetaData extends BDatabaseMetaData
{
  private RConnection connection;
  private Stream stream;
  /**
   * Separate from the connection's buffer but built on the same stream; locking on stream keeps
   * these requests from interleaving with the connection's.
   */
  private StreamBuf buffer;

  BConnection getInternalConnection()
  {
    return connection;
  }

  RDatabaseMetaData(RConnection connection, Stream stream)
  {
    this.connection = connection;
    this.stream = stream;
    this.buffer = new StreamBuf(stream);
  }

  public String getURL() throws SQLException
  {
    synchronized (stream) {
      // Checked under the same lock that closeConnection takes, so that path cannot close the
      // stream between this check and the write.
      if (stream.isClosed())
        SqlState.connectionHasBeenClosed();

      stream.writeReq((byte) 13);
      stream.write(1);
      sendRequest();
      awaitResponse();
    }
    // The URL is rebuilt from the socket's remote host and the database name the server returns
    // for sub-code 1.
    return "jdbc:borland:dsremote://" + stream.remoteHost() + "/" + buffer.readString();
  }

  public String getUserName() throws SQLException
  {
    final byte infoNo = 2;
    return getStringInfo(infoNo);
  }

  public boolean isReadOnly() throws SQLException
  {
    final byte infoNo = 3;
    sendInfoRequest(infoNo);
    return buffer.readBoolean();
  }

  public String getDatabaseProductVersion() throws SQLException
  {
    final byte infoNo = 4;
    return getStringInfo(infoNo);
  }

  public String getSQLKeywords() throws SQLException
  {
    final byte infoNo = 5;
    return getStringInfo(infoNo);
  }

  public String getNumericFunctions() throws SQLException
  {
    final byte infoNo = 6;
    return getStringInfo(infoNo);
  }

  public String getStringFunctions() throws SQLException
  {
    final byte infoNo = 7;
    return getStringInfo(infoNo);
  }

  public String getSystemFunctions() throws SQLException
  {
    final byte infoNo = 8;
    return getStringInfo(infoNo);
  }

  public String getTimeDateFunctions() throws SQLException
  {
    final byte infoNo = 9;
    return getStringInfo(infoNo);
  }

  public String getSearchStringEscape() throws SQLException
  {
    final byte infoNo = 10;
    return getStringInfo(infoNo);
  }

  public String getExtraNameCharacters() throws SQLException
  {
    final byte infoNo = 11;
    return getStringInfo(infoNo);
  }

  public int getMaxRowSize() throws SQLException
  {
    final byte infoNo = 12;
    sendInfoRequest(infoNo);
    return buffer.readInt();
  }

  public ResultSet getTableTypes() throws SQLException
  {
    final byte primaryKeysRequest = 14;
    return fetchMetaData(primaryKeysRequest);
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
  {
    final byte primaryKeysRequest = 15;
    return fetchMetaData(primaryKeysRequest, tableNamePattern, columnNamePattern);
  }

  /**
   * Neither the table nor the column pattern is sent; the server gets only the sub-code.
   */
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
  {
    final byte primaryKeysRequest = 25;
    return fetchMetaData(primaryKeysRequest);
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
  {
    final byte primaryKeysRequest = 26;
    return fetchMetaData(primaryKeysRequest);
  }

  /**
   * scope and nullable are not sent; only the table name goes to the server.
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
  {
    final byte primaryKeysRequest = 16;
    return fetchMetaData(primaryKeysRequest, table);
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
  {
    final byte primaryKeysRequest = 27;
    return fetchMetaData(primaryKeysRequest);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
  {
    final byte primaryKeysRequest = 17;
    return fetchMetaData(primaryKeysRequest, table);
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
  {
    final byte value = 28;
    // Passes an explicit null second criterion, so three arguments are written, unlike
    // single-criterion calls such as getPrimaryKeys.
    return fetchMetaData(value, table, null);
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
  {
    final byte value = 29;
    return fetchMetaData(value, table, null);
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
      throws SQLException
  {
    final byte primaryKeysRequest = 30;
    // The foreign table is written first and the parent table second.
    return fetchMetaData(primaryKeysRequest, foreignTable, parentTable);
  }

  public ResultSet getTypeInfo() throws SQLException
  {
    final byte primaryKeysRequest = 18;
    return fetchMetaData(primaryKeysRequest);
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
  {
    final byte primaryKeysRequest = 19;
    // unique is sent as the string true or false; approximate is not sent.
    return fetchMetaData(primaryKeysRequest, table, String.valueOf(unique));
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
  {
    final byte primaryKeysRequest = 20;
    return fetchMetaData(primaryKeysRequest, typeNamePattern);
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
  {
    final byte primaryKeysRequest = 21;
    return fetchMetaData(primaryKeysRequest, procedureNamePattern);
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
  {
    final byte primaryKeysRequest = 22;
    return fetchMetaData(primaryKeysRequest, procedureNamePattern, columnNamePattern);
  }

  /**
   * types is not sent; only the table name pattern goes to the server.
   */
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
  {
    final byte primaryKeysRequest = 13;
    return fetchMetaData(primaryKeysRequest, tableNamePattern);
  }

  public ResultSet getSchemas() throws SQLException
  {
    final byte primaryKeysRequest = 23;
    return fetchMetaData(primaryKeysRequest);
  }

  public ResultSet getCatalogs() throws SQLException
  {
    final byte primaryKeysRequest = 24;
    return fetchMetaData(primaryKeysRequest);
  }

  /**
   * argumentCount counts the sub-code plus the criteria: 1 writes only the sub-code, 2 adds
   * primaryCriteria, and 3 adds both.
   */
  private ResultSet fetchMetaData(int secondaryType) throws SQLException
  {
    return fetchMetaData(secondaryType, null, null, 1);
  }

  private ResultSet fetchMetaData(int secondaryType, String primaryCriteria) throws SQLException
  {
    return fetchMetaData(secondaryType, primaryCriteria, null, 2);
  }

  private ResultSet fetchMetaData(int secondaryType, String primaryCriteria, String secondaryCriteria) throws SQLException
  {
    return fetchMetaData(secondaryType, primaryCriteria, secondaryCriteria, 3);
  }

  private ResultSet fetchMetaData(int secondaryType, String primaryCriteria, String secondaryCriteria, int argumentCount) throws SQLException
  {
    synchronized (stream) {
      if (stream.isClosed())
        SqlState.connectionHasBeenClosed();
      stream.writeReq((byte) 13);
      stream.write(secondaryType);
      // For getColumns(null, null, "T%", null), the count is 3, so sub-code 15 is written, then
      // "T%", then the null column pattern is passed to writeString.
      if (argumentCount > 1)
        stream.writeString(buffer, primaryCriteria);
      if (argumentCount > 2)
        stream.writeString(buffer, secondaryCriteria);
      sendRequest();
      awaitResponse();
    }

    // The reply's first int is passed to RResult as con; 1003, 1007 and 1000 equal the JDBC values
    // TYPE_FORWARD_ONLY, CONCUR_READ_ONLY and FETCH_FORWARD.
    final int con = buffer.readInt();
    return new RResult(null, stream, buffer, con, 1003, 1007, 1000, 0, true);
  }

  private String getStringInfo(byte infoNo) throws SQLException
  {
    sendInfoRequest(infoNo);
    return buffer.readString();
  }

  /**
   * Shared by the scalar getters; each caller reads its value from buffer after this returns.
   */
  private void sendInfoRequest(int infoNo) throws SQLException
  {
    synchronized (stream) {
      if (stream.isClosed())
        SqlState.connectionHasBeenClosed();
      stream.writeReq((byte) 13);
      stream.write(infoNo);
      sendRequest();
      awaitResponse();
    }
  }

  private void sendRequest()
  {
    stream.send(buffer);
  }

  /**
   * Fills buffer with the server's reply, which the caller then reads.
   */
  private void awaitResponse() throws SQLException
  {
    stream.request(buffer);
  }

  /**
   * Answered locally with a fixed 25; no request is sent.
   */
  public int getMaxConnections()
  {
    return 25;
  }

  /**
   * The type and attribute patterns are not sent; the server receives only sub-code 33.
   */
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException
  {
    final byte primaryKeysRequest = 33;
    return fetchMetaData(primaryKeysRequest);
  }

  /**
   * As with getAttributes and getSuperTypes, no pattern is sent, only the sub-code.
   */
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
  {
    final byte primaryKeysRequest = 32;
    return fetchMetaData(primaryKeysRequest);
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
  {
    final byte primaryKeysRequest = 31;
    return fetchMetaData(primaryKeysRequest);
  }
}
