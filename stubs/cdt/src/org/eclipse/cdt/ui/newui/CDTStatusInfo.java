package org.eclipse.cdt.ui.newui;

import org.eclipse.core.runtime.Status;

/** Stand-in for CDT's dialog status: OK, or a severity with a message. */
public class CDTStatusInfo extends Status {

	public CDTStatusInfo() {
		this(OK, ""); //$NON-NLS-1$
	}

	public CDTStatusInfo(int severity, String message) {
		super(severity, "org.eclipse.cdt.ui", message); //$NON-NLS-1$
	}
}
