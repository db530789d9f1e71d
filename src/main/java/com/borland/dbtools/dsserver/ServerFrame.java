/*
 * Main window of the server tool: it builds a Server menu, a Help menu and four tabs (users,
 * events, databases, options), and drives the Server object's DataStoreServer from them.
 * Construction seeds the options tab with the given port and temp directory, builds the UI, and
 * then immediately starts a server from those options, handing it to each panel. The Start and
 * Stop items create or stop that server, and the menu enables only the one that applies. Closing
 * the window detaches the panels, disposes the frame and shuts the server down.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.jdbc.DataStoreServer;
import com.borland.dbtools.common.Help;
import com.borland.dbtools.dsx.DataStoreExplorer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ServerFrame extends JFrame implements MenuListener, ActionListener {

  JLabel messageLabel;

  JMenuItem exitItem;

  /**
   * Null and empty text both become a single space, and other text gets a leading space, so this
   * method never leaves the label with an empty string.
   */
  private void setMessage(String text) {
    if (text == null || text.length() == 0)
      messageLabel.setText(" ");
    else
      messageLabel.setText(" " + text);
  }

  JPanel mainPanel;
  JPanel contentPanel;

  BorderLayout borderLayout;
  UsersPanel usersPanel;
  EventsPanel eventsPanel;
  OptionsPanel optionsPanel;
  DatabasesPanel databasesPanel;
  JTabbedPane tabbedPane;
  /**
   * Holds the events tab while it is selected, or the tab chosen when leaving it. tabChanged uses
   * it to send deactivated once per departure from the events tab.
   */
  Object activeComponent;

  void tabChanged(ChangeEvent ev) {
    Component cmp = tabbedPane.getSelectedComponent();
    // Selecting the events tab calls activated and records it. Leaving it for another tab calls
    // deactivated and records the new tab, after which moves between other tabs do nothing.
    // Example: Users to Events activates, Events to Options deactivates, and Options to Databases
    // does nothing.
    if (cmp instanceof EventsPanel) {
      ((EventsPanel)cmp).activated();
      activeComponent = cmp;
    }
    else if (activeComponent instanceof EventsPanel) {
      ((EventsPanel)activeComponent).deactivated();
      activeComponent = cmp;
    }
  }

  Server server;

  JMenuBar menuBar = new JMenuBar();

  JMenu serverMenu;
  JMenu helpMenu;
  JMenuItem helpItem;
  JMenuItem aboutItem;
  JMenuItem startItem;
  JMenuItem stopItem;
  JMenuItem explorerItem;

  GridBagLayout gridLayout;

  JLabel statusLabel;

  public void closeConnections() {
    // This requires server.dataStoreServer to be non-null; the frame's startServer sets it, and
    // onStop leaves it in place.
    server.dataStoreServer.closeConnections();
  }

  protected void processWindowEvent(WindowEvent evt) {
    // super runs first, so registered listeners, including the constructor's adapter that detaches
    // the panels, handle the closing event before onExit shuts the server down.
    super.processWindowEvent(evt);
    if (evt.getID() == WindowEvent.WINDOW_CLOSING)
      onExit(null);
  }

  private void onHelp(ActionEvent evt) {
    Help.invoke(this, 32);
  }

  TitledBorder titledBorder;

  private void onAbout(ActionEvent evt) {
    ServerFrame_AboutBox dlg = new ServerFrame_AboutBox(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    // Centers the dialog on the frame: a 400x300 frame at (100, 50) with a 200x100 dialog gives
    // (200, 150). A dialog larger than a frame near the screen's top-left would get a negative
    // position, which is clamped to 0.
    int posx = (frmSize.width - dlgSize.width) / 2 + loc.x;
    int posy = (frmSize.height - dlgSize.height) / 2 + loc.y;
    if (posx < 0) posx = 0;
    if (posy < 0) posy = 0;
    dlg.setLocation(posx, posy);
    dlg.setModal(true);
    dlg.show();
  }

  private void onExit(ActionEvent evt) {
    // The server is told to shut down before onFrameClosed. When standalone is true, onFrameClosed
    // calls System.exit, so closeConnections after it runs only when standalone is false.
    dispose();
    server.dataStoreServer.shutdown();
    server.onFrameClosed();
    closeConnections();
  }

  private void onExplorer(ActionEvent evt) {
    // Each call opens a separate explorer instance, and this frame keeps no reference to it.
    DataStoreExplorer dsx = new DataStoreExplorer();
    dsx.setShutDownOnExit(false);
    dsx.show();
  }

  private void onStop(ActionEvent evt) {
    // stopServer blocks, polling every 100 ms until the server thread ends, and returns false when
    // none was running, which leaves the status text unchanged. The options tab is re-enabled
    // either way, so the port or directories can be edited before the next start.
    if (server.stopServer())
      statusLabel.setText(Res.a.getString(4));
    optionsPanel.setEnabled(true);
  }

  private void onStart(ActionEvent evt) {
    startServer();
  }

  private void startServer() {
    // This does nothing while a server is alive, so a repeated Start never creates a second
    // server.
    if (server.dataStoreServer == null || !server.dataStoreServer.isAlive()) {
      server.dataStoreServer = new DataStoreServer();
      server.dataStoreServer.setPort(optionsPanel.getPort());
      // A blank or all-space temp field becomes null. Otherwise the text is passed untrimmed, so "
      // temp " stays " temp ".
      server.dataStoreServer.setTempDir(optionsPanel.getTempDirTextField().getText().trim().length() > 0 ? optionsPanel.getTempDirTextField().getText() : null);
      // Unlike the temp directory, the status log directory is passed exactly as typed, even when
      // empty.
      server.dataStoreServer.setStatusLogDir(optionsPanel.getStatusLogTextField().getText());
      server.dataStoreServer.setReportConnect(true);
      server.dataStoreServer.setReportConnectError(true);
      server.dataStoreServer.setReportServerError(true);
      server.dataStoreServer.setLogStatusEvents(true);
      // Three panels receive the server before start and the events panel after it. The options
      // tab is then disabled while this server runs.
      usersPanel.setDataStoreServer(server.dataStoreServer);
      optionsPanel.setDataStoreServer(server.dataStoreServer);
      databasesPanel.setDataStoreServer(server.dataStoreServer);
      server.dataStoreServer.start();
      eventsPanel.setDataStoreServer(server.dataStoreServer);
      optionsPanel.setEnabled(false);
      statusLabel.setText(Res.a.format(37, new Date(System.currentTimeMillis())));
    }
  }

  /**
   * Every menu item registers this frame as its listener, so the source's identity picks the
   * handler, and an unmatched source is ignored.
   */
  public void actionPerformed(ActionEvent evt) {
    Object source = evt.getSource();
    if (source == startItem)
      onStart(evt);
    else if (source == stopItem)
      onStop(evt);
    else if (source == explorerItem)
      onExplorer(evt);
    else if (source == exitItem)
      onExit(evt);
    else if (source == aboutItem)
      onAbout(evt);
    else if (source == helpItem)
      onHelp(evt);
  }

  public void menuCanceled(MenuEvent evt) {
  }

  public void menuDeselected(MenuEvent evt) {
  }

  public void menuSelected(MenuEvent evt) {
    // This is recomputed each time the Server menu opens, since the server may have started or
    // stopped since the last opening.
    boolean running = server.dataStoreServer != null && server.dataStoreServer.isAlive();
    startItem.setEnabled(!running);
    stopItem.setEnabled(running);
  }

  private void buildUi() throws Exception {
    titledBorder = new TitledBorder("");
    messageLabel.setBorder(BorderFactory.createEtchedBorder());
    setSize(new Dimension(400, 300));
    setTitle(Res.a.getString(63));
    setMessage("");

    contentPanel.setLayout(borderLayout);

    serverMenu.setText(Res.a.getString(50));
    // Each mnemonic is the first character of a single-letter resource entry.
    serverMenu.setMnemonic(Res.a.getString(56).charAt(0));

    startItem.setText(Res.a.getString(28));
    startItem.addActionListener(this);
    startItem.setMnemonic(Res.a.getString(38).charAt(0));
    stopItem.setText(Res.a.getString(31));
    stopItem.addActionListener(this);
    stopItem.setMnemonic(Res.a.getString(13).charAt(0));
    explorerItem.setText(Res.a.getString(67));
    explorerItem.addActionListener(this);
    explorerItem.setMnemonic(Res.a.getString(43).charAt(0));
    exitItem.setText(Res.a.getString(25));
    exitItem.addActionListener(this);
    exitItem.setMnemonic(Res.a.getString(60).charAt(0));
    helpMenu.setText(Res.a.getString(65));
    helpMenu.setMnemonic(Res.a.getString(0).charAt(0));
    helpItem.setText(Res.a.getString(66));
    helpItem.addActionListener(this);
    helpItem.setMnemonic(Res.a.getString(55).charAt(0));
    aboutItem.setText(Res.a.getString(1));
    aboutItem.addActionListener(this);
    aboutItem.setMnemonic(Res.a.getString(64).charAt(0));

    tabbedPane.addChangeListener(new ServerFrameChangeListener(this));

    mainPanel.setLayout(gridLayout);

    serverMenu.add(startItem);
    serverMenu.add(stopItem);
    serverMenu.addSeparator();
    serverMenu.add(explorerItem);
    serverMenu.addSeparator();
    serverMenu.add(exitItem);
    helpMenu.add(helpItem);
    helpMenu.addSeparator();
    helpMenu.add(aboutItem);

    menuBar.add(serverMenu);
    menuBar.add(helpMenu);

    // Only the Server menu is watched, because only its items change enabled state.
    serverMenu.addMenuListener(this);

    setJMenuBar(menuBar);

    getContentPane().add(mainPanel, BorderLayout.CENTER);
    mainPanel.add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

    Class thisClass = getClass();
    // The image path resolves relative to this class's package through getResource.
    ImageIcon icon = new ImageIcon(thisClass.getResource("image/icon.gif"));
    setIconImage(icon.getImage());

    contentPanel.add(tabbedPane, BorderLayout.CENTER);

    // Tab positions follow the add order: users, events, databases, options.
    tabbedPane.add(usersPanel, Res.a.getString(20));
    tabbedPane.add(eventsPanel, Res.a.getString(58));
    tabbedPane.add(databasesPanel, Res.a.getString(17));
    tabbedPane.add(optionsPanel, Res.a.getString(49));
    contentPanel.add(messageLabel, BorderLayout.SOUTH);
    contentPanel.add(statusLabel, BorderLayout.NORTH);

    // This runs last, after every panel is in place, so constructing the frame starts a server
    // using the port and temp directory already written into the options tab.
    startServer();
  }

  public ServerFrame(int port, String tempDir, Server server) {
    serverMenu = new JMenu();
    startItem = new JMenuItem();
    stopItem = new JMenuItem();
    explorerItem = new JMenuItem();
    exitItem = new JMenuItem();
    helpMenu = new JMenu();
    helpItem = new JMenuItem();
    aboutItem = new JMenuItem();
    messageLabel = new JLabel();
    contentPanel = new JPanel();
    mainPanel = new JPanel();
    borderLayout = new BorderLayout();
    tabbedPane = new JTabbedPane();
    usersPanel = new UsersPanel();
    eventsPanel = new EventsPanel();
    optionsPanel = new OptionsPanel();
    databasesPanel = new DatabasesPanel();
    activeComponent = null;
    statusLabel = new JLabel();
    gridLayout = new GridBagLayout();
    // The option fields are filled before buildUi because its final startServer call reads the
    // port and temp directory from them.
    optionsPanel.getPortTextField().setText(port + "");
    optionsPanel.getTempDirTextField().setText(tempDir);
    this.server = server;
    // On closing, the adapter detaches every panel from the server and then removes itself, so a
    // later closing event does not repeat this.
    WindowAdapter wa = new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        eventsPanel.setDataStoreServer(null);
        usersPanel.setDataStoreServer(null);
        databasesPanel.setDataStoreServer(null);
        optionsPanel.setDataStoreServer(null);
        removeWindowListener(this);
      }
    };
    try {
      buildUi();
      // Both steps come after buildUi, so if it throws neither runs, and the exception is only
      // printed.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      addWindowListener(wa);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
