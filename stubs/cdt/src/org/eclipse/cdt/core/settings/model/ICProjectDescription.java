package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

/** Stand-in for CDT's project build description: only the members the plug-in calls. */
public interface ICProjectDescription {

	IProject getProject();

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getActiveConfiguration();
}
