package com.jalribex.cfgflashlanguage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the external tools of a download.
 */
public class MethodManager {

	/** A double-quoted part or a run of other non-blank characters, as one argument. */
	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|([^\\s\"]+)"); //$NON-NLS-1$

	/**
	 * Runs the command line, whose paths may be double-quoted, and returns what it printed on
	 * standard output (stdout true) or standard error, where the reason is given when it cannot be
	 * run. The vendor's tools run alike, so vendor does not change how.
	 */
	public static String getCmdOutput(String cmdLine, String vendor, boolean stdout) {
		List<String> command = new ArrayList<>();
		Matcher matcher = ARGUMENT.matcher(cmdLine);
		// Double quotes only group and are removed, with no escapes: "C:/a b/x.exe" -e gives [C:/a
		// b/x.exe, -e]. A quote that is not closed is dropped.
		while (matcher.find()) {
			command.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		if (stdout) {
			// The unread stream is discarded, so the tool cannot stall on a full pipe.
			builder.redirectError(ProcessBuilder.Redirect.DISCARD);
		} else {
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		}
		try {
			Process process = builder.start();
			InputStreamReader reader = new InputStreamReader(stdout ? process.getInputStream()
					: process.getErrorStream());
			StringBuilder output = new StringBuilder();
			try {
				char[] buffer = new char[4096];
				int count;
				// Reads until the tool closes the stream, using the default charset. Only then
				// does it wait for the exit; the exit code is not looked at.
				while ((count = reader.read(buffer)) != -1)
					output.append(buffer, 0, count);
			} finally {
				reader.close();
			}
			process.waitFor();
			return output.toString().trim();
		} catch (IOException e) {
			// Only in stderr mode is the reason the tool could not start returned.
			return stdout ? "" : e.getMessage(); //$NON-NLS-1$
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return ""; //$NON-NLS-1$
		}
	}
}
