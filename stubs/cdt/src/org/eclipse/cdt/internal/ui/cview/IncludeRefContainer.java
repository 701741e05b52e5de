package org.eclipse.cdt.internal.ui.cview;

import org.eclipse.core.runtime.IAdaptable;

/** Stand-in for CDT's "Includes" node of the C/C++ project view: it adapts to its project. */
public abstract class IncludeRefContainer implements IAdaptable {
}
