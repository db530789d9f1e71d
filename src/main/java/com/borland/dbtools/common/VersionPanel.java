package com.borland.dbtools.common;

import com.borland.datastore.DataStoreConnection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.security.CodeSource;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The versions of this program and of the Java runtime it runs on, in a table, with the
 * copyright line below it.
 */
public class VersionPanel extends JPanel {

  public VersionPanel() {
    super(new BorderLayout(0, 5));
    String unknown = Res.bundle.getString(ResIndex.Unknown);
    String version = DataStoreConnection.getProductVersion();
    String location = "";
    // The code source and its location can both be null, and then the JAR file column stays empty.
    // getPath keeps URL escapes such as %20 in the path.
    CodeSource source = VersionPanel.class.getProtectionDomain().getCodeSource();
    URL url = source != null ? source.getLocation() : null;
    if (url != null)
      location = url.getPath();
    DefaultTableModel model = new DefaultTableModel(new Object[] {
        Res.bundle.getString(ResIndex.ProductColumn), Res.bundle.getString(ResIndex.VersionColumn),
        Res.bundle.getString(ResIndex.DescriptionColumn), Res.bundle.getString(ResIndex.JarFileColumn)}, 0) {
      // Returning false for every cell keeps the default model from letting the table edit the
      // shown values.
      public boolean isCellEditable(int row, int column) {
        return false;
      }
    };
    model.addRow(new Object[] {"DataStore", version,
        "SQL database, JDBC driver and server", location});
    // Only the version falls back to the Unknown text. A missing vendor and VM name leave just a
    // single space in the description.
    model.addRow(new Object[] {"Java", System.getProperty("java.version", unknown),
        System.getProperty("java.vendor", "") + " " + System.getProperty("java.vm.name", ""),
        System.getProperty("java.home", "")});
    JTable table = new JTable(model);
    // A viewport two row heights tall shows both rows with no spare space below them.
    table.setPreferredScrollableViewportSize(new Dimension(450, table.getRowHeight() * 2));
    add(new JScrollPane(table), BorderLayout.CENTER);
    add(new JLabel(Res.bundle.getString(ResIndex.VersionCopyright)), BorderLayout.SOUTH);
  }
}
