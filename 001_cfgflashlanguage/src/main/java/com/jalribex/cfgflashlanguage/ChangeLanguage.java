package com.jalribex.cfgflashlanguage;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

public class ChangeLanguage {

	public void SelectLanguage(int iSel) {

		PlatformUI.getWorkbench().restart(false);

		String strfilePath = null;

		strfilePath = Platform.getInstallLocation().getURL().toString();

		// Drops the "file:" scheme of the install URL, leaving the path StartUpManager reads.
		strfilePath = strfilePath.substring(5);

		strfilePath += "JalriBex Studio.ini";

		ReadWriteFile processData = new ReadWriteFile();
		// The language index is passed through to ReadWriteFile, which returns the content to
		// write back to the same ini file.
		String iniContent = processData.readFileContent(strfilePath, iSel);

		processData.writeFile(strfilePath, iniContent);

	}
}
