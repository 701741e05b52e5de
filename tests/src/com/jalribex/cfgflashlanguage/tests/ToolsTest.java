/*
 * Tests the plug-in's tool commands in a running workbench, driving them through the UI helpers in
 * the same package. The link-type radio command is checked by reading back each project's
 * .template file. The browser tool is checked by answering its dialogs and then reading the
 * browser view's title and URL. The other tools are checked by waiting for a log file to become
 * non-empty, and its lines give the arguments that were passed.
 */
package com.jalribex.cfgflashlanguage.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.browser.BrowserViewer;
import org.eclipse.ui.internal.browser.WebBrowserView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.jalribex.cfgflashlanguage.GotoWebsite;

public class ToolsTest {

	/**
	 * Id of the radio command whose state names the chosen link type.
	 */
	private static final String LINK_TYPE = "SwitchLinkTypeCommand";

	/**
	 * Returns null rather than an empty list when the project has no .template file, so a test can
	 * tell whether any file was written.
	 */
	private static List<String> template(IProject project) throws Exception {
		Path file = project.getLocation().toFile().toPath().resolve(".template");
		return Files.exists(file) ? Files.readAllLines(file) : null;
	}

	@Test
	public void linkTypeWritesVendorIntoSelectedProjectTemplate() throws Exception {
		IProject wch = UI.project("linkWch", List.of("Series=CH32V30x", "Vendor=WCH", "Address=0x08000000"));
		IProject fresh = UI.project("linkFresh", null);
		UI.select(wch);
		// Running the entry that is already chosen writes nothing, so the state is moved away from
		// "gd" first to make the next run take effect.
		if ("gd".equals(UI.radioState(LINK_TYPE)))
			UI.executeRadio(LINK_TYPE, "others");
		UI.executeRadio(LINK_TYPE, "gd");
		// The old Vendor line is dropped and the new one is appended last, while the other lines
		// keep their order.
		assertEquals(List.of("Series=CH32V30x", "Address=0x08000000", "Vendor=GD"), template(wch));
		assertEquals("gd", UI.radioState(LINK_TYPE));

		// The entry already chosen changes nothing; another entry creates the missing file.
		UI.select(fresh);
		UI.executeRadio(LINK_TYPE, "gd");
		assertEquals(null, template(fresh));
		UI.executeRadio(LINK_TYPE, "default");
		assertEquals(List.of("Vendor=WCH"), template(fresh));
	}

	@Test
	public void browserToolRefusesEmptyPathThenShowsFile() throws Exception {
		Path page = Files.createTempFile("page", ".html");
		Files.writeString(page, "<html><body>hello</body></html>");
		// One-element array so the dialog callback can hand its result back to the test.
		boolean[] stayedOpen = new boolean[1];
		UI.whenShown("Browser Select Dialog", dialog -> {
			// Armed before the first OK, which is pressed while the path field is still empty and
			// is expected to raise this message.
			UI.pressWhenShown("Information", IDialogConstants.OK_LABEL);
			UI.press(dialog, IDialogConstants.OK_LABEL);
			// The dialog should still be open here, having refused the empty path.
			stayedOpen[0] = !dialog.isDisposed();
			UI.find(dialog, Text.class, null).setText(page.toString());
			UI.press(dialog, IDialogConstants.OK_LABEL);
		});
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.jalribex.cfgflashlanguage.browserTool", null);
		assertTrue(stayedOpen[0]);
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		WebBrowserView view = (WebBrowserView) workbenchPage.findView("org.eclipse.ui.browser.view");
		assertEquals(page.toString(), view.getTitleToolTip());
		// The viewer is a private field of the view and is read through reflection.
		Field viewer = WebBrowserView.class.getDeclaredField("viewer");
		viewer.setAccessible(true);
		// The URL is checked in a wait loop because the page may not have loaded yet when the
		// command returns.
		UI.waitFor(() -> {
			try {
				return ((BrowserViewer) viewer.get(view)).getURL().endsWith(page.getFileName().toString());
			} catch (IllegalAccessException e) {
				return false;
			}
		});
	}

	@Test
	public void ispToolStartsInstalledTool() throws Exception {
		UI.layOutInstall();
		Path log = UI.installFile("ExTool/WCHISPTool/WCHISPTool.log");
		// Deleting the old log first keeps a log from an earlier run from passing the wait.
		Files.deleteIfExists(log);
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.jalribex.cfgflashlanguage.ispTool", null);
		UI.waitFor(() -> log.toFile().length() > 0);
	}

	/** Runs the action and returns the lines that the stand-in in stubs/bin records in its log. */
	private static List<String> recorded(String logName, Executable action) throws Throwable {
		// Needs the jalribex.stubs system property to be set, or Paths.get fails.
		Path log = Paths.get(System.getProperty("jalribex.stubs"), "bin", logName);
		Files.deleteIfExists(log);
		action.execute();
		UI.waitFor(() -> log.toFile().length() > 0);
		return Files.readAllLines(log);
	}

	/** Runs the command and returns the line that the cmd stand-in records. */
	private static String runCmd(String commandId) throws Throwable {
		// Only the first recorded line is compared.
		return recorded("cmd.log", () -> UI.execute(commandId)).get(0);
	}

	@Test
	public void websiteOpensVendorSiteInExternalBrowser() throws Throwable {
		// The external browser log must hold exactly one line, the site URL.
		assertEquals(List.of(GotoWebsite.url), recorded("web-browser.log", () -> new GotoWebsite().run(null)));
	}

	@Test
	public void deviceManagerRunsDevmgmtThroughCmd() throws Throwable {
		assertEquals("/c devmgmt.msc", runCmd("com.jalribex.cfgflashlanguage.deviceManager"));
	}

	@Test
	public void consoleStartsInSelectedProjectElseWorkspaceRoot() throws Throwable {
		UI.layOutInstall();
		// The trailing space separates the batch file from the folder argument that follows it.
		String console = "/c start " + UI.installFile("Console.bat") + " ";
		IProject project = UI.project("consoleProject", null);
		UI.select(project);
		assertEquals(console + project.getLocation().toOSString(), runCmd("com.jalribex.cfgflashlanguage.console"));
		// With nothing selected, the command falls back to the workspace root folder.
		UI.select(StructuredSelection.EMPTY);
		assertEquals(console + ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(),
				runCmd("com.jalribex.cfgflashlanguage.console"));
	}
}
