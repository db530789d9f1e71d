package com.borland.javax.sql;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.util.FastStringBuffer;
import com.borland.jb.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/*
 * This object contains various properties used to configure
 * JDBC connections obtained from a data source. Many of the attributes
 * in this object are JavaBeans compatible property values.
 */
public class DataSourceProperties implements Serializable {
    private boolean create;
    private String serverName;
    private int portNumber;
    private String networkProtocol;
    private String dataSourceName;
    private String databaseName;
    /**
     * loadDriver uses this default class name unless setDriver replaces it.
     */
    private String driver = "com.borland.datastore.jdbc.DataStoreDriver";
    private String description;
    private String url;
    String password;
    String user;
    private boolean readOnly;
    Properties properties;
    private int loginTimeout;
    /**
     * Transient state is not serialized, so after deserialization the driver is looked up again
     * and setCredentials compares against null.
     */
    transient PrintWriter logWriter;
    transient String lastPassword;
    transient String lastUser;
    transient boolean driverLoaded;

    /**
     * Sets whether the database is to be created if it does not exist
     *
     * @param create true to have database created if it does not exist
     */
    public void setCreate(boolean create) {
        this.create = create;
    }

    /**
     * Returns whether the database is to be created if it does not exist
     * @return boolean whether to create the database
     */
    public boolean isCreate() {
        return this.create;
    }

    /**
     * Sets the server name of the properties.
     *
     * @param serverName The server name to use for connecting.
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Returns the server name of the properties.
     *
     * @return String the server name to use for connecting.
     */
    public String getServerName() {
        return this.serverName;
    }

    /**
     * Sets the port number for connections or 0 if not remote
     *
     * @param portNumber The port number to use for connecting.
     */
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * Returns the port number for connections.
     * @return int the port number to use.
     */
    public int getPortNumber() {
        return this.portNumber;
    }

    /**
     * Sets the default network protocol
     * Use "tcp" or anything else for local protocol to site.
     * @param networkProtocol The default network protocol to use.
     */
    public void setNetworkProtocol(String networkProtocol) {
        this.networkProtocol = networkProtocol;
    }


    /**
     * Returns the default network protocol.
     * @return String the default network protocol to use.
     */
    public String getNetworkProtocol() {
        return this.networkProtocol;
    }


    /**
     * Sets the data source name of the properties.
     *
     * @param dataSourceName The data source name to use for connecting.
     */
    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Returns the data source name of the properties.
     *
     * @return String the data source name to use for connecting.
     */
    public String getDataSourceName() {
        return this.dataSourceName;
    }

    /**
     * Sets the database name of the properties.
     *
     * @param databaseName The the database name to use for connecting.
     */
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Returns the database name of the properties.
     *
     * @return String the database name to use for connecting.
     */
    public String getDatabaseName() {
        return this.databaseName;
    }

    /**
     * Builds the JDBC url from the properties unless an explicit url is set,
     * then appends the port and create options.
     */
    final String buildUrl() {
        // An explicit url takes precedence over the parts below, but the port and create options
        // are still appended to it.
        String u = url;
        if (u == null) {
            FastStringBuffer url = new FastStringBuffer("jdbc:borland:");
            // The comparison is case-sensitive, so only "tcp" selects the remote form; any other
            // value, including null, gives the local form.
            if (networkProtocol != null && networkProtocol.equals("tcp")) {
                url.append("dsremote://");
                // A null or empty server name falls back to localhost.
                if (serverName != null && serverName.length() > 0) {
                    url.append(serverName);
                }
                else {
                    url.append("localhost");
                }
                url.append('/');
                url.append(databaseName);
            }
            else
            {
                url.append("dslocal:");
                url.append(databaseName);
            }
            u = url.toString();
        }

        if (portNumber > 0) {
            u = u + ";port=" + portNumber;
        }

        if (create) {
            u += ";create=true";
        }

        return u;
    }

    /**
     * Hash a string into a friendly key
     *
     * @param obj object to convert
     * @return String ascii value
     */
    public static final String hashString(Object obj) {
        // obj must not be null. The result is always ten characters: the hash in hex between
        // brackets.
        int hash = obj.hashCode();
        boolean start = true;
        char[] chars = new char[10];
        chars[0] = '[';
        chars[9] = ']';

        for (int i = 0;i < 4;i++) {
            // Bytes are taken from the most significant first, so the digits read in the usual
            // order.
            int val = (hash >> (3 - i) * 8) & 0xff;
            // Only leading zero bytes become blanks. A zero byte after a non-zero one prints as
            // two zero digits. Example: 0x00001234 gives "[    1234]", and a hash of 0 gives eight
            // blanks between the brackets.
            if (val == 0 && start == true) {
                chars[1 + 2 * i] = ' ';
                chars[1 + 2 * i + 1] = ' ';
            }
            else {
                start = false;
                chars[1 + 2 * i] = Hex.chars[val >> 4];
                chars[1 + 2 * i + 1] = Hex.chars[val & 0xf];
            }
        }
        return new String(chars);
    }

    /**
     * Description of the database object
     */

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String desc) {
        description = desc;
    }

    /**
     * Gets the name of the JDBC driver class
     */

    public final String getDriver() {
        return driver;
    }

    /**
     * Sets the name of the JDBC driver class to use,
     * default is com.borland.datastore.jdbc.DataStoreDriver
     *
     * @param driverClass full name of the JDBC driver class
     */

    public final void setDriver(String driverClass) {
        driver = driverClass;
    }

    /**
     * the JDBC url for the database
     * this is the string used to obtain the connection
     */

    public final String getUrl() {
        return url;
    }

    /**
     * Sets the url to be used to obtain the JDBC connection
     * to the database
     * @param url URL to be used to lookup the database object
     */

    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * PASSWORD of the Database Connection.
     */

    public final String getPassword() {
        return password;
    }

    /**
     * Sets the password of the database connection
     * @param u password
     */

    public final void setPassword(String u) {
        password = u;
    }

    /**
     * USER Name of the connection
     */

    public final String getUser() {
        return user;
    }

    /**
     * Sets the user name of the database connection
     * @param u user name
     */

    public final void setUser(String u) {
        user = u;
    }

    /**
     * Returns whether the database is to be open in read only mode
     * @return boolean whether to open the database in read only mode
     */
    public final boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets whether the database is to be opened in read only mode
     * @param readOnly true to open database in read only mode
     */
    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Extra properties for this datasource
     * Properties are passed on to the driver when a connection is created
     */

    public final Properties getProperties() {
        return properties;
    }

    /**
     * Extra properties for this datasource
     * Properties are passed on to the driver when a connection is created
     *
     * @param props properties for this datasource
     */

    public final void setProperties(Properties props) {
        properties = props;
        lastUser = lastPassword = null;
    }

    /**
     * Return properties as a string
     * @return String properties for this datasource
     */
    public final String getStringProperties() {
        if (properties != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Properties.save writes a timestamp comment line first, so two calls on unchanged
            // properties can return different text. Returns null when no properties are set.
            properties.save(out, null);
            return new String(out.toByteArray());
        }
        return null;
    }

    /**
     * Extra properties for this datasource
     * Properties are passed on to the driver when a connection is created
     *
     * @param props  properties in the text format read by Properties.load, or null to clear them
     */

    public final void setStringProperties(String props) {
        lastUser = lastPassword = null;
        // Properties.load adds to the existing set. Keys not named in the text keep their old
        // values, so this merges rather than replaces. Only null clears everything.
        if (props != null) {
            if (properties == null) {
                properties = new Properties();
            }
            try {
                properties.load(new ByteArrayInputStream(props.getBytes()));
            }
            catch (IOException ex) {
                DataSetException.IOException(ex);
            }
        }
        else {
            properties = null;
        }
    }

    /**
     * Returns the login timeout
     * @return login timeout
     * @exception SQLException error
     */
    public final int getLoginTimeout() throws SQLException {
        return loginTimeout;
    }

    /**
     * Sets the login timeout
     * @param loginTimeout login timeout
     * @exception SQLException error
     */
    public final void setLoginTimeout(int loginTimeout) throws SQLException {
        this.loginTimeout = loginTimeout;
    }

    /**
     * Sets the log writer
     */
    public void setLogWriter(java.io.PrintWriter logWriter) {
        this.logWriter = logWriter;
    }

    /**
     * Returns the log writer
     */
    public java.io.PrintWriter getLogWriter() {
        return logWriter;
    }

    /**
     * Loads the driver associated with the data source
     * @exception SQLException presentation of an SQL error
     */
    final void loadDriver() throws SQLException {
        // Runs once per instance. If an exception is thrown, driverLoaded stays false and the next
        // call tries again.
        if (!driverLoaded) {
            try {
                // Created here so that setCredentials always has a properties object to write
                // into.
                if (properties == null) {
                    properties = new Properties();
                }
                // Get a loader to use
                ClassLoader loader = getClass().getClassLoader();
                Class drvclass = null;
                // A null loader means this class came from the bootstrap loader, which cannot be
                // called directly.
                if (loader == null) {
                    drvclass = Class.forName(driver);

                }
                else {
                    drvclass = loader.loadClass(driver);
                }

                // Check if the driver is already registered with the DriverManager
                boolean found = false;
                // If an instance of the driver class is already registered, it is not created a
                // second time.
                for (Enumeration drivers = DriverManager.getDrivers();drivers.hasMoreElements();) {
                    if (drvclass.isInstance(drivers.nextElement())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // loadClass alone does not run static initializers. Creating an instance does,
                    // and that is where JDBC drivers usually register with DriverManager.
                    drvclass.newInstance();
                }
                driverLoaded = true;
            }
            catch (Exception e) {
                throw new SQLException(e.getMessage());
            }
        }

    }

    /**
     * Stores the user and password in the connection properties
     * when they differ from the ones of the previous call.
     */
    final void setCredentials(String user, String password) {
        // Needs properties to be non-null, which loadDriver guarantees. Values are compared by
        // identity, not equals. A user that changes to null cannot be stored, because Properties
        // rejects null values.
        if (properties == null) { // cleared by setStringProperties(null) after loadDriver
            properties = new Properties();
        }
        if (user != lastUser) {
            properties.put("user", user);
            lastUser = user;
        }
        if (password != lastPassword) {
            // A null password removes the key instead of storing it, since Properties cannot hold
            // null.
            if (password != null) {
                properties.put("password", password);
            }
            else {
                properties.remove("password");
            }
            lastPassword = password;
        }
    }
}
