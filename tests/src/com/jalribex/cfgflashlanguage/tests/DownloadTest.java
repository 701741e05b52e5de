/*
 * End-to-end tests of the download command and its first-run path. Each project holds a small HEX
 * image under obj and is selected. download() clears the download console, runs the command and
 * waits for the end message. The tests then look for step messages, for the exact OpenOCD command
 * lines of a Vendor=GD project, for the warning about a missing target file, and for the
 * properties-then-settings dialogs shown when a project has no template. One test uses the
 * settings dialog's code-protection buttons instead.
 */
package com.jalribex.cfgflashlanguage.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.internal.dialogs.PropertyDialog;
import org.junit.jupiter.api.Test;

import com.jalribex.cfgflashlanguage.download.DebuggerPropertyPage;
import com.jalribex.cfgflashlanguage.download.DownloadConsoleStream;
import com.jalribex.cfgflashlanguage.download.Messages;

/**
 * PropertyDialog comes from an org.eclipse.ui.internal package, so restricted-API warnings are
 * silenced.
 */
@SuppressWarnings("restriction")
public class DownloadTest {

	private static final String DOWNLOAD = "com.jalribex.cfgflashlanguage.download";

	/** A small valid Intel HEX image at 0x08000000. */
	static final List<String> HEX = List.of(":020000040800F2", ":0400000001020304F2", ":00000001FF");

	/** A selected project holding the built file obj/built, with the install folder laid out. */
	static IProject projectWithImage(String name, String built, List<String> template) throws Exception {
		UI.layOutInstall();
		IProject project = UI.project(name, template);
		// The image goes under obj, the folder that each template's Target Path points into.
		Path obj = project.getLocation().toFile().toPath().resolve("obj");
		Files.createDirectories(obj);
		Files.write(obj.resolve(built), HEX);
		// Files written through java.nio are unknown to the Eclipse workspace until refreshed, so
		// the project is refreshed before the download looks for the image.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		UI.select(project);
		return project;
	}

	/** Runs the download and returns the download console's text once the run has ended. */
	private static String download() throws Exception {
		// The same named console is used by every run, so it is cleared first.
		MessageConsole console = DownloadConsoleStream.findConsole(DownloadConsoleStream.CONSOLE_NAME, null);
		IDocument document = console.getDocument();
		console.clearConsole();
		// Waiting for an empty document keeps the text of an earlier test out of this result.
		UI.waitFor(() -> document.getLength() == 0);
		UI.execute(DOWNLOAD);
		// FlashDownloadDelegate_1 in the text marks the end of a run. Only then is the whole
		// document returned.
		UI.waitFor(() -> document.get().contains(Messages.FlashDownloadDelegate_1));
		return document.get();
	}

	@Test
	public void wchDownloadPrintsStepsAndSuccess() throws Exception {
		projectWithImage("dlWch", "app.hex", DownloadSettingsTest.WCH_TEMPLATE);
		String console = download();
		// Only the text before the first '{' is matched, because the rest is filled in per run.
		// The message must contain '{', or substring is given -1.
		String success = Messages.TargetDownloadHandler_0.substring(0, Messages.TargetDownloadHandler_0.indexOf('{'));
		for (String line : List.of(Messages.FlashDownloadDelegate_30, Messages.FlashDownloadDelegate_311,
				Messages.FlashDownloadDelegate_37, success)) {
			// Each message is trimmed before the search, so surrounding spaces or line breaks in
			// it do not fail the match.
			assertTrue(console.contains(line.trim()), line + " missing in:\n" + console);
		}
	}

	@Test
	public void missingTargetFileIsWarned() throws Exception {
		List<String> template = new ArrayList<>(DownloadSettingsTest.WCH_TEMPLATE);
		// app.hex is still written, but the template now points at obj/missing.hex.
		template.replaceAll(line -> line.startsWith("Target Path=") ? "Target Path=obj/missing.hex" : line);
		projectWithImage("dlMissing", "app.hex", template);
		List<String> warnings = UI.closeMessage(Messages.FlashDownloadDelegate_8);
		UI.execute(DOWNLOAD);
		// The expected warning is FlashDownloadDelegate_11 with the path exactly as the template
		// gives it, not resolved against the project.
		assertEquals(List.of(NLS.bind(Messages.FlashDownloadDelegate_11, "obj/missing.hex")), warnings);
	}

	@Test
	public void firstDownloadAsksForDebuggerThenSettings() throws Exception {
		// A null template leaves the project without download settings.
		IProject project = projectWithImage("dlFirst", "app.hex", null);
		List<Object> shown = new ArrayList<>();
		UI.whenShown("Properties for dlFirst", shell -> {
			shown.add(((PropertyDialog) shell.getData()).getSelectedPage().getClass());
			UI.whenShown("Download Settings - dlFirst", settings -> {
				shown.add(settings.getText());
				UI.press(settings, Messages.FlashDownloadDialog_17);
			});
			// Pressed after the nested settings lambda is set up, so the settings dialog is
			// expected to follow the properties dialog.
			UI.press(shell, "Apply and Close");
		});
		UI.execute(DOWNLOAD);
		assertEquals(List.of(DebuggerPropertyPage.class, "Download Settings - dlFirst"), shown);
		// An exact comparison: leaving settings through FlashDownloadDialog_17 keeps only the
		// three lines the debugger page writes, in this order.
		assertEquals(List.of("Vendor=WCH", "Mcu=CH32V003F4P6", "Link=WCH-Link"),
				Files.readAllLines(project.getLocation().toFile().toPath().resolve(".template")));
	}

	@Test
	public void gdProjectRunsOpenOcdSteps() throws Exception {
		IProject project = projectWithImage("dlGd", "app.hex", List.of("Vendor=GD", "Toolchain=RISC-V", "Series=GD32VF103",
				"Link=GD-Link", "Mcu=GD32VF103", "Mcu Type=GD32VF103", "Address=0x08000000",
				"Target Path=obj/app.hex", "Erase All=true", "Program=true", "Verify=true", "Reset=true"));
		String console = download();
		// Paths come from the install folder laid out by projectWithImage, so they match the
		// OpenOCD-GD bin folder there.
		String bin = UI.installFile("toolchain/OpenOCD-GD/bin").toString();
		String configs = bin + "/openocd.exe -f \"" + bin + "/openocd_gdlink_riscv.cfg\" -f \""
				+ UI.installFile("template/wizard/GD/RISC-V/GD32VF103/NoneOS/gd32vf103.cfg") + "\" -c init -c ";
		String target = project.getLocation() + "/obj/app.hex";
		// Erase, program, verify and reset are each expected as a separate openocd run, with the
		// same two -f files and init. For a project at /ws/dlGd, the program line ends with
		// "program /ws/dlGd/obj/app.hex" -c exit.
		List<String> expected = List.of(configs + "\"flash erase_sector 0 0 last\" -c exit",
				configs + "\"program " + target + "\" -c exit", configs + "\"verify_image " + target + "\" -c exit",
				configs + "reset -c exit", "Info : program " + target + " done",
				"Info : verify_image " + target + " done", "Info : reset done");
		for (String line : expected) {
			// Each expected text must be one whole console line, not just part of one.
			assertTrue(console.lines().anyMatch(line::equals), line + " missing in:\n" + console);
		}
	}

	@Test
	public void settingsEnableReadProtectionThenQueryShowsProtected() throws Exception {
		// No image is needed here, so only the install folder is laid out.
		UI.layOutInstall();
		UI.select(UI.project("dlProtect", DownloadSettingsTest.WCH_TEMPLATE));
		List<String> status = new ArrayList<>();
		UI.whenShown("Download Settings - dlProtect", shell -> {
			Object dialog = shell.getData();
			Label label = UI.field(dialog, "labelStatus");
			Stream.of("btnEnableCodeProt", "btnQueryCodeProt", "btnDisableCodeProt").forEach(button -> {
				// A selection event sent straight to the button runs its handler without a real
				// click. The status label is read after each one.
				UI.<Button>field(dialog, button).notifyListeners(SWT.Selection, new Event());
				status.add(label.getText());
			});
			UI.press(shell, Messages.FlashDownloadDialog_17);
		});
		UI.execute("com.jalribex.cfgflashlanguage.downloadSettings");
		// Enable gives FlashDownloadDialog_25, query still reports _25, and disable gives _24.
		assertEquals(List.of(Messages.FlashDownloadDialog_25, Messages.FlashDownloadDialog_25,
				Messages.FlashDownloadDialog_24), status);
	}
}
