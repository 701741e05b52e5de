/*
 * Filters a workspace tree so that only some elements stay visible: files whose extension was
 * registered through addFileExtension, and folders or open projects that contain such a file at
 * any depth.
 */
package com.jalribex.cfgflashlanguage.handle.download;

import java.util.HashSet;
import java.util.Locale;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class TargetExtensionFilter extends ViewerFilter {

	private HashSet<String> fExtensions = new HashSet<String>();

	public TargetExtensionFilter() {
		super();
	}

	/**
	 * Any element that is neither a file nor a container is hidden.
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof IFile) {
			return processFile((IFile) element);
		} else if (element instanceof IContainer) {
			return processContainer((IContainer) element, viewer, parentElement);
		} else {
			return false;
		}
	}

	private boolean processContainer(IContainer container, Viewer viewer, Object parentElement) {
		// A closed project is hidden without looking inside it. Otherwise the container is shown
		// as soon as one member passes, searching depth first, so an empty folder, or one whose
		// members can't be listed, is hidden.
		if (container instanceof IProject) {
			if (!((IProject) container).isOpen()) {
				return false;
			}
		}
		try {
			for (IResource resource : container.members()) {
				if (select(viewer, parentElement, resource)) {
					return true;
				}
			}
		} catch (CoreException e) {
		}
		return false;
	}

	private boolean processFile(IFile file) {
		// The extension is the text after the last dot, lowercased, so "App.HEX" gives "hex".
		// Names with no dot, or ending in a dot, never match.
		String name = file.getName().toLowerCase(Locale.ENGLISH);
		int pos = name.lastIndexOf('.');
		int lastIndex = name.length() - 1;
		if (pos < 0) {
			return false;
		} else if (pos >= lastIndex) {
			return false;
		}
		String extension = name.substring(pos + 1);
		return fExtensions.contains(extension);
	}

	/**
	 * Stored as given, so it must be lowercase to match the lowercased file names.
	 */
	public void addFileExtension(String extension) {
		fExtensions.add(extension);
	}
}
