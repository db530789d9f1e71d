package com.borland.datastore.jdbc;

import com.borland.datastore.BlockStream;
import com.borland.dx.dataset.Designable;
import com.borland.jb.util.EventMulticaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Runnable Server for JDataStore DataFiles in a multi-client environment.
 */
public class DataStoreServer implements Designable, ServerStatusListener, Runnable {

	private int maxLogSize = 50000;

	synchronized ServerConnection connectionAt(int i) { return connections[i]; }

	/**
   * Return true if thread running for this server.
   */
	public final boolean isAlive(){
		return serverThread==null?false:serverThread.isAlive();
	}

  public synchronized int getSoTimeout() throws IOException {
  	return soTimeout;
  }

  public synchronized void setSoTimeout(int t){
  	soTimeout = t;
  }

	/**
	 * Constructs a Server that listens on the DEFAULT_PORT.
	  * @see DataStoreDriver#connect
	 */
	public DataStoreServer(){
  	// Only server errors (flag 1) are reported by default.
  	reportFlags = 1;
    soTimeout=0;
	}

	/**
	 * After DataStoreServer object has been instantiated via the no-args constructor,
	 * the start method can be used to start the server.
	 */
	public synchronized void start(){
		if (serverSocket==null){
			shuttingDown = false;
			startupError = null;
			serverThread = new Thread(this, "DataStoreServer");
			serverThread.start();
			// Waits until run() has opened the socket, or fails with the startup error; the wait
			// is polled every second in case the notify came before the wait.
			while(serverSocket==null){
				synchronized(connections){
					if (startupError!=null)
						throw new RuntimeException(startupError.getMessage());
					try {
						// run() notifies on connections after the socket is ready, so the same
						// monitor is used here.
						connections.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	private final File findLogFile() throws Exception {
		String dname = getStatusLogDir();
		File d=BlockStream.getAbsoluteFile(dname);
		d.mkdirs();
		File f = d;
		String logBase = SERVER_LOG_NAME;
		int len = logBase.length();
		if(f != null) {
			// Only names made of SERVER_LOG_NAME plus a numeric index are listed; the index starts
			// at offset len.
			String fileNames[]=f.list(new LogFileFilter(len));
			if(fileNames == null || fileNames.length == 0) {
				// With no logs yet, start at index 0, padded to ten digits to match the rotation
				// code.
				f = new File(new File(f, SERVER_LOG_NAME + "0000000000").getAbsolutePath());
			} else {
				final int n = fileNames.length;
				String topFile = fileNames[0];
				for(int i = 1 ; i < n ; ++i) {
					String s = fileNames[i];
					// Indexes are compared numerically, so "...0000000010" beats "...0000000009"
					// independent of list order.
					if(Integer.parseInt(s.substring(len)) > Integer.parseInt(topFile.substring(len))) {
						topFile = s;
					}
				}
				// continue in the log file with the highest index
				f = new File(new File(d, topFile).getAbsolutePath());
			}
		}
		return(f);
	}

	private final void closeLogFile(){
		if (logWriter==null)
			return;
		try{
			logWriter.close();
		}finally {
			logWriter = null;
			logFile = null;
		}
	}

	private final void openLogFile(){

		if (logWriter != null)
			return;
		try {
			logFile = findLogFile();
			if(logFile != null) {
				// Opened in append mode so a restarted server continues the newest log.
				logWriter = new PrintWriter(new FileOutputStream(logFile.getPath(), true));
			}
		}
		catch (Exception ex) {
			// Code 6 is dispatched only if its bits are set in reportFlags.
			reportStatus(6, null, this, ex);
			logWriter = null;
			logFile = null;
		}
	}


	final static int CONNECTION_GROW_STEP = 10;

	private Throwable startupError;
	private ServerConnection[] connections = new ServerConnection[CONNECTION_GROW_STEP];
	private Thread serverThread;
	private ServerSocket serverSocket;
  private int port = DEFAULT_PORT;
	private int reportFlags;
	private EventMulticaster statusListeners;
	private  boolean logStatusEvents ;
	private File logFile;
	private PrintWriter logWriter;
	private String statusLogDir;
	private String tempDir;
	private boolean shuttingDown;
  private int soTimeout;

	/**
	 * Server status file name. Log files will look like {SERVER_LOG_NAME}NNNNNNNNNN
	 */
	public static final String SERVER_LOG_NAME = "datastoreserver_log_";

	/**
	 * Default TCP port for the Server: <B>2508</B> (<i>declared public final static</i>).
	 */
	public static final int DEFAULT_PORT = 2508;

  /**
   * Returns true if the report connect status code is set.
	 * @return true, if the connect report flag is set
   */
	public final boolean isReportConnect(){
		// Connect reporting uses bit 4, while setReportConnect sets code 5 (bits 4 and 1), so
		// turning it off also clears server error reporting.
		return ((reportFlags & 4)!=0);
	}

  /**
   * Sets the report connect status code.
   */
	public final void setReportConnect(boolean c){
		setReportFlag(5, c);
	}

  /**
   * Returns true if the report connect status error code is set.
   */
	public final boolean isReportConnectError(){
		return ((reportFlags & 2)!=0);
	}

  /**
   * Sets the report connect status error code
   */
	public final void setReportConnectError(boolean c){
		setReportFlag(2, c);
	}

  /**
   * Returns true if the report server error status code is set. <emphasis>This is
   * the default for the server.</emphasis>
   */
	public final boolean isReportServerError(){
		return ((reportFlags & 1)!=0);
	}

  /**
   * Sets the report server error status code.
   */
	public final void setReportServerError(boolean c){
		setReportFlag(1, c);
	}

	private final void setReportFlag(int code, boolean doit){
		if (doit)
			reportFlags |= code;
		else reportFlags &= ~code;
	}

  /**
   * Returns ServerConnection objects currently in existence.
   * @return the connection objects
   */
	public final Vector getServerConnections(){
		ServerConnection[] coa = connections;
		Vector v = new Vector();
		// Index 0 is never used; addConnection assigns slots from 1.
		for(int i=1; i<coa.length; i++)
			if (coa[i]!=null)
				v.addElement(coa[i]);

		return v;
	}

  /**
   * Closes all ServerConnections for this server. This does not shutdown
   * the server port. Any current connections are closed.
   */
	public final void closeConnections(){
		ServerConnection[] coa = connections;
		for(int i=1; i<coa.length; i++)
			if (coa[i]!=null){
				coa[i].close();
			}
	}

	final void reportStatus(int code, ServerConnection conn, Object source, Throwable ex) {
		// code is used as a bit mask against reportFlags, so a code sets which flags must be on.
		if (statusListeners != null && (reportFlags & code) != 0) {
			statusListeners.dispatch(new ServerStatusEvent(code, conn, source, ex));
		}
	}

	public void run(){
		boolean logStatus = false;
		try{
			serverSocket = new ServerSocket(port);
			if (isLogStatusEvents()){
				addServerStatusListener(this);
				logStatus = true;
				openLogFile();
			}
			// A non-zero timeout makes accept throw InterruptedIOException, which the loop
			// swallows and retries.
			serverSocket.setSoTimeout(soTimeout);

			synchronized(connections) {
				// Wakes start(), which waits on this monitor for serverSocket to be set.
				connections.notifyAll();
			}

			for(;;) {
				try {
					Socket s = serverSocket.accept();

					// stopAccepting sets this flag then connects once to itself; that connection
					// is closed and ends the loop.
					if (shuttingDown) {
						if (s != null) {
							s.close();
						}
						break;
					}
					// The ServerConnection is not kept here; it is expected to register itself
					// through addConnection.
					new ServerConnection(new Stream(s),this, tempDir);
				}
				catch (InterruptedIOException e){
				}
			}

			serverSocket.close();
			if (logStatus){
				removeServerStatusListener(this);
				logStatus = false;
				closeLogFile();
			}

			closeConnections();
			serverSocket = null;
		}
		catch (Throwable e){
			// start() polls startupError and rethrows it as a RuntimeException.
			startupError = e;
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException ex) {}
			serverSocket = null;
			reportStatus(1, null, this, e);
			if (logStatus){
				removeServerStatusListener(this);
				logStatus = false;
				closeLogFile();
			}
			closeConnections();
		}
	}

  /**
   * Adds ServerStatusListener to EventMulticaster for report classes.
   * @see #removeServerStatusListener(ServerStatusListener)
   */
	public final void addServerStatusListener(ServerStatusListener t){
	  statusListeners = EventMulticaster.add(statusListeners, t);
	}

  /**
   * Removes ServerStatusListener from EventMulticaster for report classes.
   */
	public final void removeServerStatusListener(ServerStatusListener t){
	  statusListeners = EventMulticaster.remove(statusListeners, t);
	}


	final synchronized void reportDisconnect(ServerConnection c){
		if (statusListeners != null && isReportConnect())
			statusListeners.dispatch(new ServerStatusEvent(5, c, this, null));
	}
	final synchronized void removeConnection(ServerConnection c){
		if (connections[c.connectionIndex]==c)
			connections[c.connectionIndex]=null;
	}
	final void reportConnect(ServerConnection c){
		if (statusListeners != null && isReportConnect())
			statusListeners.dispatch(new ServerStatusEvent(4, c, this, null));
	}

	final synchronized void addConnection(ServerConnection c){
		int i;
		// Reuses the first free slot from 1 up; slot 0 stays empty.
		for(i=1; i<connections.length; i++){
			if (connections[i]==null){
				c.connectionIndex = i;
				connections[i] = c;
				return;
			}
		}
		// When full, grow by CONNECTION_GROW_STEP; i equals the old length, the first new slot,
		// e.g. 10 when growing 10 to 20.
		ServerConnection[] cca = new ServerConnection[connections.length+CONNECTION_GROW_STEP];
		java.lang.System.arraycopy(connections, 0, cca, 0, connections.length);
		connections = cca;
		c.connectionIndex = i;
		connections[i] = c;
	}

  /**
   * Writes the event status to the status log file when status events are logged.
   * Log files will look like {SERVER_LOG_NAME}NNNNNNNNNN; when the current file
   * grows too big, logging continues in a file with the next index.
   * @see ServerStatusEvent
   * @see #setLogStatusEvents(boolean)
   * @see #addServerStatusListener(ServerStatusListener)
   * @param e event to report
   */
	public final void   serverStatusMessage(ServerStatusEvent e){

		// Only this listener writes the log, and only while run() has it open.
		if (null == logWriter){
			return;
		}
		String s = "";
		switch (e.getStatusCode()){
			case 1:
  			s = Res.bundle.getString(12);
				break;
			case 5:
  			s = Res.bundle.getString(7);
				break;
			case 4:
  			s = Res.bundle.getString(15);
				break;
			case 2:
  			s = Res.bundle.getString(26);
			  break;
			default:
  			s = "<Unknown>";
				break;

		}

		logWriter.print("\""+s+"\"");
		logWriter.print(" \""+new Date(System.currentTimeMillis())+"\"");
		// Events without a ServerConnection, such as server errors, log no connection details.
		if (e.getServerConnection() != null) {
			logWriter.print (" \""+ e.getServerConnection().getUserName()+"\"");
			logWriter.print (" \""+e.getServerConnection().getInetAddress().getHostName()+"\"");
			logWriter.println (" \""  + e.getServerConnection().getFileName() + "\"");
		}
		else
			logWriter.println();
		logWriter.flush();

		// have file but is too big, shutdown and create a new file in the same directory.
		if(logFile.length() > maxLogSize) {
			try {
				logWriter.close();
				String oldPath = logFile.getPath();
				String indexString =
					String.valueOf(Integer.parseInt(oldPath.substring(oldPath.length() - 10)) + 1);
				while(indexString.length() < 10) {
					indexString = "0" + indexString;
				}
				logFile = new File(new File(logFile.getParent(), SERVER_LOG_NAME + indexString).getAbsolutePath());
				logWriter = new PrintWriter(new FileOutputStream(logFile.getPath(), true));
			}
			catch (Exception ex) {
				// On failure logging stops; later events return at the null check above.
				logWriter = null;
				logFile = null;
			}
		}
	}

	/**
   * Wait for the server thread to terminate
	 */
	public final void joinServer(){
		try{
			serverThread.join();
		} catch (InterruptedException e) {}
	}

	/**
	 * Simple shutdown that terminates the server.
	  * @see #isAlive()
	 */
	public final void shutdown(boolean join){
		// Only a running server is stopped; join waits for run() to finish closing connections.
		if (serverSocket!=null){
			stopAccepting();
			if (join == true)
				joinServer();
		}
	}

	/**
	 * Simple shutdown that waits for server thread to terminate.
	  * @see #isAlive()
	 */
	public final void shutdown(){
		shutdown(true);
	}

    /**
     * Shuts down the server.
     */
    private final void stopAccepting() {
        shuttingDown = true;

		// create a socket to force the acceptor to exit out of the accept phase
		try {
			// Wakes the blocking accept so the shuttingDown flag is seen.
			Socket s = new Socket("localhost", port);
			s.close();
		}
		catch (IOException ex) {}
    }

    /**
	 * Called from ServerConnection that got a remote shutdown command.
	 * The server is only stopped when the client originates from the
	 * same host as the server.
	 */
	final void shutdownFromLocal(ServerConnection c) throws SQLException {
		String lca = c.getInetAddress().getHostAddress();
		// Only an IPv4 loopback peer address stops the server; other local addresses do not.
		if (lca.equals("127.0.0.1")) {
			stopAccepting();
		}
	}


  /**
   * If true, ServerStatusEvents are written to the status log.
   */
	public boolean isLogStatusEvents() {
		return logStatusEvents;
	}

  /**
   * Sets setting for reporting events as status messages.
   */
	public void setLogStatusEvents(boolean b) {
		logStatusEvents = b;
	}


  /**
   * Get name of directory for the default event class to report server events.
   * Default is <b>".jdatastore6"</b> in the users home directory as defined by
   * the user.home property.
   */
	public String getStatusLogDir() {
		if (statusLogDir == null || statusLogDir.length() == 0) {
			Properties p = System.getProperties();
			String homeDir = p.getProperty("user.home");
			return (homeDir + java.io.File.separator + ".jdatastore6");
		}
		return statusLogDir;
	}

  /**
   * Sets directory for the default event class to report server events.
   */
	public void setStatusLogDir(String statusLogDir) {
		this.statusLogDir = statusLogDir;
	}

  /**
   * Directory passed to new server connections for temporary files.
   */
	public String getTempDir() {
		return tempDir;
	}

  /**
   * Sets directory passed to new server connections for temporary files.
   */
	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}


	/**
	 * Specify the listening port for this server. This must be called before
	 * the <code>start()</code> method is called.
	 * @param port the port for the server to listen on.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * The listening port for this server.
	 */
	public int getPort() {
		return this.port;
	}


	public static final void shutdown(int port){
 		Properties info = new Properties();
 		// The shutdownServer property asks the server on the given port to stop; the connection
 		// itself is not used.
 		String url = "jdbc:borland:dsremote://LOCALHOST/na;";
 		info.setProperty("shutdownServer","true");
 	  info.setProperty("port",Integer.toString(port));
 		try{
  		DataStoreDriver.load();
 			DriverManager.getConnection(url, info);
 		} catch (SQLException e){
 				e.printStackTrace();
 		}
	}

	public static final void main(String[] args){
		// Any first argument starting with "-sh" shuts down a server on the default port instead
		// of starting one.
		if (args.length>0 && args[0].startsWith("-sh"))
			shutdown(DataStoreServer.DEFAULT_PORT);
		else {
			DataStoreServer s = new DataStoreServer();
			s.start();
			s.joinServer();
		}
	}
}
