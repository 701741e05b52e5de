package org.eclipse.cdt.internal.ui.cview;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.IAdaptable;

/** Stand-in for CDT's "Includes" node of the C/C++ project view: it adapts to its project. */
public class IncludeRefContainer implements IAdaptable {

	private final ICProject cProject;

	public IncludeRefContainer(ICProject cProject) {
		this.cProject = cProject;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(cProject) ? adapter.cast(cProject) : null;
	}
}
