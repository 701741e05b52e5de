package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

/** Stand-in for CDT's managed build configuration: only the members the plug-in calls. */
public interface IConfiguration {

	String getName();

	IResource getOwner();

	String getArtifactName();

	String getArtifactExtension();
}
