/*
 * Writes a plain-text trace of query execution steps to a PrintWriter: temp tables, sorts,
 * master-detail cursors and index and memory joins. Each method prints a heading, then cursor and
 * column details. logMakeTemp and logSort return the current time, which the caller later passes
 * to logElapsed. printLine and newLine flush the writer, but print does not. The static sorters()
 * counts the builders still linked from SortCursorBuilder.head; if any remain, it reports the
 * count on standard error and throws.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;

import java.io.PrintWriter;

public class SqlExecLog {

  private final DataStoreConnection connection;
  private final PrintWriter out;

  /**
   * logCursor takes a prefix of these spaces as long as its prompt so the column list lines up
   * under the name; every prompt must be no longer than this string or substring throws.
   */
  String indent = "                                                  ";

  private final void print(String message) {
    out.print(message);
  }

  private final void printLine(String message) {
    out.println(message);
    out.flush();
  }

  private final void newLine() {
    out.println();
    out.flush();
  }

  final void logElapsed(long start) {
    // Milliseconds since start, the time returned earlier by logMakeTemp or logSort.
    printLine("ELAPSED:  " + (System.currentTimeMillis() - start));
    newLine();
  }

  final long logMakeTemp(Cursor a, Cursor b) {
    printLine("MAKE TEMP");
    logCursor("  SOURCE:  ", a);
    newLine();
    logCursor("  DEST:  ", b);
    newLine();
    return System.currentTimeMillis();
  }

  final long logSort(Cursor cursor, Column[] ties, Column[] selectedColumns) {
    logCursor("SORT TABLE:  ", cursor);
    newLine();
    logColumns("  SORT COLUMNS:  ", ties);
    newLine();
    logColumns("  PROJECT COLUMNS:  ", selectedColumns);
    newLine();
    return System.currentTimeMillis();
  }

  final void logMasterCursor(Cursor[] children, int[] masterIndex,
                             int[] masterColCount) {
    printLine("SQL MASTER CURSOR");
    Column[] masterCols = children[0].getColumns();
    // masterIndex is one flat array shared by all details, and x keeps counting across them: with
    // counts 2 and 1, detail 1 uses entries 0 and 1 and detail 2 uses entry 2.
    int x = -1;
    for (int i = 1; i < children.length; i++) {
      logCursor("  DETAIL:  ", children[i]);
      printLine("  MASTER TO DETAIL COLUMNS:  ");
      Column[] cols = children[i].getColumns();
      int count = masterColCount == null ? 1 : masterColCount[i];
      for (int j = 0; j < count; j++) {
        x++;
        Column c1 = masterCols[masterIndex[x]];
        Column cx = cols[j];
        printLine(new StringBuffer().append(c1.getColumnName()).append("==").append(cx.getColumnName()).append("  ").toString());
      }
    }
    newLine();
  }

  private final void logColumns(String prompt, Column[] v) {
    print(prompt);
    for (int i = 0; i < v.length; i++)
      out.print(v[i].getColumnName() + " ");
  }

  private final void logObjects(String prompt, Object[] v, int count) {
    print(prompt);
    for (int i = 0; i < count; i++)
      out.print(v[i] + " ");
  }

  private final void logCursor(String prompt, Cursor cursor) {
    printLine(prompt + cursor.name() + " " + cursor.toString() + "" +
              cursor.getEstimatedRowCount() + " EST WIDTH:  " +
        cursor.getEstimatedRowSize());
    logColumns(indent.substring(0, prompt.length()), cursor.getColumns());
  }

  public void indexJoin(Cursor master, Cursor detail, int detailColCount,
                        Object[] masterProjections, int masterProjCount, Object pWhere) {
    printLine("INDEX JOIN");
    logCursor("  MASTER:  ", master);
    newLine();
    printLine("  DETAIL COLUMNS:  " + detailColCount +
              " HAS WHERE:  " + (pWhere != null));
    logCursor("  DETAIL:  ", detail);
    newLine();
    logObjects("  MASTER PROJECTIONS:  ", masterProjections, masterProjCount);
    newLine();
    newLine();
  }

  public void memoryJoin(Cursor detail, Column[] joinCols) {
    printLine("MEMORY JOIN");
    logCursor("  DETAIL:  ", detail);
    newLine();
    logColumns("  JOIN COLUMNS:  ", joinCols);
    newLine();

    newLine();
  }

  public static void sorters() {
    // count and report the sorters still lying around
    int count = 0;
    {
      SortCursorBuilder sorter = SortCursorBuilder.head;
      while (sorter != null) {
        sorter = sorter.nextSorter;
        count++;
      }
    }
    if (count > 0) {
      System.err.println("SORTERS  ------------------------------------------> " + count);
      throw new RuntimeException("Sorters leaked");
    }

  }

  SqlExecLog(DataStoreConnection connection, PrintWriter out) {
    this.connection = connection;
    this.out = out;
  }
}
