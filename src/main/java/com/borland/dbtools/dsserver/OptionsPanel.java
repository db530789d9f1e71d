/*
 * Form that shows a DataStoreServer's port, temporary directory and status log directory, each in
 * a text field. setDataStoreServer fills the fields from the server, or blanks and disables them
 * when given null. The two browse buttons open directory-only choosers that write the chosen path
 * into their field. The panel only reads from the server: callers take the edited values back
 * through getPort and the text field getters.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.jdbc.DataStoreServer;
import com.borland.dbtools.common.NumericFilterDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class OptionsPanel extends JPanel {

    JLabel portLabel;
    JTextField portField;

    JLabel tempDirLabel;
    JTextField tempDirField;
    JButton tempDirButton;

    /**
     * The same icon is used on both browse buttons.
     */
    private ImageIcon dotDotDotIcon;

    JLabel statusLogLabel;
    JTextField statusLogField;
    JButton statusLogButton;


    GridBagLayout layout = new GridBagLayout();

    /**
     * Only an approved choice replaces the field; cancelling leaves the current text as it was.
     * The field itself is not enabled or disabled here.
     */
    void onBrowseStatusLog(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(Res.bundle.getString(ResIndex.StatLogTitle));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            getStatusLogTextField().setText(chooser.getSelectedFile().toString());
        }
    }

    void onBrowseTempDir(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(Res.bundle.getString(ResIndex.TempDirTitle));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            getTempDirTextField().setText(chooser.getSelectedFile().toString());
        }
    }


    /**
     * Needs the constructor to have created the components and loaded the icon first, or these
     * calls fail.
     */
    void initUi() throws Exception {
        portLabel.setText(Res.bundle.getString(ResIndex.Port));
        setLayout(layout);
        tempDirLabel.setText(Res.bundle.getString(ResIndex.TempDir));
        tempDirButton.setIcon(dotDotDotIcon);
        tempDirButton.addActionListener(new ActionListener() {
            private final OptionsPanel panel = OptionsPanel.this;

            public void actionPerformed(ActionEvent e) {
                panel.onBrowseTempDir(e);
            }
        });

        statusLogLabel.setText(Res.bundle.getString(ResIndex.StatLogDir));
        statusLogButton.setIcon(dotDotDotIcon);
        statusLogButton.addActionListener(new ActionListener() {
            private final OptionsPanel panel = OptionsPanel.this;

            public void actionPerformed(ActionEvent e) {
                panel.onBrowseStatusLog(e);
            }
        });

        // Rows 0 to 2 each hold a label, a field and, for the two directories, a browse button.
        // Only the temp directory field has a horizontal weight, so column 1 takes all extra
        // width, and the other fields stretch with it because they fill horizontally.
        add(portLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(8, 8, 0, 0), 0, 0));
        add(portField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(8, 4, 0, 0), 0, 0));
        add(tempDirLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(4, 8, 0, 0), 0, 0));
        add(tempDirField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(4, 4, 0, 0), 0, 0));
        add(tempDirButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(4, 4, 0, 8), 0, 0));
        add(statusLogLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(4, 8, 0, 0), 0, 0));
        add(statusLogField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(4, 4, 0, 0), 0, 0));
        add(statusLogButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
                        , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(4, 4, 0, 8), 0, 0));
        // The empty panel in row 3 takes all extra height, which keeps the three rows packed at
        // the top.
        add(new JPanel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setDataStoreServer(DataStoreServer server) {

        if (server != null) {
            setEnabled(true);
            // Converts the int port to text; a port of 2508 shows as "2508".
            getPortTextField().setText(server.getPort() + "");
            getTempDirTextField().setText(server.getTempDir());
            getStatusLogTextField().setText(server.getStatusLogDir());
        } else {
            // A null server disables and blanks every field. A later non-null server refills the
            // fields and enables them again.
            setEnabled(false);
            getPortTextField().setText("");
            getTempDirTextField().setText("");
            getStatusLogTextField().setText("");
        }
    }

    /**
     * Parses the field as it stands. Empty text, which a null server leaves behind, makes
     * Integer.parseInt throw NumberFormatException; for example, "2508" returns 2508.
     */
    public int getPort() {
        return Integer.parseInt(getPortTextField().getText());
    }


    public JTextField getStatusLogTextField() {
        return statusLogField;
    }

    public JTextField getTempDirTextField() {
        return tempDirField;
    }

    public JTextField getPortTextField() {
        return portField;
    }

    /**
     * Passes the flag to the three fields and both browse buttons; the labels are left as they
     * are.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getPortTextField().setEnabled(enabled);
        getTempDirTextField().setEnabled(enabled);
        tempDirButton.setEnabled(enabled);
        getStatusLogTextField().setEnabled(enabled);
        statusLogButton.setEnabled(enabled);
    }

    public OptionsPanel() {

        portLabel = new JLabel();
        // Built with a NumericFilterDocument as its document model, empty starting text and zero
        // columns, so its width comes from the layout.
        portField = new JTextField(new NumericFilterDocument(), "", 0);
        tempDirLabel = new JLabel();
        tempDirField = new JTextField();
        tempDirButton = new JButton();
        statusLogLabel = new JLabel();
        statusLogField = new JTextField();
        statusLogButton = new JButton();

        // The path is resolved relative to this class's package, giving image/dotdotdot.gif under
        // com/borland/dbtools/dsserver.
        dotDotDotIcon = new ImageIcon(getClass().getResource("image/dotdotdot.gif"));


        try {
            initUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
