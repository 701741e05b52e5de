/*
 * Menu labels for the link type actions; at class load NLS sets each public static field from the
 * same-named key in the messages bundle.
 */
package com.jalribex.cfgflashlanguage.handle.linktype;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.jalribex.cfgflashlanguage.handle.linktype.messages"; //$NON-NLS-1$
	public static String ToggleDefaultLinkAction_0;
	public static String ToggleWCHLinkAction_0;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
