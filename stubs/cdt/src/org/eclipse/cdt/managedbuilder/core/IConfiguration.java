package org.eclipse.cdt.managedbuilder.core;

/** Stand-in for CDT's managed build configuration: only the members the plug-in calls. */
public interface IConfiguration {

	String getArtifactName();

	String getArtifactExtension();
}
