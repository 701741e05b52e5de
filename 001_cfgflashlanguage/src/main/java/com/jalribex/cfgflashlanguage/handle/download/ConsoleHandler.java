/*
 * Opens a console window by running Console.bat from the install directory through cmd start,
 * passing a folder to work in. The folder comes from getSelectionLocation, which maps the first
 * selected resource, C element or include entry in the Project Explorer to a path on disk. A
 * selected file is turned into its parent folder. With no usable selection, the workspace root
 * folder is passed instead.
 */
package com.jalribex.cfgflashlanguage.handle.download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.internal.ui.cview.IncludeRefContainer;
import org.eclipse.cdt.internal.ui.cview.IncludeReferenceProxy;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.navigator.NavigatorContentService;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.INavigatorContentService;

public class ConsoleHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String directoryPath = null;
		String selectionPath = getSelectionLocation();
		// No view, no selection or an unsupported element all lead here, so the batch file
		// receives the workspace root.
		if (selectionPath == null) {
			directoryPath = ResourcesPlugin.getWorkspace().getRoot()
					.getLocation().toOSString();
		} else {
			directoryPath = selectionPath;
		}
		ArrayList<String> command = new ArrayList<String>();
		// cmd /c start launches the batch file in a new window, and this cmd ends once it has.
		try {
			command.add("cmd");//$NON-NLS-1$
			command.add("/c");//$NON-NLS-1$
			command.add("start");//$NON-NLS-1$
			String consolePath = Platform.getInstallLocation().getURL()
					.getFile()
					+ "Console.bat";//$NON-NLS-1$
			File fileConsole = new File(consolePath);
			// The folder argument is added only when the batch file is found in the install
			// directory, and then its full path is used.
			if (fileConsole.exists()) {
				command.add(fileConsole.getAbsolutePath());
				if (directoryPath != null && !directoryPath.equals("")) {//$NON-NLS-1$
					command.add(directoryPath);
				}
			} else
				command.add("Console.bat");//$NON-NLS-1$
			// exec returns once the process is started, and the process's output and exit code are
			// not read.
			Runtime.getRuntime().exec(
					command.toArray(new String[command.size()]));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a folder path for the current Project Explorer selection. It returns null when the
	 * window, view, viewer or selection yields no location, or when that location does not exist
	 * on disk.
	 */
	private String getSelectionLocation() {
		String strSelection = null;
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (window != null) {
			IViewPart part = window.getActivePage().findView(
					"org.eclipse.ui.navigator.ProjectExplorer");//$NON-NLS-1$
			if (part != null) {
				NavigatorContentService contentService = (NavigatorContentService) Adapters.adapt(part,
						INavigatorContentService.class);
				if (contentService != null) {
					CommonViewer viewer = (CommonViewer) contentService.getViewer();
					Object selection = viewer.getSelection();
					if (selection instanceof TreeSelection) {
						TreeSelection treeSelection = (TreeSelection) selection;
						// Only the first element of a multiple selection is used.
						Object element = treeSelection.getFirstElement();
						if (element instanceof IResource) {
							IResource iResource = (IResource) element;
							strSelection = iResource.getLocation().toOSString();
						} else if (element instanceof ICElement) {
							ICElement icElement = (ICElement) element;

							if (icElement.getResource() != null) {
								strSelection = icElement.getResource()
										.getLocation().toOSString();
							}
						} else if (element instanceof IncludeRefContainer) {
							IncludeRefContainer includeRefContainer = (IncludeRefContainer) element;
							strSelection = ((ICProject) includeRefContainer
									.getAdapter(ICProject.class)).getProject()
									.getLocation().toOSString();
						} else if (element instanceof IncludeReferenceProxy) {
							IncludeReferenceProxy icIncludeReferenceProxy = (IncludeReferenceProxy) element;
							strSelection = ((ICProject) icIncludeReferenceProxy
									.getIncludeRefContainer().getAdapter(
											ICProject.class)).getProject()
									.getLocation().toOSString();
						}
					}
				}
			}
		}
		if (strSelection != null) {
			// A file selection is replaced by its parent folder, so a selected main.c in src
			// yields the src folder.
			File file = new File(strSelection);
			if (file.exists()) {
				return file.isDirectory() ? file.getAbsolutePath() : file
						.getParentFile().getAbsolutePath();
			}
		}
		return null;
	}
}
