/*
 * Binds an XA resource to an in-process connection, doing all transaction work on the connection
 * that xaInit returns.
 */
package com.borland.datastore.javax.sql;

import com.borland.datastore.jdbc.LConnection;
import com.borland.javax.sql.DataSourceProperties;

public class JXALocal extends JXA {

   JXALocal(final LConnection con, final DataSourceProperties properties) {
      super(properties);
      super.bindConnection(con.xaInit());
   }

}
