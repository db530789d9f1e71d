package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Variant;

import java.sql.Types;

/**
 * SqlTypeInfo describes an sql type name with its
 * data type, scale and flags.
 */
class SqlTypeInfo {

  String typeName;
  int scale;
  int dataType;
  int flags;

  /**
   * Returns the parameter names used when creating a column of this type, or null if the type
   * takes none.
   */
  final String getParameterNames()
  {
    switch (dataType)
    {
      case Types.CHAR:
      case Types.VARCHAR:
          return "precision, maxInline";

      case Types.NUMERIC:
      case Types.DECIMAL:
        return "precision, scale";

      case Types.FLOAT:
        return "precision";

      case Types.JAVA_OBJECT:
        return "java_class";

      default: return null;
    }
  }

  /** True if the flag is set for this type. */
  final boolean hasFlag(int f)
  {
    // Every bit of f must be set, so a multi-bit mask needs all of them.
    return (flags & f) == f;
  }

  SqlTypeInfo(final String _typeName, final int _dataType, final int _scale, final int _flags)
  {
    typeName = _typeName;
    dataType = _dataType;
    scale = _scale;
    flags = _flags;
  }

  /** Sets a size hint for this type into the given Variant. */
  final void setSizeHint(Variant v)
  {
    switch (dataType)
    {
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      // Character types get 3 and all others get 2.
      v.setShort((short) 3);
      break;
      default: v.setShort((short) 2);
    }
  }
}
