/*
 * Default JDBC 4 methods shared by the driver's statement implementations. Each long-length setter
 * casts its length to int and forwards to the int-length overload of the same name. The N forms of
 * setString, getString and getCharacterStream forward to the plain ones, and setNCharacterStream
 * with a length goes to setCharacterStream. Setters for streams or readers without a length, and
 * all row-id, clob, blob, NClob and SQLXML methods, report the unsupported-feature error through
 * SqlState. setPoolable is ignored and isPoolable returns false.
 */
package com.borland.datastore.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * The statement type of this driver, local (LStatement) or remote (RStatement). It holds the
 * JDBC 4 methods both share: the N and long-length forms go to the plain ones; statements are
 * not pooled; the rest is not supported.
 */
public interface JdsStatement extends CallableStatement {
  /**
   * Class.cast throws ClassCastException, not SQLException, when the value has another class; a
   * null value passes through as null.
   */
  default Object getObject(int parameterIndex, Class type) throws SQLException {
    return type.cast(getObject(parameterIndex));
  }

  default Object getObject(String parameterName, Class type) throws SQLException {
    return type.cast(getObject(parameterName));
  }

  /**
   * Lengths up to Integer.MAX_VALUE pass unchanged; the cast keeps only the low 32 bits of larger
   * ones.
   */
  default void setAsciiStream(String parameterName, InputStream in, long length) throws SQLException {
    setAsciiStream(parameterName, in, (int) length);
  }

  /**
   * Only the setters that take a length are forwarded; this form, like the other lengthless stream
   * and reader setters, is unsupported.
   */
  default void setAsciiStream(String parameterName, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setBinaryStream(String parameterName, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setBinaryStream(String parameterName, InputStream in, long length) throws SQLException {
    setBinaryStream(parameterName, in, (int) length);
  }

  default void setCharacterStream(String parameterName, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    setCharacterStream(parameterName, reader, (int) length);
  }

  default RowId getRowId(int parameterIndex) throws SQLException {
    SqlState.throwUnsupportedFeature();
    // Java needs this return after a plain method call, whatever that call does at run time.
    return null;
  }

  default RowId getRowId(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  default void setRowId(String parameterName, RowId rowId) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * National-character strings are bound the same way as ordinary strings.
   */
  default void setNString(String parameterName, String value) throws SQLException {
    setString(parameterName, value);
  }

  default void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * The lengthless form above stays unsupported; only this one reaches the int-length
   * setCharacterStream.
   */
  default void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    setCharacterStream(parameterName, reader, (int) length);
  }

  default void setNClob(String parameterName, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setNClob(String parameterName, NClob value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * NClob setters are unsupported even with a length, unlike setNCharacterStream, which forwards.
   */
  default void setNClob(String parameterName, Reader reader, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setClob(String parameterName, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setClob(String parameterName, Reader reader, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setClob(String parameterName, Clob value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setBlob(String parameterName, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setBlob(String parameterName, InputStream in, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setBlob(String parameterName, Blob value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default NClob getNClob(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  default NClob getNClob(int parameterIndex) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  default void setSQLXML(String parameterName, SQLXML xml) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default SQLXML getSQLXML(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  default SQLXML getSQLXML(int parameterIndex) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  /**
   * Reads go through getString, so national-character values are returned like ordinary strings.
   */
  default String getNString(String parameterName) throws SQLException {
    return getString(parameterName);
  }

  default String getNString(int parameterIndex) throws SQLException {
    return getString(parameterIndex);
  }

  /**
   * These succeed only when the implementing class overrides getCharacterStream, because the
   * default versions below report the unsupported-feature error.
   */
  default Reader getNCharacterStream(int parameterIndex) throws SQLException {
    return getCharacterStream(parameterIndex);
  }

  default Reader getNCharacterStream(String parameterName) throws SQLException {
    return getCharacterStream(parameterName);
  }

  /**
   * An implementing class must override this to give getNCharacterStream a working reader.
   */
  default Reader getCharacterStream(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  default Reader getCharacterStream(int parameterIndex) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  default void setAsciiStream(int parameterIndex, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * The int-indexed overloads follow the same rules as the name-keyed ones: long lengths are cast
   * to int and forwarded, lengthless streams are unsupported.
   */
  default void setAsciiStream(int parameterIndex, InputStream in, long length) throws SQLException {
    setAsciiStream(parameterIndex, in, (int) length);
  }

  default void setBinaryStream(int parameterIndex, InputStream in, long length) throws SQLException {
    setBinaryStream(parameterIndex, in, (int) length);
  }

  default void setBinaryStream(int parameterIndex, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    setCharacterStream(parameterIndex, reader, (int) length);
  }

  /**
   * Row ids cannot be bound by index either, matching getRowId.
   */
  default void setRowId(int parameterIndex, RowId rowId) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setNString(int parameterIndex, String value) throws SQLException {
    setString(parameterIndex, value);
  }

  default void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    setCharacterStream(parameterIndex, reader, (int) length);
  }

  default void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setNClob(int parameterIndex, NClob value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setNClob(int parameterIndex, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setClob(int parameterIndex, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setBlob(int parameterIndex, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setBlob(int parameterIndex, InputStream in, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default void setSQLXML(int parameterIndex, SQLXML xml) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * The hint is dropped, which keeps isPoolable at false whatever a caller passes.
   */
  default void setPoolable(boolean poolable) throws SQLException {
  }

  default boolean isPoolable() throws SQLException {
    return false;
  }

  /**
   * closeOnCompletion is unsupported, so isCloseOnCompletion below reports false in every case.
   */
  default void closeOnCompletion() throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  default boolean isCloseOnCompletion() throws SQLException {
    return false;
  }

  /**
   * Unwrapping is left to SqlState, while isWrapperFor checks only whether this statement itself
   * is an instance of iface.
   */
  default Object unwrap(Class type) throws SQLException {
    return SqlState.unwrap(this, type);
  }

  /**
   * A null iface makes this call throw NullPointerException rather than return false.
   */
  default boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }
}
