/*
 * Modal about dialog for the server tool, stacking an image, an info label, a read-only license
 * text area and a version panel in one grid column. The constructor registers the license
 * describer, reads the license key, builds the layout (which fills the text from that key) and
 * loads the image. It then binds Escape to close the dialog and packs it.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.JdsLicense;
import com.borland.datastore.JdsLicenseDescriber;
import com.borland.dbtools.common.VersionPanel;
import com.borland.product.LicenseKey;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class ServerFrame_AboutBox extends JDialog {

  JPanel rootPanel = new JPanel();
  BorderLayout rootLayout = new BorderLayout();
  JPanel contentPanel = new JPanel();
  GridBagLayout contentLayout = new GridBagLayout();
  JLabel infoLabel;
  JPanel detailsPanel;
  GridBagLayout detailsLayout;
  JLabel iconLabel;
  JScrollPane scrollPane;
  JTextArea licenseText;
  VersionPanel versionPanel;
  LicenseKey licenseKey;

  void buildUi() throws Exception {
    rootPanel.setLayout(rootLayout);
    detailsPanel.setLayout(detailsLayout);
    contentPanel.setLayout(contentLayout);
    licenseText.setEditable(false);
    infoLabel.setText(Res.a.getString(44));
    // licenseKey must already be read when buildUi runs, because this call formats the text from
    // it.
    updateLicenseText();
    getContentPane().add(rootPanel);
    rootPanel.add(contentPanel, BorderLayout.CENTER);
    // The grid places the image at row 0, where it takes spare space. The details panel is at row
    // 1, the info label at row 2, the scroll pane spans rows 3 to 6, and the version panel starts
    // at row 8.
    contentPanel.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    contentPanel.add(detailsPanel,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    contentPanel.add(infoLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    contentPanel.add(scrollPane, new GridBagConstraints(0, 3, 1, 4, 1, 1
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    scrollPane.getViewport().add(licenseText, null);
    contentPanel.add(versionPanel, new GridBagConstraints(0, 8, 1, 4, 1, 1
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
  }

  void updateLicenseText() {
    String desc = "";
    // With a key, a serial-number line from entry 30 comes first, only when the key string is
    // non-empty. It is followed by the description, licensed name and company through entry 59.
    // For example, key "K1" gives "Serial number: K1" on its own line before the description. With
    // no key, the unlicensed text is placed into entry 39's message.
    if (licenseKey != null) {
      if (licenseKey.getKey().length() > 0)
        desc = Res.a.format(30, licenseKey.getKey());
      desc += Res.a.format(59, licenseKey.getLicenseDescription()
                                   , licenseKey.getLicensedName(), licenseKey.getLicensedCompany());
    }
    else {
      desc = Res.a.format(39, JdsLicenseDescriber.getUnlicensedText());
    }
    licenseText.setText(desc);
  }

  public void processKeyEvent(KeyEvent evt) {
    // This is reached only when the dialog itself receives key events, which the constructor
    // enables.
    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE)
      dispose();
  }

  public ServerFrame_AboutBox(Frame parent) {
    // The third argument makes the dialog modal on its parent frame.
    super(parent, Res.a.getString(73), true);
    licenseKey = null;
    infoLabel = new JLabel();
    scrollPane = new JScrollPane();
    licenseText = new JTextArea();
    iconLabel = new JLabel();
    detailsPanel = new JPanel();
    detailsLayout = new GridBagLayout();
    versionPanel = new VersionPanel();
    try {
      (new JdsLicenseDescriber()).register();
      // Any exception from this point skips every later step, including pack, and is only printed.
      licenseKey = JdsLicense.getLicenseKey();
      buildUi();
      Class thisClass = getClass();
      ImageIcon icon = new ImageIcon(thisClass.getResource("image/about.gif"));
      iconLabel.setIcon(icon);
      enableEvents(KeyEvent.KEY_EVENT_MASK);
      // A child holds the focus, so the dialog's own key events never come: Escape is bound here.
      getRootPane().registerKeyboardAction(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dispose();
        }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
      // pack runs after the image is set, so the layout accounts for it. ServerFrame then centers
      // the dialog using its preferred size.
      pack();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
