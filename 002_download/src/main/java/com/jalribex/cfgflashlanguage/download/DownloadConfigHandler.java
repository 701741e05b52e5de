/*
 * Handles a command by taking the project selected via MRSUtils, keeping it in a field, and
 * running a new DownloadConfigAction for it; the handler always returns null.
 */
package com.jalribex.cfgflashlanguage.download;

import autoStart.MRSUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;

public class DownloadConfigHandler extends AbstractHandler {

	private IProject project;
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		project=MRSUtils.getSelectedProject();
		DownloadConfigAction action=new DownloadConfigAction(project);
		action.run();
		return null;
	}

}
