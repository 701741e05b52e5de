/*
 * Tests of the remote gdb download, the SWD tool download and the section dump dialog. The remote
 * command is expected to be enabled only while MRSIOCOutputStreamMonitor.iocConnected is true.
 * remoteDownload sets that flag just for one run and clears it afterwards. Tool runs are checked
 * through log files in the install folder, which are deleted first so old text cannot pass a test.
 */
package com.jalribex.cfgflashlanguage.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.jalribex.cfgflashlanguage.download.DumpSectionBinDialog;
import com.jalribex.cfgflashlanguage.download.Messages;
import com.jalribex.cfgflashlanguage.download.swd.SWDDownloadDelegate;

import remote.MRSIOCOutputStreamMonitor;

public class RemoteAndSwdTest {

	private static final String REMOTE = "com.jalribex.cfgflashlanguage.remoteDownload";

	/** The log a tool stand-in writes, emptied. */
	private static Path log(String path) throws Exception {
		Path log = UI.installFile(path);
		Files.deleteIfExists(log);
		return log;
	}

	/** Runs the remote download with the connection up; the list gets the message titled title. */
	private static List<String> remoteDownload(String title) throws Exception {
		// Set before the run, because the command is expected to be disabled while the connection
		// is down.
		MRSIOCOutputStreamMonitor.iocConnected = true;
		List<String> messages = new ArrayList<>();
		Runnable wait = UI.whenShown(title, shell -> {
			messages.add(UI.message(shell));
			UI.press(shell, IDialogConstants.OK_LABEL);
		});
		try {
			UI.execute(REMOTE);
			return messages;
		} finally {
			// Cleared in finally, so later tests start with the connection down.
			MRSIOCOutputStreamMonitor.iocConnected = false;
			// A negative delay cancels the pending timer of the answer runnable when no message
			// was shown.
			Display.getCurrent().timerExec(-1, wait);
		}
	}

	@Test
	public void remoteDownloadRunsGdbOnProjectElfWhileConnected() throws Exception {
		IProject project = DownloadTest.projectWithImage("remote", "remote.elf", List.of("Vendor=WCH", "Link=WCH-Link"));
		Path log = log("toolchain/RISC-V Embedded GCC/bin/gdb.log");
		// Before remoteDownload sets the flag, running the command must fail as not enabled.
		assertThrows(NotEnabledException.class, () -> UI.execute(REMOTE));
		assertEquals(List.of(Messages.SWDDownloadDelegate_12), remoteDownload(Messages.SWDDownloadDelegate_11));
		// Given the artifact ${ProjName}.elf of the default configuration, gdb is expected to load
		// /proj/remote/obj/remote.elf for a project at /proj/remote, after connecting on port
		// 3456.
		assertEquals("target remote localhost:3456; load " + project.getLocation() + "/obj/remote.elf",
				Files.readString(log).trim());
	}

	@Test
	public void remoteDownloadWarnsWhenArtifactIsNoElf() throws Exception {
		IProject project = DownloadTest.projectWithImage("remoteHex", "remoteHex.hex", List.of("Vendor=WCH", "Link=WCH-Link"));
		// This .cproject makes the artifact ${ProjName}.hex, so the built remoteHex.hex is found
		// but is not an ELF file.
		Files.writeString(project.getLocation().toFile().toPath().resolve(".cproject"),
				"<cproject><configuration name=\"obj\" artifactName=\"${ProjName}\" artifactExtension=\"hex\"/></cproject>");
		assertEquals(List.of(Messages.TargetRemoteDownloadHandler_1), remoteDownload(Messages.FlashDownloadDelegate_8));
	}

	@Test
	public void remoteDownloadReportsGdbThatCannotStart() throws Exception {
		IProject project = DownloadTest.projectWithImage("remoteGcc12", "remoteGcc12.elf", List.of("Vendor=WCH", "Link=WCH-Link"));
		// crossPrefix riscv-none-elf- is expected to choose gdb in the GCC12 folder, which the
		// laid-out install does not start.
		Files.writeString(project.getLocation().toFile().toPath().resolve(".cproject"), "<cproject><configuration name=\"obj\" "
				+ "artifactName=\"${ProjName}\" artifactExtension=\"elf\" crossPrefix=\"riscv-none-elf-\"/></cproject>");
		List<String> errors = UI.closeMessage(Messages.SWDDownloadDelegate_0);
		// No SWDDownloadDelegate_11 message is expected. The failure is reported under
		// SWDDownloadDelegate_0 and must name the gdb path.
		assertEquals(List.of(), remoteDownload(Messages.SWDDownloadDelegate_11));
		assertTrue(errors.toString().contains("RISC-V Embedded GCC12/bin/riscv-none-elf-gdb.exe"), errors.toString());
	}

	@Test
	public void swdPulldownRunsToolOnBuiltImage() throws Exception {
		// The project name has a space, so the logged path shows it is passed to the tool whole.
		IProject project = DownloadTest.projectWithImage("swd tool", "swd tool.hex", List.of("Vendor=WCH", "Toolchain=ARM",
				"Link=WCH-Link", "Mcu Type=CH32F10x"));
		Path log = log("ExTool/SWDTool/WCH-LinkUtility.log");
		new SWDDownloadDelegate().run(null);
		// The tool writes its log on its own, so the test waits for a non-empty file.
		UI.waitFor(() -> log.toFile().length() > 0);
		assertEquals("WCH-LinkUtility stand-in: download " + project.getLocation() + "/obj/swd tool.hex, MCU id 20",
				Files.readString(log).trim());
	}

	@Test
	public void dumpSectionDialogReturnsChosenSectionAndPath() throws Exception {
		DumpSectionBinDialog dialog = new DumpSectionBinDialog(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new ArrayList<>(List.of(".text", ".data")));
		// The path starts empty, so the first OK press finds no file path.
		dialog.setFilePath("");
		boolean[] stayedOpen = new boolean[1];
		UI.whenShown(Messages.GenerateBinDialog_0, shell -> {
			UI.<Combo>field(dialog, "combo").select(1);
			UI.press(shell, IDialogConstants.OK_LABEL);
			// With an empty path, OK must not close the dialog.
			stayedOpen[0] = !shell.isDisposed();
			UI.<Text>field(dialog, "textFilePath").setText("/tmp/data.bin");
			UI.press(shell, IDialogConstants.OK_LABEL);
		});
		// open() returns only after the second OK, run with a path set, so it must give Window.OK.
		assertEquals(Window.OK, dialog.open());
		assertTrue(stayedOpen[0]);
		// Index 1 of the given list [.text, .data] is .data.
		assertEquals(".data", dialog.getSectionName());
		assertEquals("/tmp/data.bin", dialog.getFilePath());
	}
}
