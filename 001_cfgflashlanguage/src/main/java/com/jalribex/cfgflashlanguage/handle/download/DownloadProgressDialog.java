/*
 * Displays an info icon, a label naming the target path and an indeterminate progress bar while a
 * background thread runs the given IDownloadShowProgress.download(). When that call returns,
 * throws or is interrupted, the thread queues a task on the UI thread that sets bClose and closes
 * the dialog. close() refuses until then, so Escape and the window's close box do nothing. The
 * dialog has no button bar.
 */
package com.jalribex.cfgflashlanguage.handle.download;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a download in progress: runs its download() off the UI thread and closes when it ends.
 * The user cannot close it before.
 */
public class DownloadProgressDialog extends Dialog {

	private final String targetPath;

	private final IDownloadShowProgress downloadShowProgress;

	private Label labelText;

	/**
	 * Set only on the UI thread by the task queued when the download thread ends; until then
	 * close() returns false and the shell stays open.
	 */
	private boolean bClose = false;

	public DownloadProgressDialog(Shell parentShell, String targetPath, IDownloadShowProgress downloadShowProgress) {
		super(parentShell);
		this.targetPath = targetPath;
		this.downloadShowProgress = downloadShowProgress;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.DownloadProgressDialog_1);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite userComp = (Composite) super.createDialogArea(parent);
		userComp.setLayout(new GridLayout(2, false));
		new Label(userComp, SWT.NONE).setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
		labelText = new Label(userComp, SWT.NONE);
		labelText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		labelText.setText(NLS.bind(Messages.DownloadProgressDialog_11, targetPath));
		ProgressBar progressBar = new ProgressBar(userComp, SWT.HORIZONTAL | SWT.INDETERMINATE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.widthHint = 400;
		progressBar.setLayoutData(gd);

		// The thread starts while the dialog area is still being built, so download() may already
		// be running before the shell appears; the close is queued with asyncExec and runs when
		// the UI thread next processes events.
		new Thread() {
			public void run() {
				try {
					downloadShowProgress.download();
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the finally block still closes the dialog.
					Thread.currentThread().interrupt();
				} finally {
					userComp.getDisplay().asyncExec(new Runnable() {
						public void run() {
							bClose = true;
							close();
						}
					});
				}
			}
		}.start();
		return userComp;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		return null;
	}

	@Override
	public boolean close() {
		// Short-circuits: while bClose is false, super.close() is never called and false is
		// returned.
		return bClose && super.close();
	}

	public Label getLabelText() {
		return labelText;
	}
}
