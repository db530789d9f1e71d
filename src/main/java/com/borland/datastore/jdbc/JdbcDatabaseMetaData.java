/*
 * Answers JDBC database metadata calls for a local datastore. Key queries, types 15, 16 and 17,
 * build a ForeignKeyMetaCursor, and the other metadata queries build a MetaDataCursor; in both
 * cases the LConnection wraps the cursor in a result set. The remaining methods return fixed
 * strings or read values from the DataStoreConnection or DataStore. Catalog and schema arguments
 * are never forwarded, and most calls pass only a table or name pattern.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

class JdbcDatabaseMetaData extends BDatabaseMetaData {

  /**
   * Used to wrap metadata cursors in result sets and to supply the dataStoreModel that the cursors
   * read.
   */
  private LConnection connection;
  /**
   * Supplies block size, read-only state, user name and file name.
   */
  private DataStoreConnection storeConnection;

    /**
     * None of the arguments are passed on in these three methods; each one sends only its type
     * code with null patterns.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
                                   String attributeNamePattern) throws SQLException {
        return openMetaCursorOpt(20, null, null, false);
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return openMetaCursorOpt(19, null, null, false);
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return openMetaCursorOpt(18, null, null, false);
    }

  BConnection getInternalConnection() {
    return connection;
  }

  public int getMaxConnections() {
    return DataStore.getMaxConnections();
  }

  private final ResultSet openMetaCursor(int metaType, String pattern, String detailPattern) throws SQLException {
    // Used only for the foreign-key types 15, 16 and 17.
    return connection.openResultSet(new ForeignKeyMetaCursor(connection.dataStoreModel, metaType, pattern, detailPattern));
  }

  private final ResultSet openMetaCursorOpt(int metaType, String pattern, String detailPattern, boolean bestRowsScope) throws SQLException {
    return connection.openResultSet(new MetaDataCursor(connection.dataStoreModel, metaType, pattern, detailPattern, bestRowsScope));
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
      throws SQLException {
    // schemaPattern is passed as the pattern, and the types array is not used.
    return openMetaCursorOpt(9, schemaPattern, typeNamePattern, false);
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
      throws SQLException {
    // unique is passed into the bestRowsScope slot, and approximate is not used.
    return openMetaCursorOpt(4, table, null, unique);
  }

  public ResultSet getTypeInfo() throws SQLException {
    return openMetaCursorOpt(6, null, null, false);
  }

  public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable,
                                     String foreignCatalog, String foreignSchema, String foreignTable)
      throws SQLException {
    // The foreign table becomes the pattern and the primary table the detail pattern.
    // ForeignKeyMetaCursor then keeps only keys whose referencedTable equals the primaryTable
    // argument.
    return openMetaCursor(17, foreignTable, primaryTable);
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    // With a null detail pattern, the table filter that type 17 applies does not happen here.
    return openMetaCursor(16, table, null);
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    return openMetaCursor(15, table, null);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return openMetaCursorOpt(3, table, null, false);
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return openMetaCursorOpt(14, null, null, false);
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
      throws SQLException {
    // Only the table is passed on; scope and nullable do not change the cursor.
    return openMetaCursorOpt(7, table, null, false);
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
      throws SQLException {
    return openMetaCursorOpt(13, null, null, false);
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
      throws SQLException {
    return openMetaCursorOpt(12, null, null, false);
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
                              String columnNamePattern) throws SQLException {
    // The table pattern selects tables and the column pattern is passed as the detail pattern.
    return openMetaCursorOpt(2, tableNamePattern, columnNamePattern, false);
  }

  public ResultSet getTableTypes() throws SQLException {
    return openMetaCursorOpt(8, null, null, false);
  }

  public ResultSet getCatalogs() throws SQLException {
    return openMetaCursorOpt(11, null, null, false);
  }

  public ResultSet getSchemas() throws SQLException {
    return openMetaCursorOpt(10, null, null, false);
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
      throws SQLException {
    // The types filter is not passed on, so tables are selected by name pattern only.
    return openMetaCursorOpt(0, tableNamePattern, null, false);
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
                                       String columnNamePattern) throws SQLException {
    return openMetaCursorOpt(5, procedureNamePattern, columnNamePattern, false);
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
      throws SQLException {
    return openMetaCursorOpt(1, procedureNamePattern, null, false);
  }

  public int getMaxRowSize() throws SQLException {
    // The reported maximum row size is the store's block size.
    return storeConnection.getBlockSize();
  }

  public String getExtraNameCharacters() throws SQLException {
    return "";
  }

  public String getSearchStringEscape() throws SQLException {
    return "";
  }

  public String getTimeDateFunctions() throws SQLException {
    return "CURDATE,CURTIME,DAYOFMONTH,HOUR,MINUTE,MONTH,NOW,SECOND,YEAR";
  }

  public String getSystemFunctions() throws SQLException {
    return "";
  }

  public String getStringFunctions() throws SQLException {
    return "CONCAT,LENGTH,LCASE,LOCATE,LTRIM,RTRIM,SUBSTRING,UCASE";
  }

  public String getNumericFunctions() throws SQLException {
    return "ABS,SQRT";
  }

  public String getSQLKeywords() throws SQLException {
    return "BOOLEAN";
  }

  public String getDatabaseProductVersion() throws SQLException {
    return DataStoreConnection.getProductVersion();
  }

  public boolean isReadOnly() throws SQLException {
    return storeConnection.isReadOnly();
  }

  public String getUserName() throws SQLException {
    return storeConnection.getUserName();
  }

  public String getURL() throws SQLException {
    // The URL is the local-driver prefix followed by the store's file name.
    return "jdbc:borland:dslocal:" + storeConnection.getFileName();
  }

  JdbcDatabaseMetaData(LConnection connection, DataStoreConnection store) {
    storeConnection = store;
    this.connection = connection;
  }

}
