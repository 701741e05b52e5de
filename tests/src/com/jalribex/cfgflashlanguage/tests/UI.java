package com.jalribex.cfgflashlanguage.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.handlers.RadioState;

/** Test helpers: the workbench's event loop, its commands, and answers to the dialogs the code opens. */
final class UI {

	private UI() {
	}

	static Path installFile(String name) {
		return Paths.get(Platform.getInstallLocation().getURL().getFile(), name);
	}

	/** Runs the event loop until the condition holds, for 20 s at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	static Object radioState(String commandId) {
		return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(commandId)
				.getState(RadioState.STATE_ID).getValue();
	}

	static void executeRadio(String commandId, String state) throws Exception {
		ParameterizedCommand command = ParameterizedCommand.generateCommand(
				PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(commandId),
				Map.of(RadioState.PARAMETER_ID, state));
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
	}

	/** Presses the button labelled label in the shell titled title as soon as that shell opens. */
	static void pressWhenShown(String title, String label) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			int tries = 200;

			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					Button button = shell.isVisible() && title.equals(shell.getText()) ? find(shell, label) : null;
					if (button != null) {
						button.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				if (--tries > 0)
					display.timerExec(100, this);
			}
		});
	}

	private static Button find(Composite parent, String label) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && label.equals(((Button) child).getText()))
				return (Button) child;
			Button found = child instanceof Composite ? find((Composite) child, label) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
