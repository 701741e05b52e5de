/*
 * Tests of the language switch, which is stored as a -Duser.language option in the product's ini
 * file. startUp writes an ini and runs StartUpManager.earlyStartup on its own thread. The tests
 * then check the detected language and the radio state of SwitchLanguageCommand: "default" for zh,
 * "english" for en. Switching tests veto the workbench restart, so the ini rewrite can be read
 * back. Other tests drive the Tools > Language menu and LanguageToggleDelegate's pulldown.
 */
package com.jalribex.cfgflashlanguage.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.jalribex.cfgflashlanguage.Messages;
import com.jalribex.cfgflashlanguage.StartUpManager;
import com.jalribex.cfgflashlanguage.handle.language.LanguageToggleDelegate;

public class LanguageTest {

	private static final String COMMAND = "SwitchLanguageCommand";

	private final Path ini = UI.installFile("JalriBex Studio.ini");

	/** Writes the ini and runs the startup class off the UI thread, as the workbench does. */
	private void startUp(String language) throws Exception {
		Files.createDirectories(ini.getParent());
		// The language option sits between other lines, so later checks can see that only it
		// changes and that line order is kept.
		Files.write(ini, List.of("-startup", "plugins/launcher.jar", "-vmargs", "-Duser.language=" + language, "-Xmx1g"));
		Thread startup = new Thread(() -> new StartUpManager().earlyStartup());
		startup.start();
		// Blocks until earlyStartup has finished, so its results are set before the asserts.
		UI.waitFor(() -> !startup.isAlive());
	}

	@Test
	public void startupSetsRadioStateFromIni() throws Exception {
		startUp("zh");
		assertEquals(StartUpManager.LANGUAGE_ZH, StartUpManager.getCurrentLauguage());
		assertEquals("default", UI.radioState(COMMAND));
		startUp("en");
		assertEquals(StartUpManager.LANGUAGE_EN, StartUpManager.getCurrentLauguage());
		assertEquals("english", UI.radioState(COMMAND));
	}

	/** The restart is vetoed here, so the handler goes on to rewrite the ini as in the real IDE. */
	private void switchTo(String state, String answer) throws Exception {
		IWorkbenchListener veto = new IWorkbenchListener() {
			@Override
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				// Returning false from preShutdown vetoes the shutdown, so the test workbench
				// stays up after the switch.
				return false;
			}

			@Override
			public void postShutdown(IWorkbench workbench) {
			}
		};
		PlatformUI.getWorkbench().addWorkbenchListener(veto);
		try {
			// The answer is set up before the command runs, so the confirmation can be answered as
			// soon as it shows.
			UI.pressWhenShown(Messages.WarningTitle, answer);
			UI.executeRadio(COMMAND, state);
		} finally {
			// Removed in finally, so a failed switch does not keep vetoing shutdowns in later
			// tests.
			PlatformUI.getWorkbench().removeWorkbenchListener(veto);
		}
	}

	@Test
	public void switchingAsksAndRewritesIniLanguageLine() throws Exception {
		startUp("en");
		// Switching from en to the "default" state writes zh into the ini, as the next assert
		// shows.
		switchTo("default", IDialogConstants.YES_LABEL);
		assertEquals(List.of("-startup", "plugins/launcher.jar", "-vmargs", "-Duser.language=zh", "-Xmx1g"),
				Files.readAllLines(ini));
	}

	/** The items of Tools > Language in the workbench window's menu bar: Chinese, English. */
	private static MenuItem[] languageMenuItems() {
		Menu menu = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar();
		// Each label is looked up among the current menu's items. If a label is not found, the
		// walk stays on the previous menu.
		for (String label : List.of("Tools", "Language")) {
			for (MenuItem item : menu.getItems()) {
				if (label.equals(item.getText()))
					menu = item.getMenu();
			}
			// The Show event lets menus that are filled when shown create their items before they
			// are read.
			menu.notifyListeners(SWT.Show, new Event());
		}
		return menu.getItems();
	}

	/** A click on a radio item, as SWT reports it: the item deselected first, then the one picked. */
	private static void click(MenuItem picked) {
		for (MenuItem item : picked.getParent().getItems()) {
			// Only other items that are checked are cleared, each with its own selection event, as
			// in a real radio click.
			if (item != picked && item.getSelection()) {
				item.setSelection(false);
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		picked.setSelection(true);
		picked.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void declinedSwitchKeepsIniAndMenuShowsActiveLanguage() throws Exception {
		startUp("en");
		List<String> before = Files.readAllLines(ini);
		MenuItem[] items = languageMenuItems();
		assertEquals(List.of("Chinese", "English"), List.of(items[0].getText(), items[1].getText()));
		// A one-element array, so the lambda can count the questions.
		int[] asked = new int[1];
		Consumer<Shell> answerNo = shell -> {
			asked[0]++;
			UI.press(shell, IDialogConstants.NO_LABEL);
		};
		UI.whenShown(Messages.WarningTitle, answerNo);
		click(items[0]);
		// Picking Chinese while English is active asks once.
		assertEquals(1, asked[0]);
		// After the answer No, the radio state must return to English.
		UI.waitFor(() -> items[1].getSelection() && !items[0].getSelection());

		// Picking the language in effect asks nothing.
		Runnable wait = UI.whenShown(Messages.WarningTitle, answerNo);
		// English is already active, so the answer lambda set up just above should not run.
		click(items[1]);
		// A negative delay makes SWT cancel the pending timer of that runnable, so the unused
		// answer does not carry into later tests.
		Display.getCurrent().timerExec(-1, wait);
		assertEquals(1, asked[0]);
		// The declined switch must leave the ini unchanged, line by line.
		assertEquals(before, Files.readAllLines(ini));
		assertEquals("english", UI.radioState(COMMAND));
	}

	@Test
	public void pulldownChecksCurrentLanguage() throws Exception {
		startUp("zh");
		Menu menu = new LanguageToggleDelegate()
				.getMenu(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		try {
			// The items are read only after the Show event, which fills the menu.
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem[] items = menu.getItems();
			assertEquals(2, items.length);
			// Unlike the menu bar's order (Chinese, English), this pulldown lists English first.
			assertEquals("English", items[0].getText());
			assertFalse(items[0].getSelection());
			assertEquals("Chinese", items[1].getText());
			assertTrue(items[1].getSelection());
		} finally {
			// The menu was made for this test, so it is disposed even when an assert fails.
			menu.dispose();
		}
	}
}
