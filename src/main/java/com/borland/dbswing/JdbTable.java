package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

/**
 * A table that shows the rows of a data set: one table column for each column that is not hidden,
 * headed by its caption. The selected row and the data set's current row are kept the same:
 * selecting a row moves the data set to it, and when the data set's rows change (on any thread)
 * the table is redrawn on the event thread with the current row selected.
 */
public class JdbTable extends JTable implements DataChangeListener {
  private DataSet dataSet;
  /**
   * columns and ordinals run in parallel: ordinals[i] is the data set's index of columns[i]. With
   * columns A, hidden B and C, ordinals is {0, 2}.
   */
  private Column[] columns = new Column[0];
  private int[] ordinals = new int[0];
  private boolean editable = true;
  /** The table is following the data set, so selection changes don't move it. */
  private boolean following;
  private DataSetModel model = new DataSetModel();

  public JdbTable() {
    setModel(model);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  public void setDataSet(DataSet dataSet) {
    // The old data set is released first, so its changes no longer redraw this table.
    if (this.dataSet != null)
      this.dataSet.removeDataChangeListener(this);
    this.dataSet = dataSet;
    int count = 0;
    Column[] all = dataSet != null ? dataSet.getColumns() : new Column[0];
    for (int i = 0; i < all.length; ++i) {
      if (!all[i].isHidden())
        ++count;
    }
    columns = new Column[count];
    ordinals = new int[count];
    // A first pass counts, so both arrays have exactly one slot for each shown column.
    count = 0;
    for (int i = 0; i < all.length; ++i) {
      if (!all[i].isHidden()) {
        columns[count] = all[i];
        ordinals[count++] = i;
      }
    }
    if (dataSet != null)
      dataSet.addDataChangeListener(this);
    // Rebuilds the table columns from the new captions and count.
    model.fireTableStructureChanged();
  }

  /**
   * Whether the cells may be edited (on by default); an edit is posted to the data set at once.
   */
  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public void dataChanged(DataChangeEvent event) {
    if (SwingUtilities.isEventDispatchThread())
      followDataSet();
    else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          followDataSet();
        }
      });
    }
  }

  /**
   * A posted row is also reported through dataChanged.
   */
  public void postRow(DataChangeEvent event) {
  }

  private void followDataSet() {
    // Set so the selection change below is not sent back to the data set as a move. The finally
    // block resets it even if redrawing throws.
    following = true;
    try {
      model.fireTableDataChanged();
      if (dataSet != null) {
        int row = dataSet.getRow();
        // A current row past the table's rows, as in an empty data set, leaves the selection
        // unchanged.
        if (row < getRowCount())
          setRowSelectionInterval(row, row);
      }
    }
    finally {
      following = false;
    }
  }

  public void valueChanged(ListSelectionEvent e) {
    super.valueChanged(e);
    int row = getSelectedRow();
    // Moves only on a settled selection that differs from the current row, so the data set is not
    // moved twice for one click.
    if (!following && !e.getValueIsAdjusting() && dataSet != null && row >= 0
        && row != dataSet.getRow())
      dataSet.goToClosestRow(row);
  }

  private class DataSetModel extends AbstractTableModel {

    public int getRowCount() {
      return dataSet != null ? dataSet.getRowCount() : 0;
    }

    public int getColumnCount() {
      return columns.length;
    }

    public String getColumnName(int column) {
      return columns[column].getCaption();
    }

    public boolean isCellEditable(int row, int column) {
      return editable;
    }

    /**
     * A row that other threads deleted since the table was last redrawn reads as empty.
     */
    public Object getValueAt(int row, int column) {
      Variant value = new Variant();
      try {
        dataSet.getVariant(ordinals[column], row, value);
      }
      catch (RuntimeException ex) {
        return null;
      }
      return value.getObject();
    }

    public void setValueAt(Object object, int row, int column) {
      try {
        Variant value = new Variant();
        // Null or empty text stores a null rather than being parsed.
        if (object == null || object.toString().length() == 0)
          value.setAssignedNull();
        else
          value.setFromString(columns[column].getDataType(), object.toString());
        // The data set moves to the edited row first, because setVariant writes to the current
        // row.
        dataSet.goToClosestRow(row);
        dataSet.setVariant(ordinals[column], value);
        dataSet.post();
      }
      catch (RuntimeException ex) {
        // The unposted edit is cancelled before the error is shown. The modal dialog keeps the
        // table waiting until it is closed.
        dataSet.cancel();
        DBExceptionHandler.handleException(dataSet, JdbTable.this, ex, true);
      }
    }
  }
}
