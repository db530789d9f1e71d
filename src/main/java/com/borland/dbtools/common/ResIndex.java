/*
 * Declares 72 int constants, numbered 0 through 71, each value used once and none skipped. The
 * constants carry no behaviour and no other members. Several names come in pairs, such as Password
 * and PasswordMnemonic or AddButton and AddButtonMnemonic, but the pairs do not sit next to each
 * other or share nearby numbers. The dsserver package declares its own class with this same simple
 * name, so code there that writes ResIndex without an import gets that package's class, not this
 * one.
 */
package com.borland.dbtools.common;

/**
 * Values follow no alphabetical or grouping order, so a reader cannot infer a constant's number
 * from its neighbours, and a new constant must take 72 to keep every value distinct.
 */
public class ResIndex {
	public final static int DataType = 0;
	public final static int TableName = 1;
	public final static int CannotCreate = 2;
	public final static int Alert = 3;
	public final static int Down = 4;
	public final static int LicenseManagerTitle = 5;
	public final static int TableLocaleMnemonic = 6;
	public final static int PasswordMnemonic = 7;
	public final static int NamePrompt = 8;
	public final static int NewLicenseError = 9;
	public final static int CompanyPrompt = 10;
	public final static int TableNameMnemonic = 11;
	public final static int TableLocale = 12;
	public final static int EnterNameMessage = 13;
	public final static int RemoveButton = 14;
	public final static int ResolvableMnemonic = 15;
	public final static int SelectedLabel = 16;
	public final static int ExtendedPropsMnemonic = 17;
	public final static int DescriptionColumn = 18;
	public final static int VersionCopyright = 19;
	public final static int ProductColumn = 20;
	public final static int UpMnemonic = 21;
	public final static int AvailableLabelMnemonic = 22;
	public final static int ColumnName = 23;
	public final static int JarFileColumn = 24;
	public final static int HelpNotAvailable = 25;
	public final static int DownMnemonic = 26;
	public final static int AddButton = 27;
	/**
	 * Unlike most names here, this one and upperCaseTableNames start with a lower-case letter;
	 * they are referenced exactly as spelled.
	 */
	public final static int upperCaseNamesMnemonic = 28;
	public final static int LicenseTermsTitle = 29;
	public final static int EnterLicenseTitle = 30;
	public final static int LicenseKeyPromptMnemonic = 31;
	public final static int ExistingUrls = 32;
	public final static int PasswordPrompt = 33;
	public final static int DriverColumn = 34;
	public final static int OkButton = 35;
	public final static int ExistingConnectionMnemonic = 36;
	public final static int UserColumn = 37;
	public final static int LicenseKeyPrompt = 38;
	public final static int AvailableLabel = 39;
	public final static int UsernameMnemonic = 40;
	public final static int upperCaseTableNames = 41;
	public final static int LocationLabel = 42;
	public final static int Resolvable = 43;
	public final static int UrlColumn = 44;
	public final static int RemoveButtonMnemonic = 45;
	public final static int VersionColumn = 46;
	public final static int Precision = 47;
	public final static int LicensePanelTitle = 48;
	public final static int Password = 49;
	public final static int PropertiesColumn = 50;
	public final static int Scale = 51;
	public final static int AddButtonMnemonic = 52;
	public final static int ErrorWritingLicense = 53;
	public final static int ExistingConnection = 54;
	public final static int ChangesPending = 55;
	public final static int InvalidLicenseMessage = 56;
	public final static int ChangeDialogTitle = 57;
	public final static int LicensingTitle = 58;
	public final static int SelectUrl = 59;
	public final static int Unknown = 60;
	public final static int SelectedLabelMnemonic = 61;
	public final static int AcceptLicenseTerms = 62;
	public final static int Up = 63;
	public final static int CancelButton = 64;
	public final static int ExtendedProps = 65;
	public final static int HelpButton = 66;
	public final static int UnrecognizedLicenseKey = 67;
	public final static int KeyColumn = 68;
	public final static int PasswordPromptMnemonic = 69;
	public final static int EditDotDotDot = 70;
	/**
	 * Username and Password are separate constants from UsernameMnemonic and PasswordPrompt, so
	 * each prompt, label and mnemonic is looked up on its own.
	 */
	public final static int Username = 71;

}
