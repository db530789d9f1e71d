/*
 * Checks that a JdbTable bound to a TableDataSet shows only the columns that are not hidden, and
 * that the table's row selection and the data set's current row follow each other both ways. The
 * test fills three rows and selects one from the table side. It then moves and edits the data set,
 * and waits on the Swing event thread before reading the table back.
 */
package com.borland.dbswing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JdbTableTest {

  @Test
  void showsVisibleColumnsAndSelectionAndCurrentRowMoveTogether() throws Exception {
    Column hidden = new Column("connection", null, Variant.OBJECT);
    // Hiding the middle column is why the table reports two columns and why "User Count" sits at
    // view index 1, not 2.
    hidden.setHidden(true);
    final TableDataSet dataSet = new TableDataSet();
    dataSet.setColumns(new Column[] {
        new Column("database", "Database", Variant.STRING), hidden,
        new Column("useCount", "User Count", Variant.INT)});
    for (String name : new String[] {"a.jds", "b.jds", "c.jds"}) {
      dataSet.insertRow(false);
      dataSet.setString("database", name);
      dataSet.setInt("useCount", 1);
      dataSet.post();
    }
    final JdbTable table = new JdbTable();
    table.setDataSet(dataSet);
    assertEquals(2, table.getColumnCount());
    assertEquals("User Count", table.getColumnName(1));
    assertEquals("b.jds", table.getValueAt(1, 0));

    table.setRowSelectionInterval(1, 1);
    assertEquals(1, dataSet.getRow());
    assertEquals("b.jds", dataSet.getString("database"));

    // A change made on another thread: the table follows the data set's new current row.
    DataRow key = new DataRow(dataSet, "database");
    key.setString("database", "c.jds");
    dataSet.locate(key, 32);
    dataSet.setInt("useCount", 2);
    dataSet.post();
    // An empty task run with invokeAndWait returns only after every event queued before it has
    // run, so table updates queued by the data set change are done before the asserts.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    assertEquals(2, table.getSelectedRow());
    assertEquals(2, table.getValueAt(2, 1));
  }
}
