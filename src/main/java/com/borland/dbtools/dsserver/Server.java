package com.borland.dbtools.dsserver;

import com.borland.datastore.jdbc.DataStoreServer;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbtools.common.Help;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Server {

  DataStoreServer dataStoreServer;
  private static Server instance;
  private ServerFrame frame;
  private int port = DataStoreServer.DEFAULT_PORT;
  private String tempDir;
  private String lookAndFeel;
  private boolean standalone;
  private boolean shutdownRequested;
  private String helpDir;

  private static final boolean reportUnrecognizedOption(String option) {
    System.out.println(Res.a.format(33, option));
    return false;
  }

  private static final boolean printHelp() {
    System.out.println(Res.a.getString(18));
    System.out.println(Res.a.getString(2));
    System.out.println(Res.a.getString(6));
    System.out.println(Res.a.getString(32));
    System.out.println(Res.a.getString(19));
    System.out.println(Res.a.getString(24));
    System.out.println(Res.a.getString(26));
    System.out.println(Res.a.getString(8));
    System.out.println(Res.a.getString(68));
    System.out.println(Res.a.getString(14));
    System.out.println(Res.a.getString(29));
    System.out.println(Res.a.getString(36));
    System.out.println(Res.a.getString(22));
    System.out.println(Res.a.getString(10));
    return false;
  }

  boolean stopServer() {
    if (dataStoreServer != null && dataStoreServer.isAlive()) {
      dataStoreServer.shutdown();
      while (dataStoreServer.isAlive()) {
        try {
          Thread.sleep(100);
        }
        catch (Exception ex) {}
      }
      return true;
    }
    return false;
  }

  private final boolean parseArgs(String args[]) {
    lookAndFeel = UIManager.getSystemLookAndFeelClassName();
    for (int ii = 0; ii < args.length; ++ii) {
      String option = args[ii];
      if (option.equals("?"))
        return printHelp();
      char firstChar = option.length() == 0 ? '\u0000' : option.charAt(0);
      if (firstChar == '-' || firstChar == '/') {
        option = option.substring(1);
        if (option.equals("?") || option.equals("help") || option.equals("h"))
          return printHelp();
        else if (option.startsWith("p=") || option.startsWith("port=")) {
          try {
            port = Integer.parseInt(option.substring(option.indexOf('=') + 1));
          }
          catch (Exception ex) {
            return reportUnrecognizedOption(args[ii]);
          }
        }
        else if (option.startsWith("ui=")) {
          String uiType = option.substring(3);
          if (uiType.equals("none"))
            lookAndFeel = null;
          else if (uiType.equals("windows"))
            lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
          else if (uiType.equals("motif"))
            lookAndFeel = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
          else if (uiType.equals("metal"))
            lookAndFeel = "javax.swing.plaf.metal.MetalLookAndFeel";
          else if (uiType.equals("none"))
            lookAndFeel = null;
          else
            lookAndFeel = uiType;
        }
        else if (option.startsWith("t=") || option.startsWith("temp="))
          tempDir = option.substring(option.indexOf('=') + 1);
        else if (option.startsWith("d=") || option.startsWith("doc=")) {
          int idx = option.indexOf("=") + 1;
          if (idx < option.length())
            helpDir = option.substring(idx);
        }
        else if (option.startsWith("shutdown"))
          shutdownRequested = true;
        else
          return reportUnrecognizedOption(args[ii]);
      }
      else
        return reportUnrecognizedOption(args[ii]);
    }
    if (lookAndFeel != null) {
      try {
        UIManager.setLookAndFeel(lookAndFeel);
      }
      catch (Exception ex) {
        System.out.println(lookAndFeel);
        ex.printStackTrace();
        return reportUnrecognizedOption("-ui=" + lookAndFeel);
      }
    }
    return true;
  }

  void onFrameClosed() {
    frame = null;
    if (standalone)
      System.exit(0);
  }

  private void showFrame(ServerFrame frame, boolean iconified) {
    frame.pack();
    if (iconified)
      frame.setState(java.awt.Frame.ICONIFIED);
    frame.setVisible(true);
  }

  private final void createFrame(final boolean visible) throws Exception {
    frame = new ServerFrame(port, tempDir, this);
    DBExceptionHandler.getInstance().setAllowExit(false);
    Help.setHelpDir(helpDir);
    if (SwingUtilities.isEventDispatchThread())
      showFrame(frame, visible);
    else
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          showFrame(frame, visible);
        }
      });
  }

  private final void startServer() throws Exception {

    if (shutdownRequested) {
      DataStoreServer.shutdown(port);
      System.exit(1);
    }
    else if (lookAndFeel != null) {
      instance = this;
      createFrame(false);
    }
    else {
      instance = this;
      dataStoreServer = new DataStoreServer();
      dataStoreServer.setPort(port);
      dataStoreServer.setTempDir(tempDir);
      dataStoreServer.start();
    }
  }

  public void handleError(Throwable ex) {
    DBExceptionHandler.handleException(null, frame, ex, true);
  }

  /**
   * Shows the server frame, creating it if there is none yet, or restores
   * and focuses the existing one.
   */
  public void invoke() {
    try {
      if (frame == null)
        createFrame(false);
      else {
        if (frame.getState() == ServerFrame.ICONIFIED)
          frame.setState(ServerFrame.NORMAL);
        frame.requestFocus();
      }
    }
    catch (Exception ex) {
      handleError(ex);
    }
  }

  public static void cleanup(boolean clean) {
    if (instance != null)
      instance.dataStoreServer.shutdown(clean);
  }

  public static void main(String args[]) throws Exception {
    Server server = new Server();
    server.standalone = true;
    if (args == null || server.parseArgs(args))
      server.startServer();
    else
      System.exit(1);
    if (System.getProperty("launcher.signalhandler.installed") != null)
      server.dataStoreServer.joinServer();
  }

}
