/*
 * Places a LogViewer over the whole panel to show a DataStoreServer's status log.
 * setDataStoreServer points the viewer at a file prefix inside the server's status log directory,
 * or shuts the viewer down when the server is null. Auto refresh starts off; activated turns it on
 * and deactivated turns it off again.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.jdbc.DataStoreServer;
import com.borland.dbtools.common.LogViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JPanel;

public class EventsPanel extends JPanel {

    LogViewer logViewer = new LogViewer();
    DataStoreServer server;

    BorderLayout layout = new BorderLayout();
    void initUi() throws Exception {
        // The small preferred size lets the surrounding layout, not the log content, decide how
        // big the viewer is.
        logViewer.setPreferredSize(new Dimension(50, 50));

        logViewer.setAutoRefresh(false);

        setLayout(layout);
        add(logViewer, java.awt.BorderLayout.CENTER);

    }

    public void deactivated() {
        logViewer.setAutoRefresh(false);
    }

    public void activated() {
        logViewer.setAutoRefresh(true);
    }

    public void setDataStoreServer(DataStoreServer server) {
        this.server = server;

        if (this.server != null) {
            // For a status log directory of /var/log on Unix, this yields
            // /var/log/datastoreserver_log_, a prefix that ends without a suffix or file
            // extension.
            String logFile = server.getStatusLogDir() + File.separator + "datastoreserver_log_";
            logViewer.setLogFile(logFile);
        } else {
            logViewer.shutDown();
        }
    }

    public EventsPanel() {
        try {
            initUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
