/*
 * Shows, in a read-only table, one row per database file reported by a DataStoreServer, with a use
 * count, plus a button that opens a lock snapshot for the selected row. setDataStoreServer
 * attaches the panel as a listener to both the server and the shared databases data set that
 * ServerDataModule provides, and detaches it from any previous server. serverStatusMessage adds to
 * a file's count on status code 4 and subtracts from it on code 5. Each data change then queues a
 * check on the Swing event thread that enables the button only while rows exist.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.jdbc.DataStoreServer;
import com.borland.datastore.jdbc.ServerStatusEvent;
import com.borland.datastore.jdbc.ServerStatusListener;
import com.borland.dbswing.DBUtilities;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadWriteRow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class DatabasesPanel extends JPanel implements DataChangeListener, ServerStatusListener, ActionListener {
    DataStoreServer server;
    ServerDataModule dataModule;
    JdbTable table;
    JButton lockButton;
    JScrollPane tableScrollPane = new TableScrollPane();

    GridBagLayout layout = new GridBagLayout();

    /**
     * Needs the constructor to have created table and lockButton first. The button starts disabled
     * and stays so until a data change event arrives. ResIndex here resolves to the dsserver
     * class, which is in the same package.
     */
    void initUi() throws Exception {
        dataModule = ServerDataModule.getDataModule();
        table.setDataSet(ServerDataModule.getDatabasesDataSet());
        table.setEditable(false);
        lockButton.addActionListener(this);
        setLayout(layout);
        lockButton.setEnabled(false);
        lockButton.setText(Res.bundle.getString(ResIndex.ShowLocks));
        // Row 0 holds the table, which takes all extra width and height; row 1 holds the button at
        // its natural size.
        add(tableScrollPane,     new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        tableScrollPane.getViewport().add(table, null);
        add(lockButton,    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    void showLockDialog() {
        JTable t = table;
        // The selection check only confirms that some row is selected. The name comes from the
        // module's row iterator, so the dialog opens for whichever row that iterator is on. Any
        // exception means no dialog appears.
        if (t.getSelectedRow() != -1) {
            try {
                String database = dataModule.getDatabasesRowIterator().getDatabase();

                // LockDialog is modal, so show() returns only after the user closes the dialog.
                LockDialog dialog = new LockDialog(DBUtilities.getFrame(this));
                dialog.setDataStoreFileName(database);
                dialog.setLocationRelativeTo(this);
                dialog.show();
            } catch (Exception ex) {
            }
        }
    }

    void updateLockButton() {
        // Swing components should be changed on the event dispatch thread, and data change events
        // can arrive on another thread, so the update is queued there instead of run in place.
        SwingUtilities.invokeLater(new Runnable() {
            private final DatabasesPanel panel = DatabasesPanel.this;
            public void run() {
                try {
                    // For example, zero rows disables the button and three rows enables it; any
                    // failure while counting also leaves it disabled.
                    panel.lockButton.setEnabled(ServerDataModule.getDatabasesDataSet().getRowCount() > 0);

                } catch (Exception ex) {
                    panel.lockButton.setEnabled(false);
                }
            }
        });

    }

    public void postRow(DataChangeEvent event) {
        updateLockButton();
    }

    public void dataChanged(DataChangeEvent event) {
        updateLockButton();
    }


    public DatabasesPanel() {
        lockButton = new JButton();
        table = new JdbTable();
        try {
            initUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized so that two status events cannot interleave the locate, count update and post
     * steps for the same file. The data set is opened on demand here, because a status event can
     * arrive before anything else has opened it; a failure to open is ignored and the later steps
     * may then fail.
     */
    public synchronized void serverStatusMessage(ServerStatusEvent event) {
        try {
            if (!ServerDataModule.getDatabasesDataSet().isOpen())
                ServerDataModule.getDatabasesDataSet().open();
        } catch (Exception ex) {

        }

        DatabasesDataSetRowIterator iterator = dataModule.getDatabasesRowIterator();
        switch (event.getStatusCode()) {
            case 4:
                try {
                    // see if this database is already logged

                    ReadWriteRow row = new DataRow(
                            ServerDataModule.getDatabasesDataSet(),
                            "database");

                    row.setString("database", event.getServerConnection().getFileName());

                    // A one-column DataRow holding just the file name acts as the search key. The
                    // code that follows updates the count through the iterator, so it depends on
                    // that iterator being on the matched row. A file reported twice goes from a
                    // new row with count 1 to count 2.
                    if (ServerDataModule.getDatabasesDataSet().locate(row, 32)) {
                        iterator.setUseCount(iterator.getUseCount() + 1);
                        iterator.post();
                    } else {
                        iterator.insertRow();
                        iterator.setDatabase(event.getServerConnection().getFileName());
                        iterator.setUseCount(1);
                        iterator.post();
                    }
                } catch (Exception ex) {
                }
                break;
            case 5:
                try {

                    // see if this database is already logged

                    ReadWriteRow row = new DataRow(
                            ServerDataModule.getDatabasesDataSet(),
                            "database");

                    row.setString("database", event.getServerConnection().getFileName());


                    // Reverses code 4: a count of 2 becomes 1 and is posted, while a count of 1
                    // would reach 0, so the row is deleted instead. A file with no row is ignored.
                    if (ServerDataModule.getDatabasesDataSet().locate(row, 32)) {
                        int count = iterator.getUseCount() - 1;
                        if (count>0) {
                            iterator.setUseCount(count);
                            iterator.post();
                        } else {
                            iterator.deleteRow();
                        }
                    }
                    break;
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }

    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == lockButton) {
            showLockDialog();
        }
    }

    /**
     * The old server and data set listeners are removed before the rows are cleared, so counts
     * from the previous server neither linger nor trigger this panel's callbacks. Rows are cleared
     * only if the data set is already open. A null server leaves the panel attached to nothing.
     */
    public void setDataStoreServer(DataStoreServer server) {
        if (this.server != null) {
            this.server.removeServerStatusListener(this);
            ServerDataModule.getDatabasesDataSet().removeDataChangeListener(this);
        }

        this.server = server;

        try {
            if (ServerDataModule.getDatabasesDataSet().isOpen())
                ServerDataModule.getDatabasesDataSet().deleteAllRows();
        } catch (Exception ex) {

        }

        if (this.server != null) {
            this.server.addServerStatusListener(this);
            ServerDataModule.getDatabasesDataSet().addDataChangeListener(this);
        }
    }

}
