/*
 * Flashes the selected project's built image to a target by starting an external SWD utility as a
 * separate process. run takes the project from the current selection, looks for the image in the
 * active build configuration's output folder, and makes sure the project's vendor and link are
 * set, opening the debugger property page if they are not. For vendor "WCH" it hands the image and
 * MCU type to callexe, which starts the tool and shows its output in a new process console. run
 * overwrites the shell and project fields on every call.
 */
package com.jalribex.cfgflashlanguage.download.swd;

import autoStart.MRSLaunchConfiguration;
import autoStart.MRSTemplate;
import autoStart.MRSUtils;

import com.jalribex.cfgflashlanguage.download.DownloadConfigAction;
import com.jalribex.cfgflashlanguage.download.Messages;
import com.jalribex.cfgflashlanguage.download.TargetDownloadHandler;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.internal.ui.views.console.ProcessConsole;
import org.eclipse.debug.ui.console.ConsoleColorProvider;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.PropertyDialog;

public class SWDDownloadDelegate implements IWorkbenchWindowPulldownDelegate2 {
	private Shell shell;
	private IProject project;
	private MRSTemplate mrsTemplate;

	/**
	 * Returns no menu, so the pulldown offers no extra entries.
	 */
	@Override
	public Menu getMenu(Control parent) {
		return null;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

	@Override
	public void run(IAction action) {
		String strVendor = "";
		String strLink = "";
		String targetPath = "";
		String mcutype="";
		// With nothing selected, a warning is shown and nothing else happens.
		project = MRSUtils.getSelectedProject();
		shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		if (project == null) {
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.FlashDownloadDelegate_9);
			return;
		}
		mrsTemplate = MRSTemplate.getTemplateFromProject(project);
    	String outputDirName = MRSUtils.getActiveCConfigurationDescription(project).getName();
    	// For a project "demo" at /ws/demo with active configuration "obj", this gives
    	// /ws/demo/obj/demo. The extensions .hex, .HEX, .bin and .BIN are then tried in that
    	// order, and the first existing file wins.
    	String  preStr = project.getLocation().toOSString() + File.separator +
    			outputDirName + File.separator +  project.getName() ;
		if (new File(preStr+".hex").exists()) {
			targetPath = preStr+".hex";
		}else if (new File(preStr+".HEX").exists()) {
			targetPath = preStr+".HEX";
		}else if (new File(preStr+".bin").exists()) {
			targetPath = preStr+".bin";
		}else if (new File(preStr+".BIN").exists()) {
			targetPath = preStr+".BIN";
		}else {
			// No image found ends the run before any settings dialog opens.
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.FlashDownloadDelegate_91);
			return ;
		}


		if (null != mrsTemplate ) {
			MRSTemplate tmp = MRSTemplate.getTemplateFromProject(project);
			strVendor = tmp.getVendor();
			strLink = tmp.getLink();
			mcutype = tmp.getMcuType();
			// An empty vendor or link opens the debugger property page; cancelling ends the run.
			// After OK, any vendor other than "Others" is handed to DownloadConfigAction, so only
			// "Others" reaches the switch below.
			if (null == strVendor || strVendor.isEmpty() || null == strLink
					|| strLink.isEmpty()) {
				String id = "com.jalribex.project.debuggerPage";
				PropertyDialog dialog = PropertyDialog.createDialogOn(shell, id, project);

				if (null != dialog) {
					if (Window.OK != dialog.open())
						return;
					tmp = MRSTemplate.getTemplateFromProject(project);
					strVendor = tmp.getVendor();
					strLink = tmp.getLink();
					mcutype = tmp.getMcuType();
					if (!strVendor.equals("Others")) {
						new DownloadConfigAction(project).run();
						return;
					}
				}
			}
		} else {
			// Without a template the same page opens, but the values read after OK go straight to
			// the switch. If no dialog can be created, strVendor stays empty and the switch does
			// nothing.
			String id = "com.jalribex.project.debuggerPage";
			PropertyDialog dialog = PropertyDialog.createDialogOn(shell, id, project);

			if (null != dialog) {
				if (Window.OK != dialog.open())
					return;

				MRSTemplate tmp = MRSTemplate.getTemplateFromProject(project);
				strVendor = tmp.getVendor();
				strLink = tmp.getLink();
				mcutype = tmp.getMcuType();
			}
		}
		// Only "WCH" starts a download; "GD" and every other vendor end silently.
		switch (strVendor) {
		case "WCH":
			try {
				callexe(mcutype, targetPath);
			} catch (Exception e) {
				e.printStackTrace();
				MessageDialog.openWarning(shell,Messages.SWDDownloadDelegate_0,e.getMessage());
				return;
			}
			break;
		case "GD":
			break;
		default:
			break;
		}

	}
	private void callexe(String mcutype, String targetPath)throws Exception {
		// Resolves to <install>/ExTool/SWDTool/WCH-LinkUtility.exe.
		String exePath = Platform.getInstallLocation().getURL().getFile() + "ExTool" + File.separator
				+ "SWDTool" + File.separator + "WCH-LinkUtility.exe";

		File file = new File(exePath);
		if (file.exists() ) {
			String[] cmd;
			// The numeric MCU id from TargetDownloadHandler is passed as a third argument only
			// when an MCU type is set.
			if(null != mcutype && !mcutype.isEmpty()) {
				cmd = new String[] { file.getAbsolutePath(), targetPath, String.valueOf(TargetDownloadHandler.getMCUID(mcutype)) };
			}else {
				cmd = new String[] { file.getAbsolutePath(), targetPath };
			}
			// Each path and the MCU id is one argument, whatever spaces it holds.
			Process process = DebugPlugin.exec(cmd, null, null);
			IProcess runtimePrc;
			ILaunchConfiguration launchConfiguration;
			ILaunch launch;
			IContainer container = null;

			// The unnamed configuration and the "run" launch exist only so that RuntimeProcess has
			// a launch to attach the started process to.
			launchConfiguration = new MRSLaunchConfiguration("", container);
			launch = new Launch(launchConfiguration, "run", null);

			runtimePrc = new RuntimeProcess(launch, process, "WCH-LinkUtility", new HashMap<String, String>());
			ProcessConsole processConsole = new ProcessConsole(runtimePrc, new ConsoleColorProvider());
			// Records the process on the console as its owning process.
			processConsole.setAttribute("org.eclipse.debug.ui.ATTR_CONSOLE_PROCESS", runtimePrc);
			MRSUtils.addConsole(processConsole);
		} else {
			// run catches this exception and shows its message in a warning.
			throw new Exception("\""+file.getAbsolutePath()+"\" not found. Please check.");
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}

	/**
	 * run replaces this value with the current selection.
	 */
	public void setProject(IProject project) {
		this.project = project;
	}

	public void setShell(Shell shell) {
		this.shell = shell;
	}

}
