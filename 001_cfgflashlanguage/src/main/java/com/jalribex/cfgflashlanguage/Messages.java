/*
 * Holds localized strings that NLS fills, in the static initializer, from the messages bundle by
 * matching each public static field name to a key.
 */
package com.jalribex.cfgflashlanguage;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.jalribex.cfgflashlanguage.messages"; //$NON-NLS-1$
	

	public static String WarningTitle;

	public static String ChangeLanguage_2;

	public static String ToggleDarkThemeAction_0;

	public static String ToggleDefaultThemeAction_0;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
