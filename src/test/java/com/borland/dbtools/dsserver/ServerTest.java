/*
 * Runs the dsserver Server in a JVM of its own to check help output, option errors, and a headless
 * serve-then-shutdown cycle over a remote JDBC connection. It also drives DatabasesPanel in
 * process against DataStoreServer instances. The start and run helpers build the java command from
 * the running JVM's home and the location Server was loaded from. run reads all output before
 * waiting for the exit code.
 */
package com.borland.dbtools.dsserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.borland.datastore.jdbc.DataStoreServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {

  /** Starts the server program as its user does, in a JVM of its own. */
  private static Process start(String... options) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The child's class path is the directory or jar that Server was loaded from, and headless
    // mode means the child needs no display.
    String classes = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    List<String> command = new ArrayList<>(List.of(java, "-Djava.awt.headless=true", "-cp", classes,
                                                   Server.class.getName()));
    command.addAll(List.of(options));
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  /** Runs the server program as its user does; returns its exit code and then its output. */
  private static String[] run(String... options) throws Exception {
    Process process = start(options);
    InputStream in = process.getInputStream();
    // Output is drained before waitFor, because stderr is merged into stdout and a child that
    // fills the pipe would block and never exit.
    String output = new String(in.readAllBytes());
    return new String[] {Integer.toString(process.waitFor()), output};
  }

  @Test
  void helpPrintsTheUsageAndExits() throws Exception {
    String[] result = run("/?");
    assertEquals("1", result[0]);
    assertTrue(result[1].contains("Usage: java com.borland.dbtools.dsserver.Server [options]"), result[1]);
    assertTrue(result[1].contains("-port=<number>"), result[1]);
  }

  @Test
  void unknownOptionOrBadPortIsRefused() throws Exception {
    String[] result = run("-bogus");
    assertEquals("1", result[0]);
    assertEquals("Unrecognized option: -bogus", result[1].trim());
    assertEquals("Unrecognized option: -port=abc", run("-port=abc")[1].trim());
  }

  /** -ui=none serves remote clients on its port until -shutdown with that port stops it. */
  @Test
  void headlessServerServesUntilShutdown(@TempDir Path dir) throws Exception {
    int port;
    // Binding port 0 makes the OS pick a free port, and the socket is closed again so the server
    // can bind that port itself.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Process server = start("-ui=none", "-port=" + port);
    try {
      Properties p = new Properties();
      p.setProperty("user", "tester");
      String url = "jdbc:borland:dsremote://localhost/" + dir.resolve("s.jds") + ";create=true;port=" + port;
      Connection c = null;
      // The server process starts asynchronously, so connecting is retried every 100 ms. After the
      // 101st failure (i == 100) the last SQLException is rethrown, about ten seconds in all.
      for (int i = 0; c == null; i++) {
        try {
          c = DriverManager.getConnection(url, p);
        } catch (SQLException ex) {
          if (i == 100)
            throw ex;
          Thread.sleep(100);
        }
      }
      try (Statement s = c.createStatement()) {
        s.executeUpdate("CREATE TABLE t (k INT)");
        assertEquals(1, s.executeUpdate("INSERT INTO t VALUES (1)"));
      }
      c.close();
      // The shutdown client is its own JVM on the same port, and run waits for it. After that, the
      // server process has 20 seconds to exit.
      run("-shutdown", "-port=" + port);
      assertTrue(server.waitFor(20, TimeUnit.SECONDS));
    } finally {
      // Kills the server process if an assertion or the connection loop failed before it exited.
      server.destroy();
    }
  }

  /** Startup gives the databases tab a new server: the old server's databases and counts go. */
  @Test
  void newServerClearsTheDatabasesList() throws Exception {
    DatabasesPanel panel = new DatabasesPanel();
    // The row goes into the data set reached through the static ServerDataModule accessors, and
    // the count is read through the same accessor. That count shows whether setDataStoreServer
    // cleared it.
    ServerDataModule.getDatabasesDataSet().open();
    DatabasesDataSetRowIterator row = ServerDataModule.getDataModule().getDatabasesRowIterator();
    row.insertRow();
    row.setDatabase("old.jds");
    row.setUseCount(1);
    row.post();
    panel.setDataStoreServer(new DataStoreServer());
    assertEquals(0, ServerDataModule.getDatabasesDataSet().getRowCount());
  }

  /** File | Shutdown with remote clients connected: the window's panels hear their disconnects. */
  @Test
  void shutdownWithClientsConnectedEnds(@TempDir Path dir) throws Exception {
    DataStoreServer server = new DataStoreServer();
    try (ServerSocket s = new ServerSocket(0)) {
      server.setPort(s.getLocalPort());
    }
    // Connect reports are on and a panel is attached before start, so the three client connections
    // and their ends at shutdown pass through that panel.
    server.setReportConnect(true);
    new DatabasesPanel().setDataStoreServer(server);
    server.start();
    Properties p = new Properties();
    p.setProperty("user", "u");
    Connection[] clients = new Connection[3];
    for (int i = 0; i < clients.length; i++)
      clients[i] = DriverManager.getConnection("jdbc:borland:dsremote://localhost/" + dir.resolve("s.jds")
                                               + ";create=true;port=" + server.getPort(), p);
    // assertTimeoutPreemptively runs shutdown on another thread and fails after 20 seconds. The
    // clients are never closed, so a shutdown that hangs on them fails the test instead of
    // blocking it.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> server.shutdown());
  }
}
