/*
 * Wraps an IStatus as a CoreException, as CDT's build macro exception does.
 */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/** Stand-in for CDT's build macro exception. */
public class BuildMacroException extends CoreException {

	private static final long serialVersionUID = 1L;

	public BuildMacroException(IStatus status) {
		super(status);
	}
}
