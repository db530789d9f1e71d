package com.borland.dbswing;

import com.borland.dx.dataset.DataSet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Reports an exception to the user: a dialog with its message, from which its stack trace can
 * be shown and, if allowed, the program ended. The exception is also printed to System.err.
 */
public class DBExceptionHandler {
  private static final String OK = "OK";
  private static final String DETAILS = "Details...";
  private static final String EXIT = "Exit";

  private static DBExceptionHandler instance;
  private boolean allowExit = true;

  /**
   * Synchronized so that two first calls on different threads still share one instance;
   * setAllowExit on it affects every later dialog.
   */
  public static synchronized DBExceptionHandler getInstance() {
    if (instance == null)
      instance = new DBExceptionHandler();
    return instance;
  }

  /**
   * Whether the dialog offers to end the program (on by default).
   */
  public void setAllowExit(boolean allowExit) {
    this.allowExit = allowExit;
  }

  /**
   * Shows ex in a dialog owned by owner, on the event thread. A modal call returns when the
   * dialog is closed. dataSet is the data set the error came from; it may be null.
   */
  public static void handleException(DataSet dataSet, final Component owner, final Throwable ex,
                                     final boolean modal) {
    // Printed before the headless check, so the error is recorded even where no dialog can be
    // shown.
    ex.printStackTrace();
    if (GraphicsEnvironment.isHeadless())
      return;
    Runnable show = new Runnable() {
      public void run() {
        getInstance().showDialog(owner, ex, modal);
      }
    };
    // On the event thread the dialog is shown at once, since invokeAndWait would throw if called
    // from it.
    if (SwingUtilities.isEventDispatchThread())
      show.run();
    else if (modal) {
      try {
        // A modal call blocks here until the dialog closes; a failure while waiting is printed,
        // not passed to the caller.
        SwingUtilities.invokeAndWait(show);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    else
      SwingUtilities.invokeLater(show);
  }

  private void showDialog(final Component owner, final Throwable ex, boolean modal) {
    // With a null message, toString still gives at least the class name.
    String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
    Object[] options = allowExit ? new Object[] {OK, DETAILS, EXIT} : new Object[] {OK, DETAILS};
    final JOptionPane pane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE,
                                             JOptionPane.DEFAULT_OPTION, null, options, OK);
    JDialog dialog = pane.createDialog(owner, ex.getClass().getName());
    dialog.setModal(modal);
    pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // The options are these same string constants, so an identity check matches the chosen
        // button. Closing the window matches neither, so nothing more happens.
        if (evt.getNewValue() == DETAILS)
          showDetails(owner, ex);
        else if (evt.getNewValue() == EXIT)
          System.exit(1);
      }
    });
    dialog.setVisible(true);
  }

  private static void showDetails(Component owner, Throwable ex) {
    StringWriter trace = new StringWriter();
    ex.printStackTrace(new PrintWriter(trace));
    JTextArea text = new JTextArea(trace.toString());
    text.setEditable(false);
    JScrollPane scrollPane = new JScrollPane(text);
    scrollPane.setPreferredSize(new Dimension(600, 300));
    JOptionPane.showMessageDialog(owner, scrollPane, ex.getClass().getName(),
                                  JOptionPane.ERROR_MESSAGE);
  }
}
