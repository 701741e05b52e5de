/*
 * Opens a fixed web address in the workbench's external browser when the action runs. As a
 * pulldown delegate it supplies no drop-down menu, and the lifecycle and selection callbacks do
 * nothing.
 */
package com.jalribex.cfgflashlanguage;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class GotoWebsite implements IWorkbenchWindowPulldownDelegate2 {

	public static final String url = "http://www.studio-vendor.example"; //$NON-NLS-1$

	public Menu getMenu(Control parent) {
		return null;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

	@Override
	public void run(IAction action) {
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench()
				.getBrowserSupport();

		try {
			// Errors from building the URL or from opening the external browser are printed to the
			// error stream and are not shown to the user.
			support.getExternalBrowser().openURL(new URL(url));
		} catch (PartInitException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}

}
