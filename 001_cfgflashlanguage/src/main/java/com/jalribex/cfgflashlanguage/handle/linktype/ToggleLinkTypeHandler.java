/*
 * Handles the link type radio command for the project selected in the Project Explorer, recording
 * the vendor in that project's .template file. execute finds the project and stores it in the
 * project field, which modifyFile reads, so the lookup must come first. toggle writes the file
 * through modifyFile and, on success, stores the new code in StartUpManager.currentLinkType.
 * execute moves the radio state only when that write succeeded.
 */
package com.jalribex.cfgflashlanguage.handle.linktype;

import com.jalribex.cfgflashlanguage.StartUpManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.internal.ui.cview.IncludeRefContainer;
import org.eclipse.cdt.internal.ui.cview.IncludeReferenceProxy;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.navigator.NavigatorContentService;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.INavigatorContentService;

public class ToggleLinkTypeHandler extends AbstractHandler {

	/**
	 * Set by each execute call before any write; null means no project was found and nothing is
	 * changed.
	 */
	private IProject project;

	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Reselecting the current radio entry is ignored.
		if (HandlerUtil.matchesRadioState(event)) {
			return null;
		}

		project = getSelectionProject();
		// With no selected project, the file stays untouched and the radio state does not move.
		if (project == null) {
			return null;
		}

		// Link type codes are default=0, gd=1 and others=2. Any other parameter value changes
		// nothing, yet it is still recorded as the radio state below; a failed write is not.
		String stateAfterToggle = event.getParameter("org.eclipse.ui.commands.radioStateParameter");
		boolean written = true;
		if (stateAfterToggle.equals("default")) {
			// The radio value "default" stands for the WCH link type.
			written = toggle(StartUpManager.LINK_WCH);
		} else if (stateAfterToggle.equals("gd")) {
			written = toggle(StartUpManager.LINK_GD);
		} else if (stateAfterToggle.equals("others")) {
			written = toggle(StartUpManager.LINK_OTHERS);
		}

		if (written) {
			HandlerUtil.updateRadioState(event.getCommand(), stateAfterToggle);
		}

		return null;
	}

	private boolean toggle(int status) {
		// The shared link type is set only once the file is written; an IOException is printed
		// and keeps the old type.
		try {
			modifyFile(status);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		StartUpManager.currentLinkType = status;
		return true;
	}

	// Rewrites the project's .template file with the Vendor entry for the given link type
	private void modifyFile(int status) throws IOException {
		String vendor;
		// Any code other than LINK_WCH or LINK_GD is written as "Others".
		if (status == StartUpManager.LINK_WCH) {
			vendor = "WCH";
		} else if (status == StartUpManager.LINK_GD) {
			vendor = "GD";
		} else {
			vendor = "Others";
		}
		String templatePath = project.getLocation().toOSString() + File.separator + ".template";
		final File fileTemp = new File(templatePath);
		// An existing file keeps every line except those starting with "Vendor=", and one Vendor
		// line is appended at the end. Example: "A=1", "Vendor=GD", "B=2" with LINK_WCH becomes
		// "A=1", "B=2", "Vendor=WCH", each ending in \n.
		if (fileTemp.exists()) {
			StringBuffer stringBuffer = new StringBuffer();
			try (BufferedReader br = new BufferedReader(new FileReader(fileTemp))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					if (!(line.startsWith("Vendor="))) {
						stringBuffer.append(line + "\n");
					}
				}
			}

			// The file is read fully and the reader closed before this writer truncates it, so the
			// old contents are already held in the buffer.
			try (FileWriter fileWriter = new FileWriter(fileTemp)) {
				fileWriter.write(stringBuffer.toString());
				fileWriter.write("Vendor=" + vendor + "\n");
				fileWriter.flush();
			}
		} else {
			// A missing file is created holding only the Vendor line.
			fileTemp.createNewFile();
			try (FileWriter fileWriter = new FileWriter(fileTemp)) {
				fileWriter.write("Vendor=" + vendor + "\n");
				fileWriter.flush();
			}
		}
	}

	/**
	 * Returns the project of the first element selected in the Project Explorer tree. It returns
	 * null when there is no active window, no such view, no content service, no tree selection or
	 * an element of another kind.
	 */
	private IProject getSelectionProject() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		IViewPart part = window.getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
		if (part == null) {
			return null;
		}
		NavigatorContentService contentService = (NavigatorContentService) Adapters.adapt(part,
				INavigatorContentService.class);
		if (contentService == null) {
			return null;
		}

		CommonViewer viewer = (CommonViewer) contentService.getViewer();
		Object selection = viewer.getSelection();
		if (!(selection instanceof TreeSelection)) {
			return null;
		}
		TreeSelection treeSelection = (TreeSelection) selection;
		Object element = treeSelection.getFirstElement();

		// Resources, C model elements, editors and include-path containers are each mapped to
		// their owning project; include reference proxies go through their container.
		if (element instanceof IResource) {
			return ((IResource) element).getProject();
		} else if (element instanceof ICElement) {
			ICProject cProject = ((ICElement) element).getCProject();
			return cProject.getProject();
		} else if (element instanceof IEditorPart) {
			IEditorPart editorPart = (IEditorPart) element;
			IFile file = (IFile) editorPart.getEditorInput().getAdapter(IFile.class);
			return file.getProject();
		} else if (element instanceof IncludeRefContainer) {
			IncludeRefContainer includeRefContainer = (IncludeRefContainer) element;
			ICProject cPrj = (ICProject) includeRefContainer.getAdapter(ICProject.class);
			return cPrj.getProject();
		} else if (element instanceof IncludeReferenceProxy) {
			IncludeReferenceProxy includeReferenceProxy = (IncludeReferenceProxy) element;
			ICProject cPrj = (ICProject) includeReferenceProxy.getIncludeRefContainer().getAdapter(ICProject.class);
			return cPrj.getProject();
		}
		return null;
	}
}
