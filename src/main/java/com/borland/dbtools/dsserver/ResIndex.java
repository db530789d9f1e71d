/*
 * Declares 75 int constants, numbered 0 through 74, each value used once and none skipped. The
 * classes in this package pass them to Res.bundle as keys, to read plain strings with getString
 * and to fill one argument into a string with format. Upper-case names such as FILE_MENU and
 * mixed-case names such as ShowLocks share the same numbering, so both styles draw from one list
 * of keys. Because this class has the same simple name as the one in dbtools.common, code in this
 * package uses these numbers whenever it writes ResIndex without an import.
 */
package com.borland.dbtools.dsserver;

/**
 * The order follows neither name nor use, so an entry's number cannot be inferred from its
 * neighbours; a new constant must take 75 to stay distinct.
 */
public class ResIndex {
	public final static int HELP_MENU_MNEMONIC = 0;
	public final static int ABOUT_MENU = 1;
	public final static int HELP2 = 2;
	public final static int TempDirTitle = 3;
	public final static int ServerShutDown = 4;
	public final static int Close = 5;
	public final static int HELP3 = 6;
	public final static int MSG1 = 7;
	public final static int HELP8 = 8;
	public final static int PRODUCT = 9;
	public final static int HELP14 = 10;
	public final static int Database = 11;
	public final static int ConnectedSince = 12;
	public final static int SHUTDOWN_MENU_MNEMONIC = 13;
	public final static int HELP10 = 14;
	public final static int COMMENTS = 15;
	public final static int WIZARD_MENU = 16;
	public final static int DatabasesTab = 17;
	public final static int HELP1 = 18;
	public final static int HELP5 = 19;
	public final static int UsersTab = 20;
	public final static int UserName = 21;
	public final static int HELP13 = 22;
	public final static int COPYRIGHT2 = 23;
	public final static int HELP6 = 24;
	public final static int EXIT_MENU = 25;
	public final static int HELP7 = 26;
	public final static int HostName = 27;
	public final static int STARTUP_MENU = 28;
	public final static int HELP11 = 29;
	public final static int SerialNoInfo = 30;
	public final static int SHUTDOWN_MENU = 31;
	public final static int HELP4 = 32;
	public final static int UNRECOGNIZED_ARG = 33;
	/**
	 * LockDialog passes this key to format with the current Date as its only argument.
	 */
	public final static int SnapshotTime = 34;
	public final static int CANCEL = 35;
	public final static int HELP12 = 36;
	public final static int ServerRunningSince = 37;
	public final static int STARTUP_MENU_MNEMONIC = 38;
	public final static int UnlicensedDataStore = 39;
	public final static int Port = 40;
	public final static int Locks = 41;
	public final static int OK = 42;
	public final static int EXPLORER_MENU_MNEMONIC = 43;
	public final static int RegistrationLabel = 44;
	public final static int IpAddress = 45;
	public final static int DateAndTime = 46;
	/**
	 * LockDialog passes this key to format with the DataStore file name as its only argument.
	 */
	public final static int DatabaseLabel = 47;
	public final static int StatLogTitle = 48;
	public final static int OptionsTab = 49;
	public final static int FILE_MENU = 50;
	public final static int LocksSnapshot = 51;
	public final static int NOUI1 = 52;
	public final static int ShowLocks = 53;
	public final static int WIZARD_INVOKE_ERR = 54;
	public final static int CONTENTS_MENU_MNEMONIC = 55;
	public final static int FILE_MENU_MNEMONIC = 56;
	public final static int COPYRIGHT1 = 57;
	public final static int EventsTab = 58;
	public final static int RegInfo = 59;
	public final static int EXIT_MENU_MNEMONIC = 60;
	public final static int NOUI2 = 61;
	public final static int TempDir = 62;
	public final static int TITLE_TEXT = 63;
	public final static int ABOUT_MENU_MNEMONIC = 64;
	public final static int HELP_MENU = 65;
	public final static int CONTENTS_MENU = 66;
	public final static int EXPLORER_MENU = 67;
	public final static int HELP9 = 68;
	public final static int RemotePort = 69;
	public final static int UserCount = 70;
	public final static int ERROR1 = 71;
	public final static int StatLogDir = 72;
	public final static int ABOUT_TITLE = 73;
	/**
	 * This is the highest value in use.
	 */
	public final static int Refresh = 74;

}
