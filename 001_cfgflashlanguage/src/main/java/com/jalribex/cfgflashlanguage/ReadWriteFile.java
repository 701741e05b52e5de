package com.jalribex.cfgflashlanguage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the IDE's ini file for ChangeLanguage.
 */
public class ReadWriteFile {

	private static final String LANGUAGE_PREFIX = "-Duser.language="; //$NON-NLS-1$

	private static final String VMARGS = "-vmargs"; //$NON-NLS-1$

	/**
	 * Returns the whole ini text with its language line set to zh (iSel 0) or en (iSel 1); the line
	 * is added after -vmargs when the ini holds none.
	 */
	public String readFileContent(String filePath, int iSel) {
		String languageLine = LANGUAGE_PREFIX + (iSel == StartUpManager.LANGUAGE_ZH ? "zh" : "en"); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(filePath)));
			try {
				String line;
				while ((line = br.readLine()) != null)
					lines.add(line);
			} finally {
				br.close();
			}
		} catch (FileNotFoundException e) {
			// A missing ini is written anew with only the language setting.
		} catch (IOException e) {
			e.printStackTrace();
		}
		boolean found = false;
		// Every language line is replaced, not only the first, so a duplicate cannot keep an old
		// setting.
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith(LANGUAGE_PREFIX)) {
				lines.set(i, languageLine);
				found = true;
			}
		}
		if (!found) {
			// Only a line that is exactly "-vmargs" counts; one with extra spaces does not.
			int vmargs = lines.indexOf(VMARGS);
			if (vmargs < 0) {
				// With no -vmargs the pair goes at the end. A missing or empty ini becomes just
				// "-vmargs" and the language line.
				lines.add(VMARGS);
				vmargs = lines.size() - 1;
			}
			lines.add(vmargs + 1, languageLine);
		}
		StringBuilder content = new StringBuilder();
		for (String line : lines) {
			// Every line, the last one too, ends with the platform line separator.
			content.append(line).append(System.lineSeparator());
		}
		return content.toString();
	}

	/**
	 * Replaces the whole file. A write error is only printed, so the caller cannot tell that it
	 * failed.
	 */
	public void writeFile(String filePath, String content) {
		try {
			FileWriter writer = new FileWriter(new File(filePath));
			try {
				writer.write(content);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
