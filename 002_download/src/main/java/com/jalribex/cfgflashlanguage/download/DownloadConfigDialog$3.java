package com.jalribex.cfgflashlanguage.download;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * Lets the user pick a hex or bin file from the workspace as the download target.
 */
class DownloadConfigDialog$3 extends SelectionAdapter{

	final DownloadConfigDialog configDialog;
	
	DownloadConfigDialog$3(DownloadConfigDialog configDialog) {
		this.configDialog = configDialog;
	}

	public void widgetSelected(SelectionEvent e) {
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(configDialog.getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		dialog.setAllowMultiple(false);
		TargetExtensionFilter targetExtensionFilter = new TargetExtensionFilter();
		
		targetExtensionFilter.addFileExtension("hex");
		targetExtensionFilter.addFileExtension("bin");
		
		dialog.addFilter(targetExtensionFilter);
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		// The text field may hold several project-relative paths joined by ";"; each becomes a
		// preselected file in the tree.
		String strTargetPath = configDialog.textFirmPath.getText();
		if((strTargetPath != null) && (!strTargetPath.isEmpty())) {
			String[] arrTargetPath = strTargetPath.split(";");
			int len = arrTargetPath.length;
			// With one path the whole text is used as is, so a single entry never goes through the
			// split array.
			if(len > 1) {
				IFile[] filrArr = new IFile[len];
				for (int i = 0; i < len; ++i) {
					
					filrArr[i] = configDialog.project.getFile(arrTargetPath[i]);
				}
				dialog.setInitialSelection(filrArr);
			} else {
				IFile file = configDialog.project.getFile(strTargetPath);
				if(file != null) {
					dialog.setInitialSelection(file);
				}
			}
		}
		dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));   
		dialog.setTitle(Messages.FlashDownloadDialog_19);
		dialog.setMessage(Messages.FlashDownloadDialog_18);
		if (dialog.open() != ElementTreeSelectionDialog.OK) {
			return;
		}   
		Object[] rs = dialog.getResult();
		// Multiple selection is off, so only the first result is read; a cancelled dialog already
		// returned above.
		if(rs != null) {
			Object object = (Object) rs[0];
			IResource resource = (IResource) object;
			String abs = resource.getLocation().toOSString();
			String project = configDialog.project.getLocation().toOSString();
			// The field stores the project-relative path, while the tooltip shows the absolute
			// location for the user.
			configDialog.textFirmPath.setText((resource.getProjectRelativePath().toOSString()));
			configDialog.textFirmPath.setToolTipText(abs);
		}
	}
}
