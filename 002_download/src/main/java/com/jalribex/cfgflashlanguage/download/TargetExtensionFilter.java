/*
 * Decides which workspace resources a JFace viewer shows. A file passes when its lower-cased
 * extension is in the registered set. A container passes when any of its descendants passes, which
 * is found by calling select recursively. Extensions must be registered through addFileExtension
 * before filtering; with none registered, nothing is shown.
 */
package com.jalribex.cfgflashlanguage.download;

import java.util.HashSet;
import java.util.Locale;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows files with one of the registered extensions and the containers holding such files.
 */
public class TargetExtensionFilter extends ViewerFilter {
	/**
	 * Entries are matched exactly against the lower-cased text after a file's last dot, so they
	 * must be lower case and have no leading dot to match.
	 */
	private HashSet<String> fExtensions = new HashSet<String>();

	public TargetExtensionFilter() {
	}

	@Override
	public boolean select(Viewer viewer, Object parent, Object element) {
		if (element instanceof IFile) {
			return processFile((IFile) element);
		}
		if (element instanceof IContainer) {
			return processContainer((IContainer) element, viewer, parent);
		}
		return false;
	}

	/**
	 * Closed projects are rejected without listing their members. Otherwise the first member that
	 * passes ends the scan with true. If members() throws, the container is hidden.
	 */
	private boolean processContainer(IContainer c, Viewer viewer, Object parent) {
		if (c instanceof IProject) {
			// don't recurse into closed projects
			if (! ((IProject) c).isOpen()) {
				return false;
			}
		}
		try {
			for (IResource r : c.members()) {
				if (select(viewer, parent, r)) {
					return true;
				}
			}
		} catch (CoreException e) {
		}
		return false;
	}

	private boolean processFile(IFile file) {
		String path = file.getName().toLowerCase(Locale.ENGLISH);
		int dot = path.lastIndexOf('.');
		int last = path.length() - 1;
		if (dot < 0) {
			return false;
		}
		if (dot >= last) {
			/* file ends with dot */
			return false;
		}
		// Example: "Main.ELF" becomes "main.elf", dot is 4, and the extension is "elf". For
		// "archive.tar.gz" only "gz" is checked.
		String ext = path.substring(dot + 1);
		return fExtensions.contains(ext);
	}

	public void addFileExtension(String fileExtension) {
		fExtensions.add(fileExtension);
	}
}
