package com.jalribex.cfgflashlanguage.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.handlers.RadioState;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.resources.ProjectExplorer;

/** Test helpers: the workbench's event loop, its commands, and answers to the dialogs the code opens. */
final class UI {

	private UI() {
	}

	static Path installFile(String name) {
		// The file part of the install location URL, used as a file system path.
		return Paths.get(Platform.getInstallLocation().getURL().getFile(), name);
	}

	/** Lays out the install folder from stubs/install, as start.sh does. */
	static void layOutInstall() throws IOException {
		Path stubs = Paths.get(System.getProperty("jalribex.stubs"), "install");
		try (Stream<Path> files = Files.walk(stubs)) {
			// Files.walk lists each directory before its contents, so copying a directory creates
			// it before its files arrive.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = installFile(stubs.relativize(file).toString());
				// Files already present are kept; this also skips the stubs root itself, which
				// maps to the install folder.
				if (!Files.exists(target))
					Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/** A new open project in the workspace with the given .template lines, or none when null. */
	static IProject project(String name, List<String> template) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Replaced with its contents, so each test starts from the given template or from no file.
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		if (template != null)
			Files.write(project.getLocation().toFile().toPath().resolve(".template"), template);
		return project;
	}

	/** Shows the Project Explorer with the element (or the selection) selected. */
	static void select(Object element) throws Exception {
		CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(ProjectExplorer.VIEW_ID);
		// Refreshed so that a project created just now can be revealed.
		explorer.getCommonViewer().refresh();
		explorer.selectReveal(element instanceof ISelection ? (ISelection) element : new StructuredSelection(element));
	}

	/** Runs the event loop until the condition holds, for 20 s at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Null off the UI thread, so this must run on the display thread.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// readAndDispatch is false when no event is pending; the short sleep keeps the loop
			// from spinning.
			if (!display.readAndDispatch())
				Thread.sleep(20);
		}
		// Checked once more, so a condition that turns true on the last pass still passes.
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	/** The value of a private field, for widgets a dialog keeps to itself. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		// getDeclaredField sees only one class, so the search climbs the superclass chain.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static void execute(String commandId) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
	}

	/** Closes the next message dialog titled title with OK; the list gets its message. */
	static List<String> closeMessage(String title) {
		List<String> messages = new ArrayList<>();
		whenShown(title, shell -> {
			messages.add(message(shell));
			press(shell, IDialogConstants.OK_LABEL);
		});
		return messages;
	}

	/** The message of the message dialog in this shell. */
	static String message(Shell shell) {
		// A JFace window stores itself as its shell's data, which is how the dialog is reached
		// from the shell.
		return UI.<Label>field(shell.getData(), "messageLabel").getText();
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
		whenShown(title, shell -> press(shell, label));
	}

	static void press(Shell shell, String label) {
		// Sends the Selection event straight to the button's listeners; a missing button fails
		// with a NullPointerException.
		find(shell, Button.class, label).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Runs the action on the shell titled title as soon as that shell opens. The action must close
	 * the shell and throw nothing: it runs inside the dialog's event loop. Returns the timer's
	 * runnable, so that Display.timerExec(-1, runnable) stops the wait.
	 */
	static Runnable whenShown(String title, Consumer<Shell> action) {
		Display display = Display.getCurrent();
		Runnable wait = new Runnable() {
			// 200 checks 100 ms apart give about 20 s, after which the wait stops without failing.
			int tries = 200;

			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// Only visible top-level shells whose title matches exactly count; the first
					// one found gets the action.
					if (shell.isVisible() && title.equals(shell.getText())) {
						action.accept(shell);
						return;
					}
				}
				if (--tries > 0)
					display.timerExec(100, this);
			}
		};
		display.timerExec(100, wait);
		return wait;
	}

	/** The first widget of that type below parent whose text is label, or any text when label is null. */
	static <T extends Control> T find(Composite parent, Class<T> type, String label) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (label == null || label.equals(text(child))))
				return type.cast(child);
			// Depth first: a child's whole subtree is searched before its next sibling.
			T found = child instanceof Composite ? find((Composite) child, type, label) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static String text(Control control) {
		if (control instanceof Button)
			return ((Button) control).getText();
		if (control instanceof Label)
			return ((Label) control).getText();
		// Other widget types have no text, so they match only when label is null.
		return control instanceof Text ? ((Text) control).getText() : null;
	}
}
