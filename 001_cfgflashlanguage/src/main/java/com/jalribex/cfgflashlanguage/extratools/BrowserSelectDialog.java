/*
 * Modal sheet dialog that asks for the path of a local file to show, such as a page, document or
 * image. The path field is read-only and is filled only by the Browse button's file chooser.
 * Pressing OK with the field empty shows a warning and keeps the dialog open; otherwise the path
 * is stored for getFilePath.
 */
package com.jalribex.cfgflashlanguage.extratools;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class BrowserSelectDialog extends TitleAreaDialog {

	private String title;

	private final String headerTitle;

	private final String message;

	private Text text;

	private String filePath = ""; //$NON-NLS-1$

	/**
	 * Uses fixed English defaults for the title, header and message strings.
	 */
	public BrowserSelectDialog(Shell parentShell) {
		this(parentShell, "Browser Select Dialog", "Browser Select Dialog",//$NON-NLS-1$//$NON-NLS-2$
				"Select a file to browse.");//$NON-NLS-1$
		setShellStyle(getShellStyle() | SWT.SHEET);
	}

	public BrowserSelectDialog(Shell parentShell, String title,
			String headerTitle, String message) {
		super(parentShell);
		this.title = title;
		this.headerTitle = headerTitle;
		this.message = message;
		setShellStyle(getShellStyle() | SWT.SHEET);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
		shell.setImage(ResourceManager.getPluginImage(
				"com.jalribex.project", "icon/sample.png") //$NON-NLS-1$//$NON-NLS-2$
		);
		// Sets a fixed size of 533 by 230 pixels after the superclass has configured the shell.
		shell.setSize(533, 230);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle(headerTitle);
		setMessage(message);

		Composite userComp = new Composite(parent, 4);
		// Three columns hold the label, the path field and the Browse button in one row.
		userComp.setLayout(new GridLayout(3, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.verticalIndent = 5;
		userComp.setLayoutData(gd);

		Label label = new Label(userComp, SWT.NONE);
		gd = new GridData(GridData.BEGINNING);
		label.setLayoutData(gd);
		label.setText("Path:");//$NON-NLS-1$

		text = new Text(userComp, SWT.READ_ONLY | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = 10;
		text.setLayoutData(gd);

		Button btn = new Button(userComp, SWT.PUSH);
		btn.setText("Browse...");//$NON-NLS-1$
		gd = new GridData(GridData.BEGINNING);
		btn.setLayoutData(gd);
		btn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell());
				fileDialog.setText("Select file");//$NON-NLS-1$
				String[] types = { "*.pdf","*.shtml","*.html","*.htm","*.docx", "*.png" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				fileDialog.setFilterExtensions(types);
				// open returns null when the chooser is cancelled, and in that case the previous
				// path is kept.
				String path = fileDialog.open();
				if (path != null) {
					text.setText(path);
					text.setToolTipText(path);
				}
			}
		});

		return userComp;
	}

	@Override
	protected void okPressed() {
		if (text.getText().equals("")) //$NON-NLS-1$
		{
			MessageDialog.openWarning(getShell(), "Information", //$NON-NLS-1$
					"Path cannot be empty!");//$NON-NLS-1$
			return;
		}
		// The path is copied only here, after validation, so getFilePath returns the empty string
		// if the dialog was cancelled or closed.
		filePath = text.getText();
		super.okPressed();
	}

	/**
	 * Read this after open returns OK. The widgets are disposed by then, so the path is kept in
	 * this field.
	 */
	public String getFilePath() {
		return filePath;
	}

}
