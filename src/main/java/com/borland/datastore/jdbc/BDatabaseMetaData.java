package com.borland.datastore.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Intermediate class in data store metadata hierarchy, containing the
 * metadata queries that are not dependent on a server connection.
 * Descendant classes implement queries dependent on opening a server connection.
 */
public abstract class BDatabaseMetaData implements DatabaseMetaData
{
  // metadata queries implemented by descendant classes

  public abstract int getMaxConnections() throws SQLException;

  public abstract ResultSet getAttributes(String catalog, String schema, String typeNamePattern, String attributeNamePattern) throws SQLException;

  public abstract ResultSet getSuperTables(String catalog, String schema, String tableNamePattern) throws SQLException;

  public abstract ResultSet getSuperTypes(String catalog, String schema, String typeNamePattern) throws SQLException;

  public abstract ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException;

  public abstract ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException;

  public abstract ResultSet getTypeInfo() throws SQLException;

  public abstract ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException;

  public abstract ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException;

  public abstract ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException;

  public abstract ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException;

  public abstract ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException;

  public abstract ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException;

  public abstract ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException;

  public abstract ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException;

  public abstract ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException;

  public abstract ResultSet getTableTypes() throws SQLException;

  public abstract ResultSet getCatalogs() throws SQLException;

  public abstract ResultSet getSchemas() throws SQLException;

  public abstract ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String types[]) throws SQLException;

  public abstract ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException;

  public abstract ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException;

  public abstract int getMaxRowSize() throws SQLException;

  public abstract String getExtraNameCharacters() throws SQLException;

  public abstract String getSearchStringEscape() throws SQLException;

  public abstract String getTimeDateFunctions() throws SQLException;

  public abstract String getSystemFunctions() throws SQLException;

  public abstract String getStringFunctions() throws SQLException;

  public abstract String getNumericFunctions() throws SQLException;

  public abstract String getSQLKeywords() throws SQLException;

  /**
   * getDatabaseMajorVersion and getDatabaseMinorVersion parse fixed character positions of this
   * string, so implementations must keep that layout.
   */
  public abstract String getDatabaseProductVersion() throws SQLException;

  public abstract boolean isReadOnly() throws SQLException;

  public abstract String getUserName() throws SQLException;

  public abstract String getURL() throws SQLException;

  public boolean supportsStatementPooling()
  {
    return false;
  }

  /**
   * Indicates whether updates made to a LOB are made on a copy or directly to the
   * LOB.
   */
  public boolean locatorsUpdateCopy()
  {
    return false;
  }

  /**
   * Indicates the type of SQLSTATE returned by <code>SQLException.getSQLState</code>.
   */
  public int getSQLStateType()throws SQLException
  {
    return 0;
  }

  /**
   * Retrieves the minor version number of the JDBC specification conformed to by
   * this driver.
   */
  public int getJDBCMinorVersion()
  {
    return 0;
  }

  /**
   * Retrieves the major version number of the JDBC specification conformed to by
   * this driver.
   */
  public int getJDBCMajorVersion()
  {
    // Together with getJDBCMinorVersion, this reports JDBC 3.0, the level that introduced the
    // holdability, savepoint and generated-key queries in this class.
    return 3;
  }

  /**
   * Retrieves the minor version number of this database.
   */
  public int getDatabaseMinorVersion()throws SQLException
  {
    // Reads the single character at index 4 of the product version, so "123.4" gives 4. A string
    // shorter than 5 characters throws StringIndexOutOfBoundsException, and a non-digit there
    // throws NumberFormatException. Neither is wrapped in SQLException.
    return Integer.parseInt(getDatabaseProductVersion().substring(4,5));
  }

  /**
   * Retrieves the major version number of this database.
   */
  public int getDatabaseMajorVersion()throws SQLException
  {
    // Parses the first three characters, so "123.4" gives 123. It has the same unwrapped
    // exceptions as the minor version when the string is short or not numeric.
    return Integer.parseInt(getDatabaseProductVersion().substring(0,3));
  }

  /**
   * Retrieves the default holdability of this ResultSet object.
   */
  public int getResultSetHoldability() throws SQLException
  {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  /**
   * Retrieves whether the given holdability is supported by this driver.
   */
  public boolean supportsResultSetHoldability(int holdability) throws SQLException
  {
    return false;
  }

  public boolean supportsGetGeneratedKeys() throws SQLException
  {
    return true;
  }

  public boolean supportsMultipleOpenResults() throws SQLException
  {
    return false;
  }

  public boolean supportsNamedParameters() throws SQLException
  {
    return false;
  }

  public boolean supportsSavepoints()
  {
    return true;
  }

  /**
   * Package-private hook that every subclass must supply. getConnection and the transaction
   * queries below read its closed field directly, so it must never return null.
   */
  abstract BConnection getInternalConnection();

  public Connection getConnection()
  {
    return getInternalConnection();
  }

  /**
   * Retrieves whether this database supports batch updates.
   */
  public boolean supportsBatchUpdates()
  {
    return true;
  }

  /**
   * Every detection and visibility answer is false for all result set types. This is consistent
   * with only forward-only, read-only result sets being supported.
   */
  public boolean insertsAreDetected(int type)
  {
    return false;
  }

  public boolean deletesAreDetected(int type)
  {
    return false;
  }

  public boolean updatesAreDetected(int type)
  {
    return false;
  }

  public boolean othersInsertsAreVisible(int type)
  {
    return false;
  }

  public boolean othersDeletesAreVisible(int type)
  {
    return false;
  }

  public boolean othersUpdatesAreVisible(int type)
  {
    return false;
  }

  public boolean ownInsertsAreVisible(int type)
  {
    return false;
  }

  public boolean ownDeletesAreVisible(int type)
  {
    return false;
  }

  public boolean ownUpdatesAreVisible(int type)
  {
    return false;
  }

  public boolean supportsResultSetConcurrency(int type, int concurrency)
  {
    // TYPE_FORWARD_ONLY && CONCUR_READ_ONLY are all that is supported.
    return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
  }

  public boolean supportsResultSetType(int type)
  {
    // TYPE_FORWARD_ONLY is all that is supported.
    return type == ResultSet.TYPE_FORWARD_ONLY;
  }

  /**
   * Retrieves whether this database ignores a data definition statement within a
   * transaction.
   */
  public boolean dataDefinitionIgnoredInTransactions()
  {
    return false;
  }

  /**
   * Retrieves whether a data definition statement within a transaction forces the
   * transaction to commit.
   */
  public boolean dataDefinitionCausesTransactionCommit()
  {
    return false;
  }

  /**
   * Retrieves whether this database supports only data manipulation statements.
   */
  public boolean supportsDataManipulationTransactionsOnly()
  {
    return false;
  }

  /**
   * Retrieves whether both data definition and data manipulation statements
   * within a transaction are supported.
   */
  public boolean supportsDataDefinitionAndDataManipulationTransactions()
  {
    // The answer depends on connection state and turns false once the connection is closed, so
    // callers should not cache it.
    return !getInternalConnection().closed;
  }

  /**
   * Retrieves whether this database supports the given transaction isolation
   * level.
   */
  public boolean supportsTransactionIsolationLevel(int level)
  {
    // A closed connection reports no isolation level as supported, even the default one.
    if(getInternalConnection().closed)
      return false;
    // TRANSACTION_NONE and any unrecognised value fall through to false.
    switch(level) {
      case Connection.TRANSACTION_READ_UNCOMMITTED:
      case Connection.TRANSACTION_READ_COMMITTED:
      case Connection.TRANSACTION_REPEATABLE_READ:
      case Connection.TRANSACTION_SERIALIZABLE:
        return true;
    }
    return false;
  }

  /**
   * Retrieves whether this database supports transactions.
   */
  public boolean supportsTransactions()
  {
    // Like supportsDataDefinitionAndDataManipulationTransactions, this flips to false after close.
    return !getInternalConnection().closed;
  }

  /**
   * Retrieves the default transaction isolation level for this database.
   */
  public int getDefaultTransactionIsolation()
  {
    // Must stay one of the levels that supportsTransactionIsolationLevel accepts.
    return Connection.TRANSACTION_READ_COMMITTED;
  }

  /**
   * Retrieves the maximum number of characters this database allows in a user
   * name.
   */
  public int getMaxUserNameLength()
  {
    // Under JDBC, a limit of 0 means there is no limit or it is unknown. The same convention
    // applies to the other zero-valued getMax methods.
    return 0;
  }

  /** Retrieves the maximum number of tables this database allows in a SELECT statement. */
  public int getMaxTablesInSelect()
  {
    return 0;
  }

  /**
   * Retrieves the maximum number of characters this database allows in a table
   * name.
   */
  public int getMaxTableNameLength()
  {
    // Unlike the neighbouring limits, this is a concrete cap rather than the JDBC 0 for no limit.
    return 188;
  }

  public int getMaxStatements()
  {
    return 0;
  }

  /**
   * Retrieves the maximum number of bytes this database allows for an SQL statement.
   */
  public int getMaxStatementLength()
  {
    return 0;
  }

  /**
   * Retrieves whether the return value for the method <code>getMaxRowSize</code>
   * includes the SQL data types <code>LONGVARCHAR</code> and
   * <code>LONGVARBINARY</code>.
   */
  public boolean doesMaxRowSizeIncludeBlobs()
  {
    return false;
  }

  public int getMaxCatalogNameLength()
  {
    return 0;
  }

  /**
   * Retrieves the maximum number of hex characters this database allows in an inline
   * binary literal.
   */
  public int getMaxBinaryLiteralLength()
  {
    return 0;
  }

  /**
   * Retrieves the maximum number of characters this database allows for a
   * character literal.
   */
  public int getMaxCharLiteralLength()
  {
    return 0;
  }

  /**
   * Retrieves the maximum number of characters this database allows for a column
   * name.
   */
  public int getMaxColumnNameLength()
  {
    // Integer.MAX_VALUE rather than 0, so callers comparing lengths get a large positive bound
    // instead of the "unknown" value.
    return Integer.MAX_VALUE;
  }

  /**
   * Retrieves the maximum number of columns this database allows in a GROUP BY
   * clause. This limit includes GROUP BY expressions as well as those columns
   * in the select list.
   */
  public int getMaxColumnsInGroupBy()
  {
    return 0;
  }

  /**
   * Retrieves the maximum number of columns this database allows in an index.
   */
  public int getMaxColumnsInIndex()
  {
    return 0;
  }

  /**
   * Retrieves the maximum number of columns this database allows in an ORDER BY
   * clause.
   */
  public int getMaxColumnsInOrderBy()
  {
    return 0;
  }

  /**
   * Retrieves the maximum number of columns this database allows in a SELECT
   * list.
   */
  public int getMaxColumnsInSelect()
  {
    return 0;
  }

  /**
   * Retrieves the maximum number of columns this database allows in a table.
   */
  public int getMaxColumnsInTable()
  {
    return 0;
  }

  public int getMaxCursorNameLength()
  {
    return 0;
  }

  public int getMaxIndexLength()
  {
    return 0;
  }

  public int getMaxSchemaNameLength()
  {
    return 0;
  }

  public int getMaxProcedureNameLength()
  {
    return 0;
  }

  public boolean supportsOpenStatementsAcrossRollback()
  {
    return true;
  }

  public boolean supportsOpenStatementsAcrossCommit()
  {
    return true;
  }

  public boolean supportsOpenCursorsAcrossRollback()
  {
    return true;
  }

  public boolean supportsOpenCursorsAcrossCommit()
  {
    return false; // When commit is called, the cursor is closed
  }

  public boolean supportsUnionAll()
  {
    return true;
  }

  public boolean supportsUnion()
  {
    return true;
  }

  public boolean supportsCorrelatedSubqueries()
  {
    return true;
  }

  public boolean supportsSubqueriesInQuantifieds()
  {
    return true;
  }

  public boolean supportsSubqueriesInIns()
  {
    return true;
  }

  public boolean supportsSubqueriesInExists()
  {
    return true;
  }

  public boolean supportsSubqueriesInComparisons()
  {
    return true;
  }

  public boolean supportsSelectForUpdate()
  {
    return true;
  }

  public boolean supportsPositionedUpdate()
  {
    return true;
  }

  public boolean supportsPositionedDelete()
  {
    return true;
  }

  public boolean supportsCatalogsInPrivilegeDefinitions()
  {
    return false;
  }

  public boolean supportsCatalogsInIndexDefinitions()
  {
    return false;
  }

  public boolean supportsCatalogsInTableDefinitions()
  {
    return false;
  }

  public boolean supportsCatalogsInProcedureCalls()
  {
    return false;
  }

  public boolean supportsCatalogsInDataManipulation()
  {
    return false;
  }

  public boolean supportsSchemasInPrivilegeDefinitions()
  {
    return false;
  }

  public boolean supportsSchemasInIndexDefinitions()
  {
    return false;
  }

  public boolean supportsSchemasInTableDefinitions()
  {
    return false;
  }

  public boolean supportsSchemasInProcedureCalls()
  {
    return false;
  }

  public boolean supportsSchemasInDataManipulation()
  {
    return false;
  }

  public String getCatalogSeparator()
  {
    // Null matches the false answers from every supportsCatalogsIn method. Callers must null-check
    // before building qualified names.
    return null;
  }

  public boolean supportsLimitedOuterJoins()
  {
    return true;
  }

  public boolean supportsFullOuterJoins()
  {
    return true;
  }

  /**
   * Retrieves whether OUTER JOINS are supported. This method returns
   * <code>true</code> if either <code>supportsFullOuterJoins()</code> or
   * <code>supportsLimitedOuterJoins()</code> returns <code>true</code>.
   */
  public boolean supportsOuterJoins()
  {
    // Returned unconditionally rather than derived. It stays correct only while
    // supportsFullOuterJoins or supportsLimitedOuterJoins returns true.
    return true;
  }

  /**
   * Retrieves the database vendor's preferred term for "catalog".
   */
  public String getCatalogTerm()
  {
    // Null rather than a term, consistent with catalogs being unsupported.
    return null;
  }

  /**
   * Retrieves this database's table naming convention for catalogs. This method
   * returns <code>true</code> if catalogs come at the beginning of table names
   * and <code>false</code> if they come at the end.
   */
  public boolean isCatalogAtStart()
  {
    return true;
  }

  /**
   * Retrieves the database vendor's preferred term for "schema".
   */
  public String getSchemaTerm()
  {
    // Null, consistent with every supportsSchemasIn method returning false.
    return null;
  }

  /**
   * Retrieves whether SQL stored procedure calls are supported.
   */
  public boolean supportsStoredProcedures()
  {
    return true; // JDataStore supports only Java stored procedures
  }

  /**
   * Retrieves this database's preferred term for "procedure".
   */
  public String getProcedureTerm ()
  {
    // Paired with supportsStoredProcedures, which is true only for Java methods.
    return "JAVA_METHOD";
  }

  public boolean supportsIntegrityEnhancementFacility()
  {
    return false;
  }

  /**
   * Retrieves whether this database supports multiple transactions open
   * at once (on different connections).
   */
  public boolean supportsMultipleTransactions()
  {
    return true;
  }

  public boolean supportsNonNullableColumns()
  {
    return true;
  }

  public boolean supportsMinimumSQLGrammar()
  {
    return true;
  }

  public boolean supportsCoreSQLGrammar()
  {
    return false;
  }

  public boolean supportsExtendedSQLGrammar()
  {
    return false;
  }

  public boolean supportsANSI92EntryLevelSQL()
  {
    return true;
  }

  public boolean supportsANSI92IntermediateSQL()
  {
    return false;
  }

  public boolean supportsANSI92FullSQL()
  {
    return false;
  }

  public boolean supportsMultipleResultSets()
  {
    return false;
  }

  public boolean supportsLikeEscapeClause()
  {
    return true;
  }

  public boolean supportsGroupByBeyondSelect()
  {
    return false;
  }

  public boolean supportsGroupByUnrelated()
  {
    return false;
  }

  public boolean supportsGroupBy()
  {
    return true;
  }

  public boolean supportsOrderByUnrelated()
  {
    return true;
  }

  public boolean supportsExpressionsInOrderBy()
  {
    return true;
  }

  public boolean supportsDifferentTableCorrelationNames()
  {
    return false;
  }

  public boolean supportsTableCorrelationNames()
  {
    return true;
  }

  public boolean usesLocalFiles()
  {
    return true;
  }

  public boolean usesLocalFilePerTable()
  {
    return false;
  }

  /**
   * Retrieves the case sensitivity of SQL identifiers.
   */
  public boolean supportsMixedCaseIdentifiers()
  {
    return false;
  }

  /**
   * Unquoted identifiers are folded to upper case. This must agree with
   * supportsMixedCaseIdentifiers returning false and with the other two stores methods returning
   * false.
   */
  public boolean storesUpperCaseIdentifiers()
  {
    return true;
  }

  public boolean storesLowerCaseIdentifiers()
  {
    return false;
  }

  public boolean storesMixedCaseIdentifiers()
  {
    return false;
  }

  /**
   * Retrieves whether quoted SQL identifiers are treated as case sensitive and as a
   * result are stored in mixed case. A JDBC-Compliant driver always returns
   * <code>true</code>.
   */
  public boolean supportsMixedCaseQuotedIdentifiers()
  {
    return true;
  }

  /**
   * Retrieves whether this database stores quoted SQL identifiers in upper case.
   */
  public boolean storesUpperCaseQuotedIdentifiers()
  {
    return false;
  }

  /**
   * Retrieves whether this database stores quoted SQL identifiers in lower case.
   */
  public boolean storesLowerCaseQuotedIdentifiers()
  {
    return false;
  }

  /**
   * Retrieves whether this database stores quoted SQL identifiers in mixed case.
   */
  public boolean storesMixedCaseQuotedIdentifiers()
  {
    return false;
  }

  /**
   * Retrieves the quote string for SQL identifiers.
   */
  public String getIdentifierQuoteString() {
    // A double quote delimits identifiers whose case must be kept, as reported by
    // supportsMixedCaseQuotedIdentifiers.
    return "\"";
  }

  public boolean allProceduresAreCallable()
  {
    return true;
  }

  public boolean allTablesAreSelectable()
  {
    return true;
  }

  /**
   * Retrieves the name of this JDBC driver.
   */
  public String getDriverName() {
    return "DataStore Driver";
  }

  /**
   * Retrieves the name of this database product.
   */
  public String getDatabaseProductName() {
    return "JDataStore";
  }

  /**
   * Retrieves the version number of this JDBC driver as a string.
   */
  public String getDriverVersion() {
    // Must stay consistent with getDriverMajorVersion and getDriverMinorVersion, which return 6
    // and 0.
    return "6.0";
  }

  /**
   * Retrieves the major version number of this JDBC driver.
   */
  public int getDriverMajorVersion() {
    return 6;
  }

  /**
   * Retrieves the minor version number of this JDBC driver.
   */
  public int getDriverMinorVersion() {
    return 0;
  }

  public boolean nullsAreSortedHigh()
  {
    // Exactly one of the four null-ordering methods returns true; change them together.
    return true;
  }

  public boolean nullsAreSortedLow()
  {
    return false;
  }

  public boolean nullsAreSortedAtStart()
  {
    return false;
  }

  public boolean nullsAreSortedAtEnd()
  {
    return false;
  }

  public boolean supportsColumnAliasing()
  {
    return true;
  }

  public boolean nullPlusNonNullIsNull()
  {
    return true;
  }

  public boolean supportsConvert()
  {
    return true;
  }

  /**
   * Support is decided by target type first, then source. For example, (INTEGER, VARCHAR) is true,
   * (DATE, INTEGER) is false and (BINARY, CHAR) is false.
   */
  public boolean supportsConvert(int fromType, int toType)
  {
    switch(toType) {
    case Types.VARCHAR:
    case Types.CHAR:
    case Types.LONGVARCHAR:
      // Character targets accept every numeric, character, BIT and temporal source, but not binary
      // sources.
      return isNumericType(fromType) || isCharacterType(fromType) || fromType == Types.BIT ||
             fromType == Types.DATE || fromType == Types.TIME || fromType == Types.TIMESTAMP;
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
      // Only convert between different binary types is supported
      return fromType == Types.BINARY || fromType == Types.VARBINARY || fromType == Types.LONGVARBINARY;
    case Types.BIT:
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
    case Types.BIGINT:
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.REAL:
    case Types.FLOAT:
    case Types.DOUBLE:
      // BIT is listed explicitly because isNumericType excludes it. Temporal and binary sources
      // are rejected.
      return isNumericType(fromType) || isCharacterType(fromType) || fromType == Types.BIT;

    case Types.DATE:
    case Types.TIME:
      // DATE and TIME accept only themselves or TIMESTAMP apart from character input, so TIME to
      // DATE is false.
      return isCharacterType(fromType) || fromType == Types.TIMESTAMP || fromType == toType;

    case Types.TIMESTAMP:
      // TIMESTAMP is the only temporal target that accepts both DATE and TIME.
      return isCharacterType(fromType) || fromType == Types.TIMESTAMP ||
             fromType == Types.DATE || fromType == Types.TIME;
    // Every other target type, including LOB and object types, is unsupported.
    default:
    }
    return false;
  }

  // numeric types other than BIT
  private boolean isNumericType(int type)
  {
    // BIT is deliberately absent; callers that allow BIT test for it separately.
    switch(type) {
    case Types.TINYINT:
    case Types.BIGINT:
    case Types.NUMERIC:
    case Types.DECIMAL:
    case Types.INTEGER:
    case Types.SMALLINT:
    case Types.FLOAT:
    case Types.REAL:
    case Types.DOUBLE:
      return true;
    }
    return false;
  }

  public boolean supportsAlterTableWithAddColumn()
  {
    return true;
  }

  public boolean supportsAlterTableWithDropColumn()
  {
    return true;
  }

  /**
   * Only the three JDBC character types count; CLOB is not included.
   */
  private boolean isCharacterType(int type)
  {
    switch(type) {
    case Types.VARCHAR:
    case Types.CHAR:
    case Types.LONGVARCHAR:
      return true;
    }
    return false;
  }

  // JDBC 4 methods

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    return getSchemas();
  }

  public RowIdLifetime getRowIdLifetime() throws SQLException {
    return RowIdLifetime.ROWID_UNSUPPORTED;
  }

  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return true;
  }

  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return false;
  }

  public ResultSet getClientInfoProperties() throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public boolean generatedKeyAlwaysReturned() throws SQLException {
    return false;
  }

  public Object unwrap(Class type) throws SQLException {
    return SqlState.unwrap(this, type);
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }
}
