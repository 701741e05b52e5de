package org.eclipse.cdt.internal.ui.cview;

/** Stand-in for CDT's include folder node below an "Includes" node, which CDT's C/C++ view makes. */
public abstract class IncludeReferenceProxy {

	public abstract IncludeRefContainer getIncludeRefContainer();
}
