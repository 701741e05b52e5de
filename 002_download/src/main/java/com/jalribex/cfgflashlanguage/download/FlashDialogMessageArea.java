package com.jalribex.cfgflashlanguage.download;

import org.eclipse.jface.dialogs.DialogMessageArea;
import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * The message area of the download settings dialog. Besides the IMessageProvider types it takes
 * SUCCESS, shown as information.
 */
public class FlashDialogMessageArea extends DialogMessageArea {

	/**
	 * Outside IMessageProvider's types NONE to ERROR (0 to 3).
	 */
	public static final int SUCCESS = 4;

	@Override
	public void updateText(String newMessage, int newType) {
		// DialogMessageArea knows no SUCCESS, so it gets INFORMATION and shows that icon.
		super.updateText(newMessage, newType == SUCCESS ? IMessageProvider.INFORMATION : newType);
	}
}
