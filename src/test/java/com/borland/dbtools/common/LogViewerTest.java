/*
 * Checks that LogViewer, given a path prefix, reads the files named by that prefix plus a
 * ten-digit number in numeric order. It skips names that don't fit, picks up lines appended before
 * a refresh, and empties its text on shutDown.
 */
package com.borland.dbtools.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogViewerTest {

  /**
   * Append mode adds one line per call, and closing at once puts it on disk before the viewer
   * reads it.
   */
  private static void append(File file, String line) throws IOException {
    FileWriter writer = new FileWriter(file, true);
    writer.write(line + "\n");
    writer.close();
  }

  @Test
  void showsTheNumberedFilesOfThePrefixInOrderAndWhatIsAddedLater(@TempDir Path dir) throws Exception {
    File d = dir.toFile();
    // File 1 is written before file 0, yet the expected text puts file 0 first. The names with a
    // letter suffix and an eleven-digit suffix never show up.
    append(new File(d, "log_0000000001"), "\"Connect\" two");
    append(new File(d, "log_0000000000"), "\"Connect\" one");
    append(new File(d, "log_000000000x"), "not a log");
    append(new File(d, "log_00000000000"), "not a log either");
    LogViewer viewer = new LogViewer();
    viewer.setLogFile(new File(d, "log_").getPath());
    assertEquals("\"Connect\" one\n\"Connect\" two\n", viewer.textArea.getText());

    append(new File(d, "log_0000000001"), "\"Disconnect\" three");
    viewer.refresh();
    assertEquals("\"Connect\" one\n\"Connect\" two\n\"Disconnect\" three\n", viewer.textArea.getText());

    viewer.shutDown();
    assertEquals("", viewer.textArea.getText());
  }
}
