/*
 * Shows a fixed sheet with an indeterminate progress bar while a firmware update runs on a
 * background thread, and keeps itself open until that work ends. createDialogArea builds the
 * widgets and starts JobThread, which calls TargetSWDDownloadHandler.updateFirmware and then
 * TargetDownloadHandler.modifyInfoFile. It then posts a task to the UI thread that sets bClose and
 * calls cancelPressed. close() refuses while bClose is false, so the disabled Hide button and
 * other close requests leave the sheet showing.
 */
package com.jalribex.cfgflashlanguage.handle.download.swd;

import com.jalribex.cfgflashlanguage.handle.download.Messages;
import com.jalribex.cfgflashlanguage.handle.download.TargetDownloadHandler;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class UpdateProgressDialog extends Dialog {
	
	private Shell shell;
	
	private ProgressBar progressBar;
	
	private Label labelText;
	
	/**
	 * Set only by the task JobThread posts to the UI thread; while false, close() returns false
	 * and the sheet stays open.
	 */
	private boolean bClose = false;

	/**
	 * Only creatable from this package or subclasses. The shell is a sheet that cannot be moved.
	 */
	protected UpdateProgressDialog(Shell parentShell) {
		super(parentShell);
		this.shell = parentShell;
		setShellStyle(getShellStyle() | SWT.SHEET | SWT.NO_MOVE);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.DownloadProgressDialog_1);
		newShell.setSize(430,150);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite userComp = new Composite(parent, 4);
		userComp.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		userComp.setLayoutData(gd);
		
		Label labelImage = new Label(userComp, SWT.NONE);
		gd = new GridData(1);
		labelImage.setLayoutData(gd);
		labelImage.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
		
		labelText = new Label(userComp, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		labelText.setLayoutData(gd);
		labelText.setText(Messages.UpdateProgressDialog_0);
		
		// INDETERMINATE makes the bar animate without tracking a value, so the 0 to 100 range set
		// below does not show how far the update has got.
		progressBar = new ProgressBar(userComp, SWT.HORIZONTAL | SWT.INDETERMINATE);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd.horizontalSpan = 2;
		gd.horizontalIndent = 10;
		gd.widthHint = 400;
		progressBar.setLayoutData(gd);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		
		// The update starts as soon as the widgets exist and runs off the UI thread, so the sheet
		// can keep painting while it works.
		JobThread jt = new JobThread();
		jt.setParent(shell);
		jt.start();
		
		return userComp;
	}
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, "Hide", false);
		getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
	}
	
	public Label getLabelText() {
		return labelText;
	}
	
	@Override
	public boolean close() {
		if (bClose) {
			return super.close();
		} else {
			return false;
		}
	}
	
    class JobThread extends Thread {
    	
    	private Composite parent = null;
    	
		public void setParent(Composite parent) {
			this.parent = parent;
		}

		@Override
		public void run() {
			TargetSWDDownloadHandler.updateFirmware(shell);
			TargetDownloadHandler.modifyInfoFile(TargetDownloadHandler.getDriverInfoFile());
			// If the dialog's widgets were disposed while the update ran, nothing is posted.
			if (progressBar.isDisposed()) {
				return;
			}
			
			// Closing has to run on the UI thread, so it is queued there; bClose is set first so
			// that the close() call made by cancelPressed goes through.
			parent.getDisplay().asyncExec(new Runnable() {
				public void run() {
					bClose  = true;
					cancelPressed();
				}
			});
		}	
	}
	
}
