/*
 * Tests of the download-settings command, run on projects whose .template lines name vendor, link,
 * MCU type and download options. Each test passes UI.whenShown a lambda keyed by a dialog title.
 * The lambda reads the dialog held in the shell's data by field name, adds what it reads to a
 * list, then presses a button. That list is asserted only after UI.execute has returned. Other
 * checks read the .template file the dialog writes back.
 */
package com.jalribex.cfgflashlanguage.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.jalribex.cfgflashlanguage.download.Messages;

public class DownloadSettingsTest {

	private static final String COMMAND = "com.jalribex.cfgflashlanguage.downloadSettings";

	/**
	 * DownloadTest reuses this template. Its Target Path obj/app.hex is the file that
	 * DownloadTest.projectWithImage writes. Its CLKSpeed=2 shows up as combo index 1 in the first
	 * test.
	 */
	static final List<String> WCH_TEMPLATE = List.of("Vendor=WCH", "Toolchain=RISC-V", "Link=WCH-Link",
			"Mcu=CH32V307VCT6", "Mcu Type=CH32V30x", "Address=0x08000000", "Target Path=obj/app.hex", "Erase All=true",
			"Program=true", "Verify=false", "Reset=true", "CLKSpeed=2");

	@Test
	public void opensWithTemplateValuesAndOkSavesThem() throws Exception {
		IProject project = UI.project("settingsWch", WCH_TEMPLATE);
		UI.select(project);
		List<Object> shown = new ArrayList<>();
		UI.whenShown("Download Settings - settingsWch", shell -> {
			Object dialog = shell.getData();
			shown.add(UI.<Combo>field(dialog, "comboMcuType").getText());
			shown.add(UI.<Combo>field(dialog, "comboAddress").getText());
			shown.add(UI.<Combo>field(dialog, "comboClkSpeed").getSelectionIndex());
			shown.add(UI.<Text>field(dialog, "textTargetPath").getText());
			shown.add(UI.<Button>field(dialog, "btnEraseAll").getSelection());
			shown.add(UI.<Button>field(dialog, "btnVerify").getSelection());
			// Edited only after the opening values are recorded, so the saved file can then be
			// checked for Verify=true and CLKSpeed=3.
			UI.<Button>field(dialog, "btnVerify").setSelection(true);
			UI.<Combo>field(dialog, "comboClkSpeed").select(2);
			UI.press(shell, Messages.FlashDownloadDialog_16);
		});
		UI.execute(COMMAND);
		// The clock value is stored one above the combo index: CLKSpeed=2 reads back as index 1,
		// and select(2) is saved as CLKSpeed=3.
		assertEquals(List.of("CH32V30x", "0x08000000", 1, "obj/app.hex", true, false), shown);
		// containsAll, not equals, so extra keys or a changed line order in the saved .template do
		// not fail the test.
		List<String> saved = Files.readAllLines(project.getLocation().toFile().toPath().resolve(".template"));
		assertTrue(saved.containsAll(List.of("Vendor=WCH", "Link=WCH-Link", "Mcu Type=CH32V30x", "Address=0x08000000",
				"Target Path=obj/app.hex", "Erase All=true", "Verify=true", "CLKSpeed=3")), saved.toString());
	}

	@Test
	public void familyShownUnderItsPartNameGetsItsControlsAndWarning() throws Exception {
		// Only vendor, link and MCU type are given, and the type is CH56x.
		UI.select(UI.project("settingsCh56x", List.of("Vendor=WCH", "Link=WCH-Link", "Mcu Type=CH56x")));
		List<Object> shown = new ArrayList<>();
		UI.whenShown("Download Settings - settingsCh56x", shell -> {
			shown.add(UI.<Button>field(shell.getData(), "btnQueryCodeProt").getEnabled());
			// Set up inside the settings lambda, so the warning titled TargetDownloadHandler_29 is
			// expected after the settings dialog is shown. Its text is recorded before it is
			// answered.
			UI.whenShown(Messages.TargetDownloadHandler_29, warning -> {
				shown.add(UI.message(warning));
				UI.press(warning, Messages.TargetDownloadHandler_47);
			});
			UI.press(shell, Messages.FlashDownloadDialog_16);
		});
		UI.execute(COMMAND);
		// The order is fixed: first the disabled query button, then the warning text.
		assertEquals(List.of(false, Messages.FlashDownloadDialog_28), shown);
	}

	@Test
	public void armProjectOpensWithArmFamilies() throws Exception {
		// Toolchain=ARM with an F-series type. The dialog is left through FlashDownloadDialog_17,
		// so only the opening values are checked here.
		IProject project = UI.project("settingsArm", List.of("Vendor=WCH", "Toolchain=ARM", "Link=WCH-Link",
				"Mcu Type=CH32F10x", "Address=0x08000000"));
		UI.select(project);
		List<String> shown = new ArrayList<>();
		UI.whenShown("Download Settings - settingsArm", shell -> {
			shown.add(UI.<Combo>field(shell.getData(), "comboMcuType").getText());
			shown.add(UI.<Combo>field(shell.getData(), "comboAddress").getText());
			UI.press(shell, Messages.FlashDownloadDialog_17);
		});
		UI.execute(COMMAND);
		assertEquals(List.of("CH32F10x", "0x08000000"), shown);
	}

	/**
	 * Two runs share one command: first with an Others vendor, then with an empty selection. Each
	 * closeMessage list is set up before its run and compared at the end.
	 */
	@Test
	public void othersVendorAndNoProjectAreWarned() throws Exception {
		UI.select(UI.project("settingsOthers", List.of("Vendor=Others", "Link=Others")));
		List<String> others = UI.closeMessage(Messages.FlashDownloadDelegate_8);
		UI.execute(COMMAND);
		UI.select(StructuredSelection.EMPTY);
		List<String> noProject = UI.closeMessage(Messages.FlashActionConfig_0);
		UI.execute(COMMAND);
		assertEquals(List.of(Messages.FlashDownloadDelegate_81), others);
		assertEquals(List.of(Messages.FlashActionConfig_1), noProject);
	}
}
