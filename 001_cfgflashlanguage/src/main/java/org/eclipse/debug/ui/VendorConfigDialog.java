/*
 * Asks the user to pick one vendor from three radio buttons in a single row, with WCH selected at
 * first. okPressed copies the selected button's text into vendor before the dialog closes.
 * getVendor() therefore gives the choice after open() returns, and WCH if the dialog was
 * cancelled.
 */
package org.eclipse.debug.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the vendor of the project's chip: WCH, GD or Others. open() returns OK (0) when one is
 * chosen.
 */
public class VendorConfigDialog extends Dialog {

	private static final String[] VENDORS = { "WCH", "GD", "Others" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private Button[] buttons;

	private String vendor = VENDORS[0];

	public VendorConfigDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Vendor"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(VENDORS.length, false));
		buttons = new Button[VENDORS.length];
		for (int i = 0; i < VENDORS.length; i++) {
			buttons[i] = new Button(composite, SWT.RADIO);
			buttons[i].setText(VENDORS[i]);
			buttons[i].setSelection(VENDORS[i].equals(vendor));
		}
		return composite;
	}

	@Override
	protected void okPressed() {
		// Radio buttons in one composite allow one selection, so at most one button sets vendor;
		// with none selected, vendor keeps its earlier value.
		for (Button button : buttons) {
			if (button.getSelection()) {
				vendor = button.getText();
			}
		}
		super.okPressed();
	}

	public String getVendor() {
		return vendor;
	}
}
