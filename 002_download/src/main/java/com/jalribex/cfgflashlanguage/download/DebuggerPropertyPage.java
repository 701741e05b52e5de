/*
 * Property page that lets the user choose a project's vendor, MCU and link in three read-only
 * combos filled from AutoStartAction's vendor data. The combos cascade: the vendor decides the MCU
 * list, the MCU decides the link list, and each refill without a template selects the first item.
 * On open the saved .template values are preselected. On OK only these three keys are written back
 * through MRSTemplate.saveDebuggerSettings.
 */
package com.jalribex.cfgflashlanguage.download;

import autoStart.AutoStartAction;
import autoStart.MRSTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mrsdebugger.Debugger;
import mrsdebugger.MCU;
import mrsdebugger.VendorComponent;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The project's debugger: its vendor, MCU and link, from the vendor data, saved in its .template.
 * The vendor "Others" has no MCUs and the link "Others".
 */
public class DebuggerPropertyPage extends PropertyPage {

	private static final String OTHERS = "Others"; //$NON-NLS-1$

	private Combo comboVendor;

	private Combo comboMcu;

	private Combo comboLink;

	@Override
	protected Control createContents(Composite parent) {
		noDefaultButton();
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		comboVendor = createCombo(composite, Messages.DebuggerPropertyPage_0);
		comboMcu = createCombo(composite, Messages.DebuggerPropertyPage_1);
		comboLink = createCombo(composite, Messages.DebuggerPropertyPage_2);

		List<String> vendors = new ArrayList<>();
		for (VendorComponent vendorComponent : AutoStartAction.getVendorComponentList()) {
			vendors.add(vendorComponent.getVendor());
		}
		// Appended after the known vendors; when no vendor in the data has this name,
		// selectedVendor finds nothing for it, which empties the MCU list and offers only the link
		// Others.
		vendors.add(OTHERS);
		comboVendor.setItems(vendors.toArray(new String[0]));
		MRSTemplate template = MRSTemplate.getTemplateFromProject(getProject());
		// A saved vendor that is not in the list, or a project with no .template, falls back to
		// the first vendor.
		select(comboVendor, template == null ? null : template.getVendor());
		fillMcus(template);

		comboVendor.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Passing null drops the saved MCU and link, so both reset to their first items
				// after a vendor change.
				fillMcus(null);
			}
		});
		comboMcu.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fillLinks(null);
			}
		});
		return composite;
	}

	private static Combo createCombo(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return combo;
	}

	/** Selects the item, or the first one when it is not in the list. */
	private static void select(Combo combo, String item) {
		// Combo.indexOf gives -1 for an absent item, and select on an empty combo selects nothing.
		// Example: item 'X' not present gives max(-1, 0) = 0, the first item.
		combo.select(Math.max(item == null ? -1 : combo.indexOf(item), 0));
	}

	private IProject getProject() {
		return Adapters.adapt(getElement(), IProject.class);
	}

	private VendorComponent selectedVendor() {
		for (VendorComponent vendorComponent : AutoStartAction.getVendorComponentList()) {
			if (vendorComponent.getVendor().equals(comboVendor.getText())) {
				return vendorComponent;
			}
		}
		return null;
	}

	/** Lists the MCUs of the selected vendor, selecting the template's one. */
	private void fillMcus(MRSTemplate template) {
		VendorComponent vendor = selectedVendor();
		List<String> mcus = new ArrayList<>();
		if (vendor != null) {
			for (MCU mcu : vendor.getMcuList()) {
				mcus.add(mcu.getName());
			}
		}
		comboMcu.setItems(mcus.toArray(new String[0]));
		// Disabled when the vendor has no MCUs, as for Others; its text is then empty, so
		// performOk saves an empty Mcu.
		comboMcu.setEnabled(!mcus.isEmpty());
		select(comboMcu, template == null ? null : template.getMcu());
		fillLinks(template);
	}

	/** Lists the debuggers of the selected MCU, selecting the template's one. */
	private void fillLinks(MRSTemplate template) {
		List<String> links = new ArrayList<>();
		VendorComponent vendor = selectedVendor();
		if (vendor == null) {
			links.add(OTHERS);
		} else {
			for (MCU mcu : vendor.getMcuList()) {
				// Collects the debuggers of every MCU whose name matches, so MCUs that share a
				// name add their lists together.
				if (mcu.getName().equals(comboMcu.getText())) {
					for (Debugger debugger : mcu.getDebuggerList()) {
						links.add(debugger.getName());
					}
				}
			}
		}
		comboLink.setItems(links.toArray(new String[0]));
		select(comboLink, template == null ? null : template.getLink());
	}

	@Override
	public boolean performOk() {
		// A fresh template holds only these three keys, so saveDebuggerSettings leaves all other
		// saved settings as they are.
		MRSTemplate template = new MRSTemplate();
		template.setVendor(comboVendor.getText());
		template.setMcu(comboMcu.getText());
		template.setLink(comboLink.getText());
		try {
			MRSTemplate.saveDebuggerSettings(getProject(), template);
		} catch (IOException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
		return true;
	}
}
