package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

/** Stand-in for CDT's C model element: only the members the plug-in calls. */
public interface ICElement {

	ICProject getCProject();

	IResource getResource();
}
