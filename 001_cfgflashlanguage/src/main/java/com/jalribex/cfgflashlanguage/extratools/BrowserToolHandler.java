/*
 * Asks the user for a local file and shows it in the workbench's internal web browser view. The
 * view is created if it is not open and is brought to the front.
 */
package com.jalribex.cfgflashlanguage.extratools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.browser.WebBrowserView;

public class BrowserToolHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		BrowserSelectDialog browserSelectDialog = new BrowserSelectDialog(Display.getCurrent().getActiveShell());
		// Cancelling the dialog does nothing.
		if (browserSelectDialog.open() == Window.OK) {
			String path = browserSelectDialog.getFilePath();
			try {
				WebBrowserView webBrowserView = (WebBrowserView) page
						.showView("org.eclipse.ui.browser.view", null, //$NON-NLS-1$
								IWorkbenchPage.VIEW_CREATE);
				if (webBrowserView != null) {
					webBrowserView.setBrowserViewTooltip(path);
					page.bringToTop(webBrowserView);
					// The path becomes a URL by prefixing the scheme, so C:\docs\a.pdf becomes
					// file:C:\docs\a.pdf.
					webBrowserView.setURL("file:" + path);//$NON-NLS-1$
				}
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
