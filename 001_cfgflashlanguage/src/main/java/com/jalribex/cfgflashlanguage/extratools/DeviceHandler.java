/*
 * Opens the Windows Device Manager console through cmd. An error starting the process is printed,
 * and the command still returns null.
 */
package com.jalribex.cfgflashlanguage.extratools;

import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DeviceHandler extends AbstractHandler{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			Runtime.getRuntime().exec("cmd /c devmgmt.msc");//$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
