/*
 * Supplies the server tool's user-visible text as one positional string array. Callers look
 * entries up by index through Res.a.getString(n), or fill an entry's {0}, {1} and {2} markers
 * through Res.a.format(n, ...). An entry's position in the array is therefore its key.
 */
package com.borland.dbtools.dsserver;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Entries are reached only by their index in strings. Inserting or removing one shifts every later
 * index and silently changes what those callers show. The unmarked last entry is index 74, so new
 * text belongs after it.
 */
public class ResTable extends StringArrayResourceBundle {
  /**
   * Repeated texts keep separate indices because different callers use them. For example, the two
   * About entries 1 and 73 are used by ServerFrame's menu item and by the about box's title.
   */
  public ResTable() {
    // The single-letter entries 0, 13, 38, 43, 55, 56, 60 and 64 are menu mnemonics. ServerFrame
    // takes charAt(0) of each, so they must stay non-empty. Entries with {n} markers are patterns
    // filled by format; for example, Server's format(33, "-x") prints "Unrecognized option: -x".
    strings = new String[] {
        "H", /* 0 */
        "About", /* 1 */
        "", /* 2 */
        "Select JDataStore Server temporary directory", /* 3 */
        "JDataStore Server is shutdown", /* 4 */
        "Close", /* 5 */
        "Usage: java com.borland.dbtools.dsserver.Server [options]", /* 6 */
        "Port number is now: {0}", /* 7 */
        "  -temp=<dirname> Specifies a directory to use for all temporary files.", /* 8 */
        "JDataStore Server 4", /* 9 */
        "   where none means no UI at all", /* 10 */
        "Database", /* 11 */
        "Connected since", /* 12 */
        "d", /* 13 */
        "  -? -help        Prints this help message.", /* 14 */
        "", /* 15 */
        "JDataStore Server", /* 16 */
        "Databases", /* 17 */
        "JDataStore Server, version 4", /* 18 */
        "where options may include:", /* 19 */
        "Users", /* 20 */
        "User Name", /* 21 */
        "   windows | motif | metal | none | LookAndFeel class name", /* 22 */
        "All Rights Reserved.", /* 23 */
        "  -port=<number>  Specifies the port to listen on.", /* 24 */
        "Exit", /* 25 */
        "  -ui=<uiType>    Specifies the look and feel of the UI.", /* 26 */
        "Host Name", /* 27 */
        "Startup", /* 28 */
        "", /* 29 */
        "Serial number: {0}\n", /* 30 */
        "Shutdown", /* 31 */
        "", /* 32 */
        "Unrecognized option: {0}", /* 33 */
        "Snapshot time: {0}", /* 34 */
        "Cancel", /* 35 */
        "and uiType may be one of:", /* 36 */
        "JDataStore Server running since: {0}", /* 37 */
        "S", /* 38 */
        "{0}.\nTo register JDataStore, select\nFile | License Manager in the JDataStore Explorer", /* 39 */
        "Port:", /* 40 */
        "Locks:", /* 41 */
        "OK", /* 42 */
        "a", /* 43 */
        "Registration information: ", /* 44 */
        "IP Address", /* 45 */
        "Date and time", /* 46 */
        "Database: {0}", /* 47 */
        "Select JDataStore Server status log directory", /* 48 */
        "Options", /* 49 */
        "File", /* 50 */
        "Locks Snapshot", /* 51 */
        "The JDataStore Server is now started without a UI.", /* 52 */
        "Show locks...", /* 53 */
        "Error invoking JDataStore Server", /* 54 */
        "C", /* 55 */
        "F", /* 56 */
        "Copyright (c) 1996-2002 Northwind Labs.", /* 57 */
        "Events", /* 58 */
        "{0}.\n{1}\n{2}\n", /* 59 */
        "x", /* 60 */
        "Use the operating system to stop this process.", /* 61 */
        "Temp directory:", /* 62 */
        "JDataStore Server", /* 63 */
        "A", /* 64 */
        "Help", /* 65 */
        "Contents", /* 66 */
        "JDataStore Explorer", /* 67 */
        "  -doc=<helpDir>  Specifies directory containing online documentation files.", /* 68 */
        "Remote Port", /* 69 */
        "User Count", /* 70 */
        "Invalid port number!", /* 71 */
        "Status log directory:", /* 72 */
        "About", /* 73 */
        "Refresh"
    };
  }
}
