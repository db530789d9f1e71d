/*
 * Static pass-through methods let callers outside this package send a connection failure through a
 * ServerConnection, read its DataStoreConnection, and set or read its JXAServer.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.javax.sql.JXAServer;
import com.borland.datastore.query.SqlLog;

import java.io.IOException;

/*
* Gives code outside this package access to package-private
* members of ServerConnection.
* @hidden
*/
public class JdbcHelp {

	public static final void connectionError(ServerConnection s, Exception e) throws IOException{
		s.sendConnectionFailure(e);
	}
	public static final DataStoreConnection getCon(ServerConnection s){
		return s.connection;
	}
	public static final void setJXAServer(ServerConnection s, JXAServer j){
		s.xaServer = j;
	}
	public static final JXAServer getJXAServer(ServerConnection s){
		// If no JXAServer was set and logging flag 256 is on, a note goes to the SQL log before
		// null is returned.
		if (s.xaServer == null && BConnection.isLogging(256))
			SqlLog.println(null,s.connection,"xaServer not set");
		return s.xaServer;
	}
}
