/*
 * Gives typed access to two columns of the row an iterator currently sits on: "useCount" read and
 * written as an int, and "database" as a string.
 */
package com.borland.dbtools.dsserver;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowIterator;

public class DatabasesDataSetRowIterator extends RowIterator {

    /**
     * Writes into the current row only; the change reaches the data set once the caller posts the
     * row.
     */
    public void setUseCount(int useCount) throws DataSetException {
        setInt("useCount",useCount);
    }
    public int getUseCount() throws DataSetException {
        return getInt("useCount");
    }
    public void setDatabase(String database) throws DataSetException {
        setString("database",database);
    }
    public String getDatabase() throws DataSetException {
        return getString("database");
    }
}
