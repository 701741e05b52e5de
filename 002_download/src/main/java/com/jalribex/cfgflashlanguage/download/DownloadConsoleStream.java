/*
 * Supplies the console named Download, created on first use, and three colored streams into it for
 * plain, error and success text. Each getter keeps one stream and makes a new one when none exists
 * or the old one is closed. The color is set on the UI thread through syncExec.
 */
package com.jalribex.cfgflashlanguage.download;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * The download console and its black, red and green output streams.
 */
public class DownloadConsoleStream {

	public static final String CONSOLE_NAME = "Download"; //$NON-NLS-1$

	private static MessageConsoleStream blackOutput, redOutput, greenOutput;

	/** The console with this name, added to the console manager when there is none yet. */
	public static synchronized MessageConsole findConsole(String name, ImageDescriptor imageDescriptor) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		// The console is looked up by name on every call rather than cached, so a console removed
		// from the manager is created again.
		for (IConsole console : manager.getConsoles()) {
			if (console instanceof MessageConsole && console.getName().equals(name)) {
				return (MessageConsole) console;
			}
		}
		MessageConsole console = new MessageConsole(name, imageDescriptor);
		manager.addConsoles(new IConsole[] { console });
		return console;
	}

	/** Shows the console in the console view; may be called from any thread. */
	public static void openConsole(String name, ImageDescriptor imageDescriptor) {
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(findConsole(name, imageDescriptor));
	}

	private static MessageConsoleStream newStream(final int color) {
		final MessageConsoleStream stream = findConsole(CONSOLE_NAME, null).newMessageStream();
		// syncExec blocks until the color is set, so a caller on a background thread gets back a
		// stream that is already colored; on the UI thread the task runs at once.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				stream.setColor(Display.getDefault().getSystemColor(color));
			}
		});
		return stream;
	}

	public static synchronized MessageConsoleStream getBlackOutput() {
		// A stream closed elsewhere is replaced on the next call instead of being written to.
		if (blackOutput == null || blackOutput.isClosed()) {
			blackOutput = newStream(SWT.COLOR_BLACK);
		}
		return blackOutput;
	}

	public static synchronized MessageConsoleStream getRedOutput() {
		if (redOutput == null || redOutput.isClosed()) {
			redOutput = newStream(SWT.COLOR_RED);
		}
		return redOutput;
	}

	public static synchronized MessageConsoleStream getGreenOutput() {
		if (greenOutput == null || greenOutput.isClosed()) {
			greenOutput = newStream(SWT.COLOR_DARK_GREEN);
		}
		return greenOutput;
	}
}
