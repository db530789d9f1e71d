package com.borland.javax.sql;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.jb.io.FileUtil;

import java.io.File;

import javax.sql.DataSource;

public class DataStoreDataSourceUtil {
    /**
     * Get the data store connection for the data source. The connection is
     * closed by the normal close method on the connection.
     *
     * @param ds  the datasource to get the connection from
     * @return a data store connection for the database
     */
    static public DataStoreConnection getDataStoreConnection(javax.sql.DataSource ds) {
        // ds must be a DataSourceProperties, or the cast throws ClassCastException. Only the
        // database name, user and password are passed on.
        DataSourceProperties props = (DataSourceProperties)ds;
        DataStoreConnection conx = new DataStoreConnection();
        conx.setFileName(props.getDatabaseName());
        conx.setUserName(props.getUser());
        conx.setPassword(props.getPassword());
        conx.open();
        return conx;
    }

    /**
     * Delete the files associated with the datastore
     *
     * @param ds the datasource whose database files are deleted
     */
    static public void deleteDataStoreFile(javax.sql.DataSource ds) {

        DataSourceProperties props = (DataSourceProperties)ds;
        String filename = props.getDatabaseName();

        // Delete the files associated with the database

        if (filename == null || filename.length() <= 0) {
            return;
        }
        // The extension test ignores case. "db" becomes "db.jds", and "DB.JDS" is kept as is,
        // giving the prefix "DB".
        if (!filename.toLowerCase().endsWith(".jds")) {
            filename = filename + ".jds";
        }
        File dataFile = new File(filename).getAbsoluteFile();

        String prefix = filename.substring(0, filename.length() - ".jds".length());
        if (dataFile.exists()) {
            shutDownDataStore(ds); // first: where an open file deletes, the store stays open on it
            // If the first delete fails, the store is shut down and deletion is tried once more.
            // If that also fails, the log and status files are left in place.
            if (!dataFile.delete()) {
                shutDownDataStore(ds);
                if (!dataFile.delete()) {
                    return;
                }
            }

            // data file has been deleted need to delete associated files.
            FileUtil.deleteFilesThatStartWith(prefix + "_LOG");
            // Companion files are removed only when the data file existed and was deleted.
            // Example: prefix "db" removes files starting with "db_LOG" and "db_STATUS".
            FileUtil.deleteFilesThatStartWith(prefix + "_STATUS");
        }
    }

    /**
     * Shutdown the datastore.
     * @param ds a DataStoreDataSource
     */
    static public void shutDownDataStore(javax.sql.DataSource ds) {
        DataSourceProperties props = (DataSourceProperties)ds;
        // The store is opened so that shutdown acts on the file named by the data source.
        DataStore db = new DataStore();
        db.setFileName(props.getDatabaseName());
        db.setUserName(props.getUser());
        db.setPassword(props.getPassword());
        db.open();
        db.shutdown();
    }
}
