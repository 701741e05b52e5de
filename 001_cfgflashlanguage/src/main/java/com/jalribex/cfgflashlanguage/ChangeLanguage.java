package com.jalribex.cfgflashlanguage;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

public class ChangeLanguage {

	public void SelectLanguage(int iSel) {

		PlatformUI.getWorkbench().restart(false);

		String strfilePath = null;

		strfilePath = Platform.getInstallLocation().getURL().toString();

		// Drops the first six characters, which are the "file:/" scheme prefix of the install URL,
		// leaving a filesystem path.
		strfilePath = strfilePath.substring(6);

		strfilePath += "JalriBex Studio.ini";

		ReadWriteFile processData = new ReadWriteFile();
		// The language index is passed through to ReadWriteFile, which returns the content to
		// write back to the same ini file.
		String strLineRepl = processData.readFileContent(strfilePath, iSel);

		processData.writeFile(strfilePath, strLineRepl);

	}
}
