package org.eclipse.cdt.core.settings.model;

/** Stand-in for CDT's build configuration description: only the members the plug-in calls. */
public interface ICConfigurationDescription {

	String getName();
}
