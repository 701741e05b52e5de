package org.eclipse.cdt.core.settings.model;

/** Stand-in for CDT's project build description: only the members the plug-in calls. */
public interface ICProjectDescription {

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getActiveConfiguration();
}
