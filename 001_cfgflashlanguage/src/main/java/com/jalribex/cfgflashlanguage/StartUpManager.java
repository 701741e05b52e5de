/*
 * Reads the language setting from the product's .ini file in the install directory during early
 * workbench startup. It records the setting in a static field that other code reads through
 * getCurrentLauguage, and sets the radio state of SwitchLanguageCommand to match. If the file is
 * missing, the language stays English.
 */
package com.jalribex.cfgflashlanguage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

public class StartUpManager implements IStartup {

	public static final int LANGUAGE_ZH = 0x0;

	public static final int LANGUAGE_EN = 0x1;

	private static int currentLauguage = LANGUAGE_EN;

	public static final int LINK_WCH = 0x0;

	public static final int LINK_GD = 0x1;

	public static final int LINK_OTHERS = 0x2;

	public static int currentLinkType = LINK_WCH;

	@Override
	public void earlyStartup() {

		ICommandService commandService = (ICommandService) PlatformUI
				.getWorkbench().getService(ICommandService.class);

		String installPath = Platform.getInstallLocation().getURL().getFile();
		File file = new File(installPath + "JalriBex Studio.ini");//$NON-NLS-1$
		if (!file.exists())
			return;
		BufferedReader br = null;
		String line = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String languageCode;
			while ((line = br.readLine()) != null) {
				// For a line such as -Duser.language=zh_CN, characters 16 and 17 give the
				// two-letter code zh; any other code leaves the current language unchanged.
				if (line.startsWith("-Duser.language=") && line.length()>=18) { //$NON-NLS-1$
					languageCode = line.substring(16, 18);
					if (languageCode.equalsIgnoreCase("en"))//$NON-NLS-1$
						currentLauguage = LANGUAGE_EN;
					else if (languageCode.equalsIgnoreCase("zh"))//$NON-NLS-1$
						currentLauguage = LANGUAGE_ZH;
				}
				// This runs once for each line read, so the radio state follows the language known
				// so far and ends at the last value found.
				HandlerUtil
						.updateRadioState(
								commandService
										.getCommand("SwitchLanguageCommand"), (currentLauguage == LANGUAGE_ZH) ? "default"//$NON-NLS-1$ //$NON-NLS-2$
												: "english");//$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					br = null;
				}
			}
		}
	}

	public static int getCurrentLauguage() {
		return currentLauguage;
	}

}
