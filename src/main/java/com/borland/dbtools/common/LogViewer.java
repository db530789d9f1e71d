package com.borland.dbtools.common;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Shows a status log that is written in numbered files: the prefix given to setLogFile followed
 * by a ten-digit index, such as datastoreserver_log_0000000000. The lines of every such file are
 * shown in index order. With auto refresh on, the files are read again whenever one of them was
 * added or has grown.
 */
public class LogViewer extends JPanel implements ActionListener {
  /**
   * Width of the index after the prefix.
   */
  private static final int INDEX_DIGITS = 10;

  JTextArea textArea = new JTextArea();
  /**
   * Fires every second on the event thread, so refresh never runs alongside other Swing work.
   */
  private Timer timer = new Timer(1000, this);
  private String prefix;
  /** Names and lengths of the files last shown. */
  private String shown;

  public LogViewer() {
    super(new BorderLayout());
    textArea.setEditable(false);
    textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
    add(new JScrollPane(textArea), BorderLayout.CENTER);
  }

  public void setLogFile(String prefix) {
    this.prefix = prefix;
    // Cleared so the new prefix is read even if its files look like the last ones.
    shown = null;
    refresh();
  }

  public void setAutoRefresh(boolean autoRefresh) {
    if (autoRefresh) {
      refresh();
      timer.start();
    }
    else
      timer.stop();
  }

  /**
   * Stops refreshing and clears the view until the next setLogFile.
   */
  public void shutDown() {
    timer.stop();
    prefix = null;
    shown = null;
    textArea.setText("");
  }

  public void actionPerformed(ActionEvent e) {
    refresh();
  }

  private File[] logFiles() {
    // Made absolute so getParentFile is not null for a bare prefix such as datastoreserver_log_.
    File path = new File(prefix).getAbsoluteFile();
    final String name = path.getName();
    File[] files = path.getParentFile().listFiles(new FilenameFilter() {
      public boolean accept(File dir, String fileName) {
        // The name must be the prefix and exactly ten digits: ..._0000000003 is taken, ..._3 and
        // ..._0000000003.bak are not.
        if (fileName.length() != name.length() + INDEX_DIGITS || !fileName.startsWith(name))
          return false;
        for (int i = name.length(); i < fileName.length(); ++i) {
          if (fileName.charAt(i) < '0' || fileName.charAt(i) > '9')
            return false;
        }
        return true;
      }
    });
    // listFiles gives null when the directory is missing or cannot be read.
    if (files == null)
      return new File[0];
    // Names of one length with one prefix sort by their index.
    Arrays.sort(files);
    return files;
  }

  void refresh() {
    if (prefix == null)
      return;
    File[] files = logFiles();
    StringBuffer state = new StringBuffer();
    for (int i = 0; i < files.length; ++i)
      state.append(files[i].getName()).append(' ').append(files[i].length()).append('\n');
    // Same names and lengths mean no reread. A file rewritten to its old length is therefore not
    // noticed.
    if (state.toString().equals(shown))
      return;
    shown = state.toString();
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < files.length; ++i) {
      try {
        BufferedReader reader = new BufferedReader(new FileReader(files[i]));
        try {
          for (String line = reader.readLine(); line != null; line = reader.readLine())
            text.append(line).append('\n');
        }
        finally {
          reader.close();
        }
      }
      catch (IOException ex) {
        // A file removed or locked since the listing is left out until the next refresh.
        shown = null;
      }
    }
    textArea.setText(text.toString());
    // Caret at the end scrolls the view to the newest lines.
    textArea.setCaretPosition(text.length());
  }
}
