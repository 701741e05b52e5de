package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

/** Stand-in for CDT's C project element: only the members the plug-in calls. */
public interface ICProject extends ICElement {

	IProject getProject();
}
