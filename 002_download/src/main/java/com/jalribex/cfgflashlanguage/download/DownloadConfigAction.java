/*
 * A menu action that makes sure a project's template names a vendor and a link before download
 * configuration opens. If either is blank or there is no template, it opens the project's debugger
 * property page and rereads the template only after OK. It then warns for the vendor "Others" and
 * hands ARM projects with one particular link on Windows to SWDDownloadDelegate. Every other case
 * opens DownloadConfigDialog.
 */
package com.jalribex.cfgflashlanguage.download;

import autoStart.MRSTemplate;
import autoStart.MRSUtils;

import com.jalribex.cfgflashlanguage.download.swd.SWDDownloadDelegate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.PropertyDialog;

@SuppressWarnings("restriction")
public class DownloadConfigAction extends Action {
	
	private IProject project;
	private MRSTemplate mrsTemplate;

	public DownloadConfigAction(IProject project) {
		this.project = project;
	}

	@Override
	public void run() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		if (project == null) {
			MessageDialog.openWarning(shell, Messages.FlashActionConfig_0,
					Messages.FlashActionConfig_1);
			return;
		}
		// Depends only on the project, so it is read once, before the property dialog can change
		// the template.
		boolean bArmProject = MRSUtils.isARM(project);
		mrsTemplate = MRSTemplate.getTemplateFromProject(project);
		if (mrsTemplate != null) {
			String strVendor = mrsTemplate.getVendor();
			String strLink = mrsTemplate.getLink();
			// Null and empty strings both count as missing, for either field.
			if (strVendor == null || strVendor.isEmpty() || strLink == null	|| strLink.isEmpty()) {
				String propertyPageId = "com.jalribex.project.debuggerPage";
				PropertyDialog dialog = PropertyDialog.createDialogOn(shell, propertyPageId, project);
				// When no dialog can be created, the current template is kept and the flow
				// continues with it.
				if (dialog != null) {
					int code = dialog.open();
					// Cancelling ends the action without opening any download dialog.
					if (code != Window.OK) {
						return;
					}
					// Reread so the values just saved in the dialog are used below.
					mrsTemplate = MRSTemplate.getTemplateFromProject(project);
				}
			}
		} else {
			String propertyPageId = "com.jalribex.project.debuggerPage";
			PropertyDialog dialog = PropertyDialog.createDialogOn(shell, propertyPageId, project);
			if (dialog != null) {
				int code = dialog.open();
				if (code != Window.OK) {
					return;
				}
				mrsTemplate = MRSTemplate.getTemplateFromProject(project);
			}
		}
		// Without a template at this point (the property dialog could not be created, or saved
		// none) there is nothing to configure.
		if (mrsTemplate == null) {
			return;
		}
		if(mrsTemplate.getVendor().equals("Others")) {
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.FlashDownloadDelegate_81);
			return;
		}else if (mrsTemplate.getLink().equals("WCH-Link")&&Platform.getOS().equals(Platform.OS_WIN32)&&bArmProject) {
			SWDDownloadDelegate swdDownloadDelegate=new SWDDownloadDelegate();
			swdDownloadDelegate.setProject(project);
			swdDownloadDelegate.setShell(shell);
			// The delegate is given a null action argument, and needs its project and shell set
			// before run.
			swdDownloadDelegate.run(null);
			return;
		}
		DownloadConfigDialog flashDownloadDialog = new DownloadConfigDialog(shell, project);
		flashDownloadDialog.open();
	}

	@Override
	public String getText() {
		return Messages.FlashActionConfig_2;
	}



}
