package com.borland.datastore.jdbc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for JDataStore
 * @hidden
 */
public class DataStoreDriver implements Driver {

	/**
	 * Connection class for JDataStore Local connections.
	 * Stored here as a Class to prevent unnecessary loading.
	 */
	private Class localConnectionClass;

	/**
	 * Connection class for JDataStore Remote connections.
	 * Stored here as a Class to prevent unnecessary loading.
	 */
	private Class remoteConnectionClass;

	/**
	 * Class loader to use to find connection classes.  Obtained from the class
	 * loader that loaded this driver.  Class.forName is used when it is not set.
	 */
	private static ClassLoader classLoader;

	/**
	 * True when DataStoreDriver has been registered with the DriverManager.
	 */
	private static boolean registered;

	/**
	 * Remote connection mode identifier.
	 */
	final static int MODE_REMOTE = 1;

	/**
	 * Local (direct) connection mode identifier.
	 */
	final static int MODE_LOCAL = 0;

	/**
	 * Local connection class name.
	 */
	private final static String LOCAL_CONNECTION_CLASS = "com.borland.datastore.jdbc.LConnection";

	/**
	 * Remote connection class name.
	 */
	private final static String REMOTE_CONNECTION_CLASS = "com.borland.datastore.jdbc.RConnection";

	/**
	 * Use this constant when passing a local connection catalog name.
	 */
	public static final String URL_START_LOCAL = "jdbc:borland:dslocal:";

	/**
	 * Use this constant when passing a remote connection catalog name.
	 */
	public static final String URL_START_REMOTE = "jdbc:borland:dsremote:";

	////////////////////////////////////////////////////////////////////////////////

  /**
   * Extract the connection info from a DataStore connection url.
   * No validation is done at this level. The url prefix is stripped and the
   * remainder is returned.
   * @param url basic JDBC connection syntax is jdbc:subprotocol:subname.
   * subprotocol is borland and subname is separated with a colon and contains the store
   * information. Full string prefix is either URL_START_LOCAL or URL_START_REMOTE.
   * @param checkRemote true to strip URL_START_REMOTE as the prefix,
   * false to strip the URL_START_LOCAL prefix.
   * @return the part of the url following the prefix
   */
	public final String getConnectName(String url, boolean checkRemote) {
		// The prefix is not checked here; callers first match it through checkURL, so a url
		// shorter than the prefix would throw StringIndexOutOfBoundsException.
		int len;

		if (checkRemote) {
			len = URL_START_REMOTE.length();
		} else {
			len = URL_START_LOCAL.length();
		}
		return url.substring(len);
	}

	/**
   * Load the specified class using the stored classLoader or Class.forName if none provided.
   * @param className name of the class to load.
   * @return the loaded Class
	 */
	private final Class loadClass(String className) throws Exception {
		// classLoader is static and set only once the constructor registers a driver, so instances
		// made before that use Class.forName.
		if (classLoader == null)
			return (Class.forName(className));
		else
			return classLoader.loadClass(className);
	}

	/**
	 * Determine if matches remote or local prefix and if the required class is available.
	 * @param url the url connection string to check
	 * @param checkRemote true for remote check, else local check.
	 * @return true - supports the requested type of connection (remote or local)
	 */

  private final boolean matchURL(String url, boolean checkRemote) {
  	String start;
  	Class c;

  	if (checkRemote) {
  		start = URL_START_REMOTE;
  	} else {
  		start = URL_START_LOCAL;
  	}

    // The prefix compare ignores case, so "JDBC:BORLAND:DSREMOTE:" also matches.
    if ((url.length() < start.length()) ||
        (!start.equalsIgnoreCase(url.substring(0, start.length())))) {
      return (false);
    }

  	if (checkRemote) {
  		c = remoteConnectionClass;
  	} else {
  		c = localConnectionClass;
  	}

    // The class is loaded at most once per driver instance and cached; connect relies on the field
    // being set by this check.
    if (c != null) {
    	return (true);
    } else {

    	try {
    		if (checkRemote) {
    			remoteConnectionClass = loadClass(REMOTE_CONNECTION_CLASS);
    		} else {
    			localConnectionClass = loadClass(LOCAL_CONNECTION_CLASS);
    		}
    		return (true);
    	} catch (Exception e) {
    		// Any load failure, such as the class being absent, makes the url look unsupported
    		// rather than raising an error.
    		return (false);
    	}
    }
  }

  /**
   * Determine the mode of connection described in the passed URL.
   * @param url the url starting with either URL_START_LOCAL or URL_START_REMOTE.
   * @return MODE_REMOTE for a remote url, -1 for a local url,
   * 0 if the url is not usable
   */

  public final int checkURL(String url) {
    if (url == null) {
      return (0);
    }

    // Remote is tested first, so a url matching both prefixes would count as remote; the two
    // prefixes differ, so at most one matches.
    if (matchURL(url, true)) {
    	return (MODE_REMOTE);
    }

    if (matchURL(url, false)) {
    	// Local returns -1, not MODE_LOCAL; MODE_LOCAL is 0, the same value as "not usable".
    	return (-1);
    }

    return (0);
  }

	public boolean jdbcCompliant() {
		return (false);
	}

	public int getMinorVersion() {
		return (0);
	}

	public int getMajorVersion() {
		return (3);
	}

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {

    DriverPropertyInfo rv[] = new DriverPropertyInfo[5];

    rv[0] = new DriverPropertyInfo("user", null);
    rv[0].required = true;

    rv[1] = new DriverPropertyInfo("password", null);
    rv[2] = new DriverPropertyInfo("readonly", "false");
    rv[3] = new DriverPropertyInfo("port", Integer.toString(DataStoreServer.DEFAULT_PORT));
    // Lock wait default is 10000, given as a string as DriverPropertyInfo expects.
    rv[4] = new DriverPropertyInfo("lockWaitTime", Integer.toString(10000));

    return ( rv);
  }

  public boolean acceptsURL(String url) {
    // Because MODE_LOCAL equals the "not usable" result 0, this is true for both remote (1) and
    // local (-1) urls.
    return ((checkURL(url) != MODE_LOCAL));
  }

	////////////////////////////////////////////////////////////////////////////////

  private final void createFileIfMissing(String fileName, String fileType) {

  	try {
  		File f;

  		f = new File(fileName);
  		if (!f.exists()) {
  			new FileOutputStream(fileName).close();
  		}
  	} catch (IOException ex) {
  		ex.printStackTrace();
  	}
  }


	public Connection connect(String url, Properties info) throws SQLException {
    int type;

		type = checkURL(url);
		// Both branches test for 0; the driver returns null for urls it does not handle, as the
		// JDBC contract asks.
		if (type == MODE_LOCAL) {
			return (null);
		} else if (type == 0) {
			return (null);
		}

		try {
			BConnection con;

			// Positive means remote; -1 means local. The class fields were filled by matchURL
			// inside checkURL above.
			if (type > 0) {
				con = (BConnection) remoteConnectionClass.newInstance();
			} else {
				con = (BConnection) localConnectionClass.newInstance();
			}
		  con.open(getConnectName(url, (type > 0)), info);
			return (con);
		} catch (Exception e) {
			// This is expected to throw a SQLException; the null return below only satisfies the
			// compiler.
			SqlState.throwConnectionError(e);
		}
	  return (null);
  }

  ////////////////////////////////////////////////////////////////////////////////

  public DataStoreDriver(){

  	// The static flag makes only the first instance register with DriverManager; later instances,
  	// including those made by the static block or load(), stay unregistered.
  	if (!registered) {
  		try {
  			DriverManager.registerDriver(this);
  			classLoader = getClass().getClassLoader();
  			// Set only after a successful registration, so a failed attempt is retried by the next
  			// constructor call.
  			registered = true;
  		} catch (SQLException ex) {
  		}
  	}
  }

  ////////////////////////////////////////////////////////////////////////////////
  // initialization
  ////////////////////////////////////////////////////////////////////////////////

  static {
    // Loading the class registers an instance, so Class.forName on this driver is enough to use
    // it.
    load();
  }

  public static final void load() {
    new DataStoreDriver();
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException(Res.bundle.getString(3), "0A000");
  }
}
