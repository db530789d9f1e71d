/*
 * Builds the help dialog for a topic from the static directory that setHelpDir stores, so a change
 * affects every later invoke. The page opens in a read-only editor pane inside a modal message
 * dialog and follows activated links in that same pane. Any failure while building it falls back
 * to the not-available message.
 */
package com.borland.dbtools.common;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Online help: topic n is the page n.html of the help directory (the server's -doc option).
 * With no directory or no page for the topic, a message says that there is no help for it.
 */
public class Help {
  private static String helpDir;

  public static void setHelpDir(String dir) {
    helpDir = dir;
  }

  private static File topicFile(int topic) {
    // A null or empty directory both mean no help, so no file is looked up.
    if (helpDir == null || helpDir.length() == 0)
      return null;
    File file = new File(helpDir, topic + ".html");
    // isFile also rejects a directory, so topic 12 gives null unless a plain file named 12.html
    // exists.
    return file.isFile() ? file : null;
  }

  public static void invoke(Component owner, int topic) {
    File file = topicFile(topic);
    if (file != null) {
      try {
        final JEditorPane page = new JEditorPane(file.toURI().toURL());
        page.setEditable(false);
        page.addHyperlinkListener(new HyperlinkListener() {
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              try {
                // A link that fails to load prints its trace and leaves the current page shown.
                page.setPage(e.getURL());
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }
            }
          }
        });
        JScrollPane scrollPane = new JScrollPane(page);
        scrollPane.setPreferredSize(new Dimension(600, 450));
        JOptionPane.showMessageDialog(owner, scrollPane, Res.bundle.getString(ResIndex.HelpButton),
                                      JOptionPane.PLAIN_MESSAGE);
        // Reached once the dialog closes, so the fallback message is skipped.
        return;
      }
      catch (Exception ex) {
        // A failure such as an unreadable page is printed, and then the not-available message
        // below is shown.
        ex.printStackTrace();
      }
    }
    JOptionPane.showMessageDialog(owner, Res.bundle.getString(ResIndex.HelpNotAvailable),
                                  Res.bundle.getString(ResIndex.HelpButton),
                                  JOptionPane.INFORMATION_MESSAGE);
  }
}
