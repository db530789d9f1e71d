/*
 * Modal dialog that shows a text snapshot of the locks held in one DataStore file.
 * setDataStoreFileName stores the file name, labels the snapshot with that name and the current
 * time, and opens a DataStoreConnection to write a lock dump into the text area through a
 * VerifierStreamHandler. It then closes the connection and repacks the dialog. Refresh repeats
 * this with the stored name, and Close disposes of the dialog. The constructor must create every
 * component before initUi, which only configures and arranges them.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.DataStoreConnection;
import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.dsx.VerifierStreamHandler;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LockDialog extends JDialog {

    String fileName;

    JPanel mainPanel = new JPanel();
    JPanel buttonPanel;
    JLabel fileLabel;
    JLabel timestampLabel;
    JLabel headerLabel;
    JTextArea lockTextArea;
    JButton refreshButton;
    JButton closeButton;
    JScrollPane scrollPane;
    GridBagLayout contentLayout;
    GridBagLayout panelLayout;




    /**
     * Reuses the name from the last setDataStoreFileName call; before any such call that name is
     * null.
     */
    void onRefresh(ActionEvent e) {
        setDataStoreFileName(fileName);
    }
    void onClose(ActionEvent e) {
        dispose();
    }

    void initUi() throws Exception {
        mainPanel.setLayout(panelLayout);
        refreshButton.setText(Res.bundle.getString(ResIndex.Refresh));
        refreshButton.addActionListener( new ActionListener() {
            private final LockDialog dialog = LockDialog.this;

            public void actionPerformed(ActionEvent e) {
                dialog.onRefresh(e);
            }
        });
        closeButton.setText(Res.bundle.getString(ResIndex.Close));
        closeButton.addActionListener( new ActionListener() {
            private final LockDialog dialog = LockDialog.this;

            public void actionPerformed(ActionEvent e) {
                dialog.onClose(e);
            }
        });

        // Disabled so the dump cannot be edited; it is display-only output.
        lockTextArea.setEnabled(false);

        // Fixes the starting size of the dump area at 200 by 125 for pack(), whatever the length
        // of the text.
        scrollPane.setPreferredSize(new Dimension(200, 125));


        headerLabel.setText(Res.bundle.getString(ResIndex.Locks));


        buttonPanel.add(refreshButton);
        buttonPanel.add(closeButton);


        // layout the dialog
        getContentPane().setLayout(contentLayout);
        getContentPane().add(mainPanel,     new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // gridy, not the order of the add calls, sets the rows: file label in row 0, timestamp in
        // 1, header in 2, dump in 3 and buttons in 4. Only the dump row takes extra height.
        mainPanel.add(fileLabel,    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        mainPanel.add(scrollPane,   new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        scrollPane.getViewport().add(lockTextArea, null);


        mainPanel.add(buttonPanel,    new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(headerLabel,    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(timestampLabel,                           new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    }

    public void setDataStoreFileName(String dataStoreFileName) {
        this.fileName = dataStoreFileName;
        // Cleared first, so a dump that fails leaves an empty area instead of the previous
        // snapshot.
        this.lockTextArea.setText("");

        // Exceptions are swallowed, so a failed open or dump still leaves the new labels showing
        // above an empty or partial text area.
        try {
            fileLabel.setText(Res.bundle.format(ResIndex.DatabaseLabel, dataStoreFileName));
            timestampLabel.setText(Res.bundle.format(ResIndex.SnapshotTime, new Date(System.currentTimeMillis())));

            DataStoreConnection con = new DataStoreConnection();

            con.setFileName(dataStoreFileName);
            con.setUserName("LockDialog");
            con.open();
            VerifierStreamHandler vsh = new VerifierStreamHandler(this.lockTextArea, this, 50000);
            con.dumpLocks(vsh);
            con.close();

        } catch (Exception ex) {
        }

        // Runs on every call, so a refresh can resize the dialog to fit its new label text.
        pack();
    }

    public LockDialog(Frame parent) {
        // The third argument makes the dialog modal, so show() blocks its caller until the dialog
        // closes.
        super(parent, Res.bundle.getString(ResIndex.LocksSnapshot), true);

        panelLayout = new GridBagLayout();
        scrollPane = new JScrollPane();
        closeButton = new JButton();
        refreshButton = new JButton();
        lockTextArea = new JTextArea();
        fileLabel = new JLabel();
        headerLabel = new JLabel();
        timestampLabel = new JLabel();
        contentLayout = new GridBagLayout();
        buttonPanel = new ButtonStrip();

        try {
            initUi();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
