/*
 * Presents database metadata as cursor rows. open() picks a source data set by metaType: either
 * the stored table /SYS/METHODS or a view over the connection's directory. It also builds an
 * optional name filter from pattern. Subclasses declare their output columns through addColumn,
 * which fills columns and advances columnCount, and open() then hands those columns to init with a
 * mapping of all -1. While metaDataSet is walked, acceptRow filters on the name column and records
 * currentName, and the other helpers read the current row's Type, State and column 5.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlCalcCursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.StreamProperties;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.PatternMatch;

public abstract class MetaCursor extends SqlCalcCursor
{
  /**
   * Chooses the source in open(): 1 and 5 read /SYS/METHODS; 0, 2, 3, 4, 15, 16 and 17 read the
   * directory; any other value opens no data set.
   */
  int metaType;

  int columnCount;
  /**
   * Filled from index 0 by addColumn, so it must be allocated with room for every column before
   * the first call; the array is never grown.
   */
  Column[] columns;
  DataSet metaDataSet;
  DataStoreModel storeModel;
  DataStoreConnection connection;

  StreamProperties streamProperties;

  int pos;

  String pattern;
  PatternMatch namePattern;
  /**
   * Column that acceptRow matches: 0 for the methods table, 2 for the directory view.
   */
  int nameColumnIndex;
  String currentName;

  void open()
  {
    switch (metaType) {
      case 1:
      case 5:
        TableDataSet methods = new TableDataSet();
        methods.setStoreName("/SYS/METHODS");
        methods.setStore(storeModel.con);
        methods.open();
        metaDataSet = methods;
        namePattern = createPattern(pattern);
        nameColumnIndex = 0;
      break;
      case 0:
      case 2:
      case 3:
      case 4:
      case 15:
      case 16:
      case 17:
        DataSetView columnsDsv = new DataSetView();
        StorageDataSet columnsDs = connection.openDirectory();

        columnsDsv.setStorageDataSet(columnsDs);
        columnsDsv.open();
        metaDataSet = columnsDsv;

        namePattern = createPattern(pattern);
        nameColumnIndex = 2;
      default:
        break;
    }

    int[] mapping = new int[columnCount];
    for (int i = 0; i < mapping.length; i++)
      mapping[i] = -1;

    init(connection, null, mapping, columnCount, columns, false);
  }

  private PatternMatch createPattern(String pattern)
  {
    // A null pattern yields a null matcher, which acceptRow treats as accepting every name.
    PatternMatch m = null;
    if (pattern != null)
      m = QueryEngine.createPatternMatch(0, pattern, (char) 0);
    return m;
  }

  final boolean acceptRow()
  {
    String name = metaDataSet.getString(nameColumnIndex);
    if (namePattern != null)
      if (!namePattern.match(name))
        return false;

    // Updated only for rows that pass the filter, so it always holds the last accepted name.
    currentName = name;

    return true;
  }

  final boolean isTypeMissing()
  {
    // -32768 is Short.MIN_VALUE; only that exact value counts as a missing type.
    return metaDataSet.getShort("Type") == -32768;
  }

  final boolean isStateActive()
  {
    return metaDataSet.getShort("State") == 1;
  }

  final boolean hasProperties()
  {
    // Parses the current row's column 5 into streamProperties.
    return SqlHelp.parseProperties(connection, streamProperties, metaDataSet.getString(5), -32768);
  }

  public void close()
  {
    // Guarded because open() leaves metaDataSet null for unlisted metaType values.
    if (metaDataSet != null)
      metaDataSet.close();
  }

  public Column[] getColumns()
  {
    return columns;
  }

  abstract void populate();

  final void addColumn(String name)
  {
    addColumn(name, Variant.STRING);
  }

  final void addColumn(String name, int variantType)
  {
    columns[columnCount] = new Column(name, null, variantType);
    columnCount++;
  }
}
