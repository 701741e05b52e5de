/*
 * Starts the WCHISPTool executable bundled under ExTool in the install directory when the command
 * runs.
 */
package com.jalribex.cfgflashlanguage.extratools;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;

public class ISPToolHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String toolPath = Platform.getInstallLocation().getURL().getFile()
				+ "ExTool" + File.separator + "WCHISPTool" + File.separator
				+ "WCHISPTool.exe";

		File file = new File(toolPath);

		// If the executable is missing, nothing happens, and a failure to start it is only printed
		// to the error stream.
		if (file.exists()) {
			try {
				Runtime.getRuntime().exec(new String[] { file.getAbsolutePath() });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
