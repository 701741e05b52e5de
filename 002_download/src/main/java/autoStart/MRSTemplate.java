/*
 * Holds a project's download settings as string key/value pairs read from the .template file in
 * the project folder, and writes them back. getTemplateFromProject parses Key=Value lines into a
 * map that keeps file order; typed getters parse those strings and setters store their string
 * form. Saving reloads the file, overwrites one group of keys (debugger or download settings) with
 * the values set on the given object, and rewrites the whole file. Keys of the other group and
 * keys in neither group survive.
 */
package autoStart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * The download settings of one project, kept in its .template file as Key=Value lines.
 */
public class MRSTemplate {

	private static final String VENDOR = "Vendor"; //$NON-NLS-1$
	private static final String TOOLCHAIN = "Toolchain"; //$NON-NLS-1$
	private static final String SERIES = "Series"; //$NON-NLS-1$
	private static final String LINK = "Link"; //$NON-NLS-1$
	private static final String MCU = "Mcu"; //$NON-NLS-1$
	private static final String MCU_TYPE = "Mcu Type"; //$NON-NLS-1$
	private static final String ADDRESS = "Address"; //$NON-NLS-1$
	private static final String TARGET_PATH = "Target Path"; //$NON-NLS-1$
	private static final String ERASE_ALL = "Erase All"; //$NON-NLS-1$
	private static final String PROGRAM = "Program"; //$NON-NLS-1$
	private static final String VERIFY = "Verify"; //$NON-NLS-1$
	private static final String RESET = "Reset"; //$NON-NLS-1$
	private static final String SDI_PRINTF = "SDI Printf"; //$NON-NLS-1$
	private static final String CLK_SPEED = "CLKSpeed"; //$NON-NLS-1$
	private static final String DEBUG_INTERFACE_MODE = "Debug Interface Mode"; //$NON-NLS-1$

	/**
	 * Keys that saveDebuggerSettings copies from the given object; Toolchain and Series are in
	 * neither group, so save never changes them.
	 */
	private static final String[] DEBUGGER_SETTINGS = { VENDOR, MCU, LINK };

	private static final String[] DOWNLOAD_SETTINGS = { MCU_TYPE, ADDRESS, TARGET_PATH, ERASE_ALL, PROGRAM, VERIFY,
			RESET, SDI_PRINTF, CLK_SPEED, DEBUG_INTERFACE_MODE };

	/**
	 * Insertion-ordered, so a file that save reads and rewrites keeps its keys in their original
	 * order and new keys go at the end.
	 */
	private final Map<String, String> values = new LinkedHashMap<>();

	private static File templateFile(IProject project) {
		return new File(project.getLocation().toFile(), ".template"); //$NON-NLS-1$
	}

	/** The project's settings, or null when it has no .template yet. */
	public static MRSTemplate getTemplateFromProject(IProject project) {
		File file = templateFile(project);
		if (!file.exists()) {
			return null;
		}
		MRSTemplate template = new MRSTemplate();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// Splits at the first '=', so values may hold '='; a line that starts with '='
					// or has none is skipped. Example: 'Target Path=a=b' gives key 'Target Path'
					// and value 'a=b'. A repeated key keeps its last value.
					int separator = line.indexOf('=');
					if (separator > 0) {
						template.values.put(line.substring(0, separator), line.substring(separator + 1));
					}
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return template;
	}

	/** Writes the download settings of template into the project's .template, keeping its other lines. */
	public static void saveDownloadSettings(IProject project, MRSTemplate template) throws IOException {
		save(project, template, DOWNLOAD_SETTINGS);
	}

	/** Writes the vendor, MCU and link of template into the project's .template, keeping its other lines. */
	public static void saveDebuggerSettings(IProject project, MRSTemplate template) throws IOException {
		save(project, template, DEBUGGER_SETTINGS);
	}

	private static void save(IProject project, MRSTemplate template, String[] keys) throws IOException {
		// Re-reading the file each time keeps keys outside the chosen group as they are on disk,
		// not as they are in template.
		MRSTemplate saved = getTemplateFromProject(project);
		Map<String, String> values = saved == null ? new LinkedHashMap<>() : saved.values;
		for (String key : keys) {
			// Keys the caller never set are left as saved rather than removed.
			if (template.values.containsKey(key)) {
				values.put(key, template.values.get(key));
			}
		}
		// FileWriter replaces the file's contents; an IOException here or from a write goes to the
		// caller.
		FileWriter writer = new FileWriter(templateFile(project));
		try {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				writer.write(entry.getKey() + '=' + entry.getValue() + System.lineSeparator());
			}
		} finally {
			writer.close();
		}
	}

	/** The value of the key, "" when the file does not set it. */
	private String text(String key) {
		return values.getOrDefault(key, ""); //$NON-NLS-1$
	}

	private boolean is(String key) {
		// Boolean.parseBoolean gives true only for 'true' in any letter case; a missing key (null)
		// or any other text reads as false.
		return Boolean.parseBoolean(values.get(key));
	}

	/**
	 * absent is returned for a missing key (values.get gives null, so trim throws
	 * NullPointerException) or for text that is not a decimal int; both are caught as
	 * RuntimeException. Example: ' 3 ' gives 3, 'fast' gives absent.
	 */
	private int number(String key, int absent) {
		try {
			return Integer.parseInt(values.get(key).trim());
		} catch (RuntimeException e) {
			return absent;
		}
	}

	public String getVendor() {
		return text(VENDOR);
	}

	/** "ARM" for an ARM project, else a RISC-V one. */
	public String getToolchain() {
		return text(TOOLCHAIN);
	}

	public String getSeries() {
		return text(SERIES);
	}

	public String getLink() {
		return text(LINK);
	}

	public String getMcu() {
		return text(MCU);
	}

	public String getMcuType() {
		return text(MCU_TYPE);
	}

	public String getAddress() {
		return text(ADDRESS);
	}

	public String getTargetPath() {
		return text(TARGET_PATH);
	}

	public boolean isbEraseAll() {
		return is(ERASE_ALL);
	}

	public boolean isbProgram() {
		return is(PROGRAM);
	}

	public boolean isbVerify() {
		return is(VERIFY);
	}

	public boolean isbReset() {
		return is(RESET);
	}

	public boolean isbSDIPrintf() {
		return is(SDI_PRINTF);
	}

	/** The 1-based clock speed, 0 when not set. */
	public int getClkSpeed() {
		return number(CLK_SPEED, 0);
	}

	/** The debug interface combo index, -1 when not set or disabled. */
	public int getDebugInterfaceMode() {
		return number(DEBUG_INTERFACE_MODE, -1);
	}

	public void setVendor(String vendor) {
		values.put(VENDOR, vendor);
	}

	public void setMcu(String mcu) {
		values.put(MCU, mcu);
	}

	public void setLink(String link) {
		values.put(LINK, link);
	}

	public void setMcuType(String mcuType) {
		values.put(MCU_TYPE, mcuType);
	}

	public void setAddress(String address) {
		values.put(ADDRESS, address);
	}

	public void setTargetPath(String targetPath) {
		values.put(TARGET_PATH, targetPath);
	}

	public void setbEraseAll(boolean eraseAll) {
		values.put(ERASE_ALL, String.valueOf(eraseAll));
	}

	public void setbProgram(boolean program) {
		values.put(PROGRAM, String.valueOf(program));
	}

	public void setbVerify(boolean verify) {
		values.put(VERIFY, String.valueOf(verify));
	}

	public void setbReset(boolean reset) {
		values.put(RESET, String.valueOf(reset));
	}

	public void setbSDIPrintf(boolean sdiPrintf) {
		values.put(SDI_PRINTF, String.valueOf(sdiPrintf));
	}

	public void setClkSpeed(int clkSpeed) {
		values.put(CLK_SPEED, String.valueOf(clkSpeed));
	}

	public void setDebugInterfaceMode(int debugInterfaceMode) {
		values.put(DEBUG_INTERFACE_MODE, String.valueOf(debugInterfaceMode));
	}
}
