/*
 * Holds the translated user-facing texts for the download dialogs, delegates and handlers as
 * static string fields, filled once when the class is first loaded. The static initializer hands
 * the class to the Eclipse NLS loader, which reads the properties bundle named by BUNDLE_NAME and
 * writes each key's text into the public static field of the same name. Callers read the fields
 * directly, for example as dialog titles, or pass one to NLS.bind as a template.
 */
package com.jalribex.cfgflashlanguage.handle.download;

import org.eclipse.osgi.util.NLS;

/**
 * Never instantiated; the loader needs only the class object to find the fields by reflection.
 */
public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, resolved on the class path; the NLS loader picks
	 * locale-specific variants of the same base name for the running locale.
	 */
	private static final String BUNDLE_NAME = "com.jalribex.cfgflashlanguage.handle.download.messages";
	
	/**
	 * Each field's name must match a key in the bundle exactly, so renaming a field means renaming
	 * its key too. The fields stay public, static and non-final because the loader assigns them at
	 * run time, and it could not fill a final field.
	 */
	public static String DownloadConsoleStream_0;
	public static String DownloadProgressDialog_1;
	public static String DownloadProgressDialog_11;
	public static String DownloadProgressDialog_2;
	public static String DownloadProgressDialog_3;
	public static String DownloadProgressDialog_4;
	public static String DownloadProgressDialog_5;
	public static String DownloadConfigDialog_0;
	public static String DownloadConfigDialog_1;
	public static String DownloadConfigDialog_2;
	public static String DownloadConfigDialog_3;
	public static String DownloadConfigDialog_4;
	public static String DownloadConfigDialog_5;
	public static String DownloadConfigDialog_6;
	public static String DownloadConfigDialog_7;
	public static String DownloadConfigDialog_8;
	/**
	 * FlashActionConfig_0 is also the title of the SWD delegate's warning when the user declines a
	 * firmware update.
	 */
	public static String FlashActionConfig_0;
	public static String FlashActionConfig_1;
	public static String FlashActionConfig_2;
	/**
	 * The SWD delegate in the swd subpackage also uses FlashDownloadDelegate_8 and _9 as the title
	 * and body of its no-project warning.
	 */
	public static String FlashDownloadDelegate_0;
	public static String FlashDownloadDelegate_1;
	public static String FlashDownloadDelegate_2;
	public static String FlashDownloadDelegate_3;
	public static String FlashDownloadDelegate_4;
	public static String FlashDownloadDelegate_7;
	public static String FlashDownloadDelegate_8;
	public static String FlashDownloadDelegate_9;
	public static String FlashDownloadDelegate_10;
	public static String FlashDownloadDelegate_11;
	public static String FlashDownloadDelegate_12;
	public static String FlashDownloadDelegate_121;
	public static String FlashDownloadDelegate_13;
	public static String FlashDownloadDelegate_131;
	public static String FlashDownloadDelegate_14;
	public static String FlashDownloadDelegate_15;
	public static String FlashDownloadDelegate_16;
	public static String FlashDownloadDelegate_17;
	public static String FlashDownloadDelegate_18;
	public static String FlashDownloadDelegate_19;
	public static String FlashDownloadDelegate_20;
	public static String FlashDownloadDelegate_21;
	public static String FlashDownloadDelegate_22;
	public static String FlashDownloadDelegate_23;
	public static String FlashDownloadDelegate_24;
	public static String FlashDownloadDelegate_25;
	public static String FlashDownloadDelegate_26;
	public static String FlashDownloadDelegate_28;
	public static String FlashDownloadDelegate_29;
	public static String FlashDownloadDelegate_30;
	public static String FlashDownloadDelegate_31;
	public static String FlashDownloadDelegate_32;
	public static String FlashDownloadDelegate_33;
	public static String FlashDownloadDelegate_34;
	public static String FlashDownloadDelegate_36;
	public static String FlashDownloadDelegate_37;
	public static String FlashDownloadDelegate_40;
	public static String FlashDownloadDelegate_41;
	public static String FlashDownloadDelegate_42;
	public static String FlashDownloadDelegate_43;
	public static String FlashDownloadDelegate_44;
	public static String FlashDownloadDelegate_45;
	public static String FlashDownloadDelegate_46;
	public static String FlashDownloadDelegate_47;
	public static String FlashDownloadDelegate_48;
	public static String FlashDownloadDelegate_49;
	public static String FlashDownloadDelegate_5;
	public static String FlashDownloadDelegate_50;
	public static String FlashDownloadDelegate_51;
	public static String FlashDownloadDelegate_52;
	public static String FlashDownloadDelegate_53;
	public static String FlashDownloadDelegate_6;
	public static String FlashDownloadDialog_0;
	public static String FlashDownloadDialog_1;
	public static String FlashDownloadDialog_10;
	public static String FlashDownloadDialog_11;
	public static String FlashDownloadDialog_12;
	public static String FlashDownloadDialog_13;
	public static String FlashDownloadDialog_14;
	public static String FlashDownloadDialog_15;
	public static String FlashDownloadDialog_16;
	public static String FlashDownloadDialog_17;
	public static String FlashDownloadDialog_18;
	public static String FlashDownloadDialog_19;
	public static String FlashDownloadDialog_2;
	public static String FlashDownloadDialog_20;
	public static String FlashDownloadDialog_21;
	public static String FlashDownloadDialog_24;
	public static String FlashDownloadDialog_25;
	public static String FlashDownloadDialog_26;
	public static String FlashDownloadDialog_3;
	public static String FlashDownloadDialog_4;
	public static String FlashDownloadDialog_5;
	public static String FlashDownloadDialog_6;
	public static String FlashDownloadDialog_7;
	public static String FlashDownloadDialog_8;
	public static String FlashDownloadDialog_9;
	/**
	 * TargetDownloadHandler_30 is used as an NLS.bind template with the firmware version as its
	 * single argument, so its text needs a {0} placeholder to show that version.
	 * TargetDownloadHandler_43 is put directly in front of a vendor name to make a toolbar
	 * tooltip.
	 */
	public static String TargetDownloadHandler_0;
	public static String TargetDownloadHandler_1;
	public static String TargetDownloadHandler_2;
	public static String TargetDownloadHandler_20;
	public static String TargetDownloadHandler_21;
	public static String TargetDownloadHandler_22;
	public static String TargetDownloadHandler_23;
	public static String TargetDownloadHandler_24;
	public static String TargetDownloadHandler_25;
	public static String TargetDownloadHandler_26;
	public static String TargetDownloadHandler_27;
	public static String TargetDownloadHandler_28;
	public static String TargetDownloadHandler_29;
	public static String TargetDownloadHandler_3;
	public static String TargetDownloadHandler_30;
	public static String TargetDownloadHandler_31;
	public static String TargetDownloadHandler_32;
	public static String TargetDownloadHandler_33;
	public static String TargetDownloadHandler_34;
	public static String TargetDownloadHandler_35;
	public static String TargetDownloadHandler_36;
	public static String TargetDownloadHandler_37;
	public static String TargetDownloadHandler_38;
	public static String TargetDownloadHandler_39;
	public static String TargetDownloadHandler_4;
	public static String TargetDownloadHandler_40;
	public static String TargetDownloadHandler_41;
	public static String TargetDownloadHandler_42;
	public static String TargetDownloadHandler_43;
	public static String TargetDownloadHandler_5;
	public static String TargetDownloadHandler_6;
	public static String TargetDownloadHandler_7;
	public static String TargetDownloadHandler_8;
	public static String TargetDownloadHandler_9;
	public static String TargetDownloadHandler_10;
	public static String TargetDownloadHandler_11;
	public static String TargetDownloadHandler_12;
	public static String TargetDownloadHandler_13;
	public static String TargetDownloadHandler_14;
	public static String TargetDownloadHandler_15;
	public static String TargetDownloadHandler_16;
	public static String TargetDownloadHandler_17;
	public static String TargetDownloadHandler_18;
	public static String TargetDownloadHandler_19;
	/**
	 * SWDDownloadDelegate_0 is the title of the SWD delegate's error dialogs, while _3, _4 and _8
	 * are message bodies for its failure and declined-update cases.
	 */
	public static String SWDDownloadDelegate_0;
	public static String SWDDownloadDelegate_1;
	public static String SWDDownloadDelegate_2;
	public static String SWDDownloadDelegate_3;
	public static String SWDDownloadDelegate_4;
	public static String SWDDownloadDelegate_5;
	public static String SWDDownloadDelegate_6;
	public static String SWDDownloadDelegate_7;
	public static String SWDDownloadDelegate_8;
	public static String SWDDownloadDelegate_9;
	public static String SWDDownloadDelegate_10;
	public static String SWDDownloadDelegate_11;
	public static String SWDDownloadDelegate_12;
	public static String SWDDownloadDelegate_13;
	public static String UpdateProgressDialog_0;
	public static String UpdateProgressDialog_1;
	
	static {
		// Runs once, before any field is read, so the first access to any message already sees the
		// loaded text.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
