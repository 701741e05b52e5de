/*
 * A modal dialog in which the user picks a section name from a read-only drop-down and a .bin save
 * path through a file dialog. The caller passes the section names to the constructor and may
 * preset the section and path with the setters before opening. After OK, the caller reads the
 * chosen values from the getters. OK closes the dialog only when both values are non-empty.
 */
package com.jalribex.cfgflashlanguage.download;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DumpSectionBinDialog extends TitleAreaDialog {
	private String title;
	private final String headerTitle, message;
	private Combo combo;
	private Text textFilePath;

	private String sectionName;
	private String filePath;
	
	private ArrayList<String> secNames;
	
	/**
	 * The section list is stored after the delegated constructor returns, which still works
	 * because createDialogArea, the only reader of secNames, runs later when the dialog opens.
	 */
	public DumpSectionBinDialog(Shell parentShell,ArrayList<String> list) {
		this(parentShell, Messages.GenerateBinDialog_0,Messages.GenerateBinDialog_1,Messages.GenerateBinDialog_2);//$NON-NLS-2$//$NON-NLS-3$		
	    this.setShellStyle(getShellStyle() | SWT.SHEET);
	    secNames = list;
	}

	public DumpSectionBinDialog(Shell parentShell, String title, String headerTitle, String message) {
		super(parentShell);
		this.title = title;
		this.headerTitle = headerTitle;
		this.message = message;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.setTitle(headerTitle);
		this.setMessage(message);
		Composite parentComposite = (Composite) super.createDialogArea(parent);

		// The grid has three columns: each row holds a label, a field and a third cell, which is
		// the empty label in the first row and the Browse button in the second.
		Composite userComp = new Composite(parentComposite, SWT.SHADOW_IN);
		GridLayout layout = new GridLayout(3,false);
		layout.marginHeight = this.convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = this.convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = this.convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = this.convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		userComp.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.verticalIndent = 5;
		userComp.setLayoutData(gd);
		userComp.setFont(parentComposite.getFont());
		
		Label labelSecName = new Label(userComp, SWT.NONE);
		labelSecName.setText(Messages.GenerateBinDialog_7);
		gd = new GridData(GridData.BEGINNING);
		labelSecName.setLayoutData(gd);
		
		combo = new Combo(userComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setItems(secNames.toArray(new String[0]));
		
		// A preset name that is not in the list falls back to the first item; for the list [a, b],
		// the preset "b" gives index 1, while the preset "c" gives -1 and selects "a".
		int index = secNames.indexOf(sectionName);
		if(index == -1)
			combo.select(0);
		else
			combo.select(index);
		
		// Without this filler the file-path label would take the third cell of the first row, and
		// the path row would be shifted.
		Label empty = new Label(userComp, SWT.NONE); // 消耗一列
		empty.setText(""); //$NON-NLS-1$
		gd = new GridData(GridData.BEGINNING);
		empty.setLayoutData(gd);
				
		Label labelFilePath = new Label(userComp, SWT.NONE);
		gd = new GridData(GridData.BEGINNING);
		labelFilePath.setLayoutData(gd);
		labelFilePath.setText(Messages.GenerateBinDialog_3);
		
		textFilePath = new Text(userComp, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		textFilePath.setLayoutData(gd);
		textFilePath.setText(filePath);
		
		Button btnBrowse = new Button(userComp, SWT.PUSH);
		btnBrowse.setText(Messages.GenerateBinDialog_4);
		gd = new GridData(GridData.BEGINNING);
		btnBrowse.setLayoutData(gd);
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE );
				fileDialog.setText(Messages.GenerateBinDialog_5);
				// The suggested file name is the current combo text plus ".bin", so the section
				// "data" proposes "data.bin".
				fileDialog.setFileName(combo.getText()+".bin");//$NON-NLS-1$
				fileDialog.setFilterNames(new String[] { Messages.GenerateBinDialog_6 });
				fileDialog.setFilterExtensions(new String[] { "*.bin" });
				String path = fileDialog.open();
				// The file dialog returns null when cancelled, so the earlier path is kept.
				if (path !=null) {
					textFilePath.setText(path);
					textFilePath.setToolTipText(path);
					
				}
			}
		});
		gd = new GridData(GridData.BEGINNING);
		combo.setLayoutData(gd);
		this.setHelpAvailable(false);
		Dialog.applyDialogFont(parentComposite);
		return parentComposite;
	}

	@Override
	protected void okPressed() {
		// Both values are written to the fields before they are checked, so an early return leaves
		// the dialog open with a partly updated state.
		sectionName = combo.getText();
		
		if(sectionName == null || sectionName.isEmpty())
			return;
		
		filePath = textFilePath.getText();
		// The path text field is read-only, so it can only become non-empty through a preset path
		// or the Browse button.
		if(filePath == null || filePath.isEmpty())
			return;
		
		super.okPressed();
	}

	/* Getter and Setter */
	public String getSectionName() {
		// Holds the last value set by setSectionName or read by okPressed, even if okPressed then
		// rejected the path.
		return sectionName;
	}

	public String getFilePath() {
		return filePath;
	}
	
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
}
