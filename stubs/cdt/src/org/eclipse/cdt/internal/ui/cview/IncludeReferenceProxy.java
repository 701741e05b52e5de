package org.eclipse.cdt.internal.ui.cview;

/** Stand-in for CDT's include folder node below an "Includes" node. */
public class IncludeReferenceProxy {

	private final IncludeRefContainer container;

	public IncludeReferenceProxy(IncludeRefContainer container) {
		this.container = container;
	}

	public IncludeRefContainer getIncludeRefContainer() {
		return container;
	}
}
