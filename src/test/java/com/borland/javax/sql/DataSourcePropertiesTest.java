package com.borland.javax.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataSourcePropertiesTest {
  /** The url a data source opens: local unless the protocol is "tcp"; port and create go after it. */
  @Test
  void buildsLocalAndRemoteUrls() {
    DataStoreDataSource ds = new DataStoreDataSource();
    ds.setDatabaseName("db.jds");
    assertEquals("jdbc:borland:dslocal:db.jds", ds.buildUrl());
    ds.setNetworkProtocol("tcp");
    ds.setPortNumber(2600);
    ds.setCreate(true);
    assertEquals("jdbc:borland:dsremote://localhost/db.jds;port=2600;create=true", ds.buildUrl());
    ds.setServerName("host");
    ds.setUrl("jdbc:borland:dslocal:other");
    assertEquals("jdbc:borland:dslocal:other;port=2600;create=true", ds.buildUrl());
  }
}
