/*
 * Runs the flash-download command for the project selected in the Project Explorer. It finds the
 * project, then reads or creates the project's .template settings file and makes sure a vendor is
 * chosen. It then opens DownloadProgressDialog with itself as the IDownloadShowProgress callback.
 * download() dispatches on the vendor either to wchDownload, which drives the probe through native
 * DownloadCommand calls, or to gdDownload, which builds command lines for a bundled external
 * flasher. execute fills the settings fields and the three console streams before download reads
 * them. Static helpers manage firmware files under the installation's update/firmware folder and
 * map native result codes to messages.
 */
package com.jalribex.cfgflashlanguage.handle.download;

import com.jalribex.cfgflashlanguage.MethodManager;
import com.jalribex.cfgflashlanguage.download.DownloadCommand;
import com.jalribex.cfgflashlanguage.download.DownloadConfigAction;
import com.jalribex.cfgflashlanguage.download.DownloadConsoleStream;
import com.sun.jna.ptr.ByteByReference;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.internal.ui.cview.IncludeRefContainer;
import org.eclipse.cdt.internal.ui.cview.IncludeReferenceProxy;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.internal.ui.launchConfigurations.CreateLaunchConfigurationAction;
import org.eclipse.debug.ui.VendorConfigDialog;
import org.eclipse.e4.ui.workbench.renderers.swt.HandledContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.internal.navigator.NavigatorContentService;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.INavigatorContentService;
import org.eclipse.ui.navigator.resources.ProjectExplorer;

/**
 * Each execute call clears strVendor and re-reads .template, but the other settings fields are
 * never reset. A key missing from the file therefore keeps the value from an earlier run, or the
 * field's initial value.
 */
public class TargetDownloadHandler extends AbstractHandler implements
		IDownloadShowProgress {

	/**
	 * Keys of the .template settings file. Each is matched at the start of a line, and its value
	 * starts one character after the key.
	 */
	private static final String MCUTYPE = "Mcu Type";
	private static final String ADDRESS = "Address";
	private static final String TARGET_PATH = "Target Path";
	private static final String ERASE_ALL = "Erase All";
	private static final String PROGRAM = "Program";
	private static final String VERIFY = "Verify";
	private static final String RESET = "Reset";
	private static final String VENDOR = "Vendor";

	private IProject project;
	private String mcuType;
	private String address;
	private String targetPath;
	/**
	 * Step switches start as true and only readDownloadSettings changes them.
	 */
	private boolean bEraseAll = true;
	private boolean bProgram = true;
	private boolean bVerify = true;
	private boolean bReset = true;
	private String strVendor;
	
	/**
	 * Assigned in execute just before the progress dialog opens. download and every helper it
	 * calls print through these fields and assume they are set.
	 */
	private MessageConsoleStream blackStream;
	private MessageConsoleStream redStream;
	private MessageConsoleStream greenStream;
	/**
	 * Timestamp prefix for each log line, from hours down to milliseconds. SimpleDateFormat is not
	 * thread-safe, and here it is used only on the download path.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
	private Shell shell;
	/**
	 * Kept so that wchDownload can change the dialog's label through Display callbacks.
	 */
	private DownloadProgressDialog downloadProgressDialog;
	/**
	 * Written by the question asked through syncExec in wchDownload and read afterwards on the
	 * calling thread.
	 */
	private boolean bUpdateFirmware = false;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Cleared first so that a vendor from an earlier run cannot carry over when the settings
		// file has no Vendor line.
		strVendor = null;
		// 获取当前项目
		project = getSelectionProject();
		// Without a project there is no settings file to read, so the command stops with a
		// warning.
		if (project == null) {
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8,
					Messages.FlashDownloadDelegate_9);
			return null;
		}
		shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();

		// The settings file is .template in the project root. Whether it exists decides between
		// the configure-and-download path and the create-settings path further down.
		String strTempPath = project.getLocation().toOSString() + File.separator + ".template";
		File fileTemp = new File(strTempPath);
		// 读取设置文件
		if (fileTemp.exists()) {
			readDownloadSettings();
			// no vendor chosen yet: ask for one and append it to the settings file
			if (strVendor == null || strVendor.equals("Others")) {
				VendorConfigDialog vendorConfigDialog = new VendorConfigDialog(shell);
				// Cancelling the vendor dialog ends the command without touching the file.
				if (vendorConfigDialog.open() != Window.OK) {
					return null;
				}
				String vendor = vendorConfigDialog.getVendor();
				try {
					// Append mode puts the new Vendor line after any existing one.
					// readDownloadSettings keeps the last value of a repeated key, so the next run
					// sees the new vendor.
					FileWriter fileWriter = new FileWriter(fileTemp, true);
					fileWriter.write("Vendor=" + vendor + "\n");
					fileWriter.flush();
					fileWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Shows the chosen vendor on the Project Explorer toolbar item with id
				// project.vendor by swapping its icon and tooltip. The casts assume that view is
				// open and that the item is a HandledContributionItem.
				IWorkbenchWindow window = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow();
				ProjectExplorer projectExplorer = (ProjectExplorer) window
						.getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer");
				ToolBarManager toolBarManager= (ToolBarManager) projectExplorer.getViewSite().getActionBars().getToolBarManager();
				
				HandledContributionItem handledContributionItem = (HandledContributionItem) toolBarManager.find("project.vendor");
				ToolItem toolItem = (ToolItem) handledContributionItem.getWidget();
				if(vendor.equals("WCH")) {
					toolItem.setImage(CreateLaunchConfigurationAction.IMG_WCH);
				}else if(vendor.equals("GD")) {
					toolItem.setImage(CreateLaunchConfigurationAction.IMG_GD);
				}else {
					toolItem.setImage(CreateLaunchConfigurationAction.IMG_OTHERS);
				}
				toolItem.setToolTipText(Messages.TargetDownloadHandler_43
						+ vendor);
				// For either supported vendor the configuration action opens and the command ends,
				// so the user fills in the remaining settings before a download.
				if(vendor.equals("WCH") || vendor.equals("GD")) {
					DownloadConfigAction downloadConfigAction = new DownloadConfigAction(project);
					downloadConfigAction.run();
					return null;
				}
			}

			// strVendor still holds the value read before the prompt. After the prompt branch,
			// this call therefore always ends here or in the switch, and the newly chosen vendor
			// only takes effect on the next run.
			if (strVendor == null) {
				return null;
			}
			// Only the two vendors that download() handles pass this check. Others, or any unknown
			// value, ends the command without a message.
			switch (strVendor) {
			case "WCH":
			case "GD":
				break;
			case "Others":
			default:
				return null;
			}

			// An empty Target Path means configuration was never completed, so the configuration
			// action opens instead of a download.
			if (targetPath == null || targetPath.isEmpty()) {
				DownloadConfigAction downloadConfigAction = new DownloadConfigAction(project);
				downloadConfigAction.run();
				return null;
			}

			// As in the download routines, the first file of a ';' list is checked, as an absolute
			// path or else relative to the project.
			String firstTarget = targetPath.split(";")[0];
			// For example, "obj/app.hex;obj/boot.hex" checks only obj/app.hex, first as given and
			// then under the project location. If neither exists, the warning shows the whole
			// list.
			if (!new File(firstTarget).exists()
					&& !new File(project.getLocation().toOSString() + File.separator + firstTarget).exists()) {
				MessageDialog
						.openWarning(shell, Messages.FlashDownloadDelegate_8,
								NLS.bind(Messages.FlashDownloadDelegate_11, targetPath));
				return null;
			}
			// Fetched before the dialog opens because download and all its helpers print through
			// these fields.
			blackStream = DownloadConsoleStream.getBlackOutput();
			redStream = DownloadConsoleStream.getRedOutput();
			greenStream = DownloadConsoleStream.getGreenOutput();

			// The driver check runs only for the wchDownload vendor and only when isWCHLink holds.
			// It may run an installer and wait for it to finish, so the dialog appears only
			// afterwards.
			if (strVendor.equals("WCH") && isWCHLink()) {
				checkDriver();
			}

			// The dialog receives this handler as its IDownloadShowProgress, so the settings read
			// above remain in the fields that download uses.
			downloadProgressDialog = new DownloadProgressDialog(shell, targetPath,
					this);
			downloadProgressDialog.open();
			return null;
		}

		// No settings file yet. After the vendor prompt, a new .template is written with the
		// vendor line and an empty or default value for every other key, in the key=value form
		// that readDownloadSettings parses.
		VendorConfigDialog vendorConfigDialog = new VendorConfigDialog(shell);
		if(vendorConfigDialog.open() == Window.OK) {
			String vendor = vendorConfigDialog.getVendor();
			try {
				fileTemp.createNewFile();
				FileWriter fileWriter = new FileWriter(fileTemp);
				fileWriter.write("Vendor=" + vendor +"\n");
				fileWriter.write("Toolchain=\n");
				fileWriter.write("Series=\n");
				fileWriter.write("Description=\n");
				fileWriter.write("Mcu Type=\n");
				fileWriter.write("Address=\n");
				fileWriter.write("Target Path=\n");
				// Erase All defaults to true only for the vendor handled by wchDownload. Program,
				// Verify and Reset default to true for every vendor.
				fileWriter.write("Erase All="+Boolean.toString(vendor.equals("WCH"))+"\n");
				fileWriter.write("Program="+Boolean.toString(true)+"\n");
				fileWriter.write("Verify="+Boolean.toString(true)+"\n");
				fileWriter.write("Reset="+Boolean.toString(true)+"\n");
				fileWriter.flush();
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
			
			// Same toolbar update as in the existing-file branch above.
			IWorkbenchWindow window = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();
			ProjectExplorer projectExplorer = (ProjectExplorer) window
					.getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer");
			ToolBarManager toolBarManager= (ToolBarManager) projectExplorer.getViewSite().getActionBars().getToolBarManager();
			
			HandledContributionItem handledContributionItem = (HandledContributionItem) toolBarManager.find("project.vendor");
			ToolItem toolItem = (ToolItem) handledContributionItem.getWidget();
			if(vendor.equals("WCH")) {
				toolItem.setImage(CreateLaunchConfigurationAction.IMG_WCH);
			}else if(vendor.equals("GD")) {
				toolItem.setImage(CreateLaunchConfigurationAction.IMG_GD);
			}else {
				toolItem.setImage(CreateLaunchConfigurationAction.IMG_OTHERS);
			}
			toolItem.setToolTipText(Messages.TargetDownloadHandler_43
					+ vendor);
			// This branch never downloads. A supported vendor goes on to the configuration action,
			// while a cancelled dialog or any other vendor just returns.
			if(vendor.equals("WCH") || vendor.equals("GD")) {
				DownloadConfigAction downloadConfigAction = new DownloadConfigAction(project);
				downloadConfigAction.run();
				return null;
			}
		}

		return null;
	}

	/**
	 * execute opens the progress dialog only after strVendor passes its switch, so when reached
	 * that way exactly one branch runs.
	 */
	@Override
	public void download() throws InterruptedException {
		if (strVendor.equals("WCH")) {
			wchDownload();
		} else if (strVendor.equals("GD")) {
			gdDownload();
		}
	}

	/**
	 * Builds four command lines for the flasher in the toolchain folder under the installation. It
	 * runs those whose step switch is set, in the order erase, program, verify, reset. If that
	 * folder is missing, nothing runs and nothing is printed, not even the begin line. Unlike
	 * wchDownload, a failing step does not stop the later ones; each step's results are only
	 * echoed to the console.
	 */
	private void gdDownload() {
		String strTarget = null;
		String strOut = "";
		String strError = "";
		// A target that exists as given is used directly; otherwise it is treated as relative to
		// the project location.
		if (new File(targetPath).exists()) {
			strTarget = targetPath;
		} else {
			strTarget = project.getLocation().toOSString() + File.separator
					+ targetPath;
		}

		String strGDDir = Platform.getInstallLocation().getURL().getFile()
				+ "toolchain" + File.separator + "OpenOCD-GD" + File.separator
				+ "bin";

		File fileGDDir = new File(strGDDir);
		if (fileGDDir.exists() && fileGDDir.isDirectory()) {
			String strExe = fileGDDir.getAbsolutePath() + File.separator
					+ "openocd.exe";
			String strCfg = fileGDDir.getAbsolutePath() + File.separator
					+ "openocd_gdlink_riscv.cfg";

			// Backslashes become forward slashes so the path survives inside a quoted command
			// argument, where a backslash would act as an escape.
			strTarget = strTarget.replace("\\", "/");
			strExe = strExe.replace("\\", "/");
			strCfg = strCfg.replace("\\", "/");

			// A double quote would close the quoted -c argument early, so such a path is rejected
			// with the missing-target message.
			if (strTarget.indexOf('"') != -1) {
				redStream.println(NLS.bind(Messages.FlashDownloadDelegate_11, targetPath));
				return;
			}
			strTarget = escapeTclWord(strTarget);

			String commandEraseAll = "\"" + strExe + "\"" + " -f " + "\""
					+ strCfg + "\""
					+ " -c \"init\" -c \"flash erase_sector gd32vf103 0 last\""
					+ " -c \"exit\"";
			// Intel HEX records carry their own load addresses, so only a target not ending in
			// .hex gets an explicit base address after exit.
			String commandProgram = targetPath.endsWith(".hex") ? ("\"" + strExe + "\"" + " -f " + "\""
					+ strCfg + "\""
					+ " -c \"init\" -c \"program " + strTarget + " exit\"") : ("\""
							+ strExe + "\"" + " -f " + "\"" + strCfg + "\""
							+ " -c \"init\" -c \"program " + strTarget
							+ " exit 0x08000000\"");
			String commandVerify = "\"" + strExe + "\"" + " -f " + "\""
					+ strCfg + "\"" + " -c \"init\""
					+ " -c \"verify_image " + strTarget + " 0x00\""
					+ " -c \"exit\"";
			String commandReset = "\"" + strExe + "\"" + " -f " + "\""
					+ strCfg + "\"" + " -c \"init\""
					+ " -c \"reset\"" + " -c \"exit\"";

			String strBeginMsg = NLS.bind(Messages.FlashDownloadDelegate_0,
					targetPath);
			blackStream.println(strBeginMsg);

			blackStream.println(sdf.format(new Date())
					+ NLS.bind(Messages.FlashDownloadDelegate_121,"GD"));
			if(bEraseAll) {
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_29);
	
				// getCmdOutput is called with true and then with false. The first result goes to
				// the black stream and the second to the red one, and an empty result prints
				// nothing.
				strOut = MethodManager.getCmdOutput(commandEraseAll, strVendor, true);
				strError = MethodManager.getCmdOutput(commandEraseAll, strVendor, false);
				if (!strOut.isEmpty()) {
					blackStream.println(strOut);
				}
				if (!strError.isEmpty()) {
					redStream.println(strError);
				}
			}

			if (bProgram) {
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_31);
	
				strOut = MethodManager.getCmdOutput(commandProgram, strVendor, true);
				strError = MethodManager.getCmdOutput(commandProgram, strVendor, false);
	
				if (!strOut.isEmpty()) {
					blackStream.println(strOut);
				}
				if (!strError.isEmpty()) {
					redStream.println(strError);
				}
			}

			if (bVerify) {
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_32);
	
				strOut = MethodManager.getCmdOutput(commandVerify, strVendor, true);
				strError = MethodManager.getCmdOutput(commandVerify, strVendor, false);
				if (!strOut.isEmpty()) {
					blackStream.println(strOut);
				}
				if (!strError.isEmpty()) {
					redStream.println(strError);
				}
			}

			if (bReset) {
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_36);
	
				strOut = MethodManager.getCmdOutput(commandReset, strVendor, true);
				strError = MethodManager.getCmdOutput(commandReset, strVendor, false);
				if (!strOut.isEmpty()) {
					blackStream.println(strOut);
				}
				if (!strError.isEmpty()) {
					redStream.println(strError);
				}
			}
			// The closing banner matches the begin line printed at the start of this branch.
			outputEndMsg(strBeginMsg);

		}
	}

	/**
	 * Puts a backslash before each backslash, bracket, dollar sign, brace, semicolon, space or
	 * tab, so the path stays one literal word inside the -c script. For example, /home/my
	 * proj/a;b.hex becomes /home/my\ proj/a\;b.hex.
	 */
	private static String escapeTclWord(String value) {
		StringBuilder builder = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ("\\[]${}; \t".indexOf(c) != -1) {
				builder.append('\\');
			}
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * Drives the probe through native DownloadCommand calls, each of which returns 0 on success.
	 * It opens the device and reads its mode, and it may update the probe firmware instead of
	 * downloading. The target download runs only in mode 3, when the version comparison returns 0
	 * without the ARM switch or returns a value other than 0, 1 and 2. After the device is open,
	 * every exit calls closeDevice and outputEndMsg, and any new early return must do the same.
	 */
	private void wchDownload() throws InterruptedException {
		boolean fromARM = false;

		// getChipType needs mcuType from the settings, so chip type is worked out before the
		// device is touched.
		int chipType = getChipType();

		// Start of the timer for the elapsed time printed after a successful close.
		long start = System.currentTimeMillis();

		String strBeginMsg = NLS.bind(Messages.FlashDownloadDelegate_0,
				targetPath);
		blackStream.println(strBeginMsg);
		
		// Label changes are posted with asyncExec, so they run on the UI thread without this
		// thread waiting.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				downloadProgressDialog.getLabelText().setText(
						Messages.DownloadProgressDialog_4);
			}
		});
		
		blackStream.println(sdf.format(new Date())
				+ NLS.bind(Messages.FlashDownloadDelegate_121,"WCH"));

		blackStream.println(sdf.format(new Date())
				+ Messages.FlashDownloadDelegate_12);

		// A nonzero result means the probe did not open directly. The code then searches for it in
		// ARM mode and switches it over.
		int result_openDevice = DownloadCommand.mcuCompiler_OpenDevice();

		if (result_openDevice == 0) {
			blackStream.println(sdf.format(new Date())
					+ Messages.FlashDownloadDelegate_13);
		} else {

			// start to search ARM
			blackStream.println(sdf.format(new Date())
					+ Messages.FlashDownloadDelegate_131);

			// A failure here ends the run before any device is open, so closeDevice is not called.
			int result_SearchArm = DownloadCommand.mcuCompiler_SearchAndSetArmLink();
			if (result_SearchArm != 0) {
				redStream.println(getErrorString(2));
				outputEndMsg(strBeginMsg);
				return;
			}
			blackStream.println(sdf.format(new Date())
					+ Messages.TargetDownloadHandler_15);
			blackStream.println(sdf.format(new Date())
					+ Messages.TargetDownloadHandler_39);

			Thread.sleep(3000);

			blackStream.println(sdf.format(new Date())
					+ Messages.TargetDownloadHandler_16);

			int result_openDevice2 = DownloadCommand.mcuCompiler_OpenDevice();

			if (result_openDevice2 != 0) {
				blackStream.println(sdf.format(new Date())
						+ Messages.TargetDownloadHandler_18);
				
				redStream.println(Messages.TargetDownloadHandler_18.replace(" >> ", ""));
				closeDevice();
				outputEndMsg(strBeginMsg);
				return;
			} else {
				blackStream.println(sdf.format(new Date())
						+ Messages.TargetDownloadHandler_17);

				// fromARM records that the probe came through the ARM switch. Later, with current
				// firmware, this makes the run set the ARM flag and stop.
				fromARM = true;
			}
		}

		// Detecting Status
		blackStream.println(sdf.format(new Date())
				+ Messages.TargetDownloadHandler_19);

		// Mode 1 is reported as an error, mode 2 goes straight to a probe firmware update, and
		// mode 3 goes on to the version check. Any other value stops the run and opens the bundled
		// manual.
		int result_getDeviceMode = DownloadCommand.mcuCompiler_GetDeviceMode();

		if (result_getDeviceMode == 1) {
			blackStream.println(sdf.format(new Date())
					+ Messages.TargetDownloadHandler_20);
			
			redStream.println(Messages.TargetDownloadHandler_20.replace(" >> ", ""));
			closeDevice();
			outputEndMsg(strBeginMsg);
			return;
		} else if (result_getDeviceMode == 2) {
			blackStream.println(sdf.format(new Date())
					+ Messages.TargetDownloadHandler_21);

			blackStream.println(sdf.format(new Date())
					+ Messages.TargetDownloadHandler_22);

			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					downloadProgressDialog.getLabelText().setText(
							Messages.DownloadProgressDialog_5);
					
				}
			});

			// getDataFileName returns an empty string when neither firmware file exists. Whatever
			// the result, this path ends without downloading the target.
			int result_update = DownloadCommand.mcuCompiler_Update(getDataFileName(), false);

			if (result_update == 0) {
				// On success, driverInfo.txt is rewritten to true, which makes checkDriver skip
				// the installer on later runs.
				modifyInfoFile(getDriverInfoFile());
				blackStream.println(sdf.format(new Date())
						+ NLS.bind(Messages.TargetDownloadHandler_24,
								getFirmVersion()));
				closeDevice();
				outputEndMsg(strBeginMsg);
				return;
			} else {
				blackStream.println(sdf.format(new Date())
						+ NLS.bind(Messages.TargetDownloadHandler_23,
								getFirmVersion()));
				
				redStream.println(NLS.bind(Messages.TargetDownloadHandler_23,
						getFirmVersion()).replace(" >> ", ""));
				closeDevice();
				outputEndMsg(strBeginMsg);
				return;
			}

		} else if (result_getDeviceMode == 3) {
			blackStream.println(sdf.format(new Date())
					+ Messages.TargetDownloadHandler_25);

			blackStream.println(sdf.format(new Date())
					+ Messages.TargetDownloadHandler_26);

			// Same firmware_version.txt that getFirmVersion reads. The two ByteByReference outputs
			// are not read afterwards.
			String versionFilePath = Platform.getInstallLocation().getURL()
					.getFile()
					+ "update"
					+ File.separator
					+ "firmware"
					+ File.separator + "firmware_version.txt";

			int result_comp = DownloadCommand.mcuCompiler_CompareVersion(
							new File(versionFilePath).getAbsolutePath(), new ByteByReference(), new ByteByReference());

			// Result 2 stops with an error, 0 goes on, and 1 offers an update. Any other value
			// falls through to the target download.
			if (result_comp == 2) {
				blackStream.println(sdf.format(new Date())
						+ Messages.TargetDownloadHandler_27);
				
				redStream.println(Messages.TargetDownloadHandler_27.replace(" >> ", ""));
				closeDevice();
				outputEndMsg(strBeginMsg);
				return;
			} else if (result_comp == 0) {
				blackStream
						.println(sdf.format(new Date())
								+ NLS.bind(Messages.TargetDownloadHandler_28,
										getFirmVersion()));

				// When the probe came through the ARM switch, current firmware only sets the ARM
				// flag and stops; the target is not downloaded on this run.
				if (fromARM) {
					blackStream.println(sdf.format(new Date())
							+ Messages.TargetDownloadHandler_40);

					int result_setArmFlag = DownloadCommand.mcuCompiler_SetArmFlag();
					if (result_setArmFlag == 0) {
						blackStream.println(sdf.format(new Date())
								+ Messages.TargetDownloadHandler_41);
						
					}else {
						blackStream.println(sdf.format(new Date())
								+ Messages.TargetDownloadHandler_42);
						
						redStream.println(Messages.TargetDownloadHandler_42.replace(" >> ", ""));
						
					}

					closeDevice();
					outputEndMsg(strBeginMsg);
					return;
				}
			} else if (result_comp == 1) {
				blackStream
						.println(sdf.format(new Date())
								+ NLS.bind(Messages.TargetDownloadHandler_38,
										getFirmVersion()));

				// syncExec blocks this thread until the question is answered, so bUpdateFirmware
				// holds the answer at the next line.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						bUpdateFirmware = MessageDialog.openQuestion(
								shell,
								Messages.TargetDownloadHandler_29,
								NLS.bind(Messages.TargetDownloadHandler_30,
										getFirmVersion()));
					}
				});

				if (bUpdateFirmware) {
					blackStream.println(sdf.format(new Date())
							+ Messages.TargetDownloadHandler_31);

					// The probe is put in IAP mode first. After a 3 s wait it is updated with the
					// same file as in mode 2.
					int result_setIAP = DownloadCommand.mcuCompiler_SetIAPMode();

					if (result_setIAP == 0) {
						Thread.sleep(3000);

						blackStream.println(sdf.format(new Date())
								+ Messages.TargetDownloadHandler_32);

						blackStream.println(sdf.format(new Date())
								+ Messages.TargetDownloadHandler_33);

						Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								// The label is changed only if it is not yet disposed, since the
								// asynchronous call may run after the dialog has closed.
								if(!downloadProgressDialog.getLabelText().isDisposed()) {
									downloadProgressDialog.getLabelText().setText(
											Messages.DownloadProgressDialog_5);
								}
								
							}
						});

						int result_update = DownloadCommand.mcuCompiler_Update(getDataFileName(), false);

						if (result_update == 0) {
							modifyInfoFile(getDriverInfoFile());
							blackStream
									.println(sdf.format(new Date())
											+ NLS.bind(
													Messages.TargetDownloadHandler_24,
													getFirmVersion()));
							closeDevice();
							outputEndMsg(strBeginMsg);
							return;
						} else {
							blackStream
									.println(sdf.format(new Date())
											+ NLS.bind(
													Messages.TargetDownloadHandler_23,
													getFirmVersion()));
							
							redStream.println(NLS.bind(
									Messages.TargetDownloadHandler_23,
									getFirmVersion()).replace(" >> ", ""));
							closeDevice();
							outputEndMsg(strBeginMsg);
							return;
						}

					} else {
						blackStream.println(sdf.format(new Date())
								+ Messages.TargetDownloadHandler_37);
						
						redStream.println(Messages.TargetDownloadHandler_37.replace(" >> ", ""));
						closeDevice();
						outputEndMsg(strBeginMsg);
						return;
					}

				} else {
					// Declining the update ends the run with an error line and no download.
					blackStream.println(sdf.format(new Date())
							+ Messages.TargetDownloadHandler_36);
					
					redStream.println(Messages.TargetDownloadHandler_36.replace(" >> ", ""));
					closeDevice();
					outputEndMsg(strBeginMsg);
					return;
				}
			}

			// Reached only on the continuing path; the label switches to the per-target download
			// text.
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					downloadProgressDialog.getLabelText().setText(
							NLS.bind(Messages.DownloadProgressDialog_2,
									targetPath));
				}
			});

		} else {
			// For an unknown mode, the device is closed and then the manual under ExTool is opened
			// with the desktop's default viewer, if the file exists. Failing to open it only
			// prints a stack trace.
			blackStream.println(sdf.format(new Date())
					+ Messages.TargetDownloadHandler_34);

			redStream.println(Messages.TargetDownloadHandler_34.replace(" >> ", ""));
			closeDevice();
			outputEndMsg(strBeginMsg);

			// open the WCH-Link manual shipped with the installation
			String installPath = Platform.getInstallLocation().getURL().getFile();
			File file = new File(installPath + "ExTool" + File.separator
					+ "WCH-Link\u4f7f\u7528\u8bf4\u660e.pdf");
			if (file.exists() && file.isFile()) {
				try {
					Desktop.getDesktop().open(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return;
		}

		// prepare to download..
		blackStream.println(sdf.format(new Date())
				+ Messages.FlashDownloadDelegate_16);

		// SetChipType gates the whole download. A nonzero result jumps to the final else branch,
		// which closes the device and shows the mapped error.
		int result = DownloadCommand.mcuCompiler_SetChipType(
				chipType, new ByteByReference(), false);

		if (result == 0) {
			// ready for download
			blackStream.println(sdf.format(new Date())
					+ Messages.FlashDownloadDelegate_17);

			// check read-protect status
			if (chipType == 1) {
				// Only chip type 1 is checked. Result 4 lets the run go on, 3 prints its own
				// messages, and 2 or any other value prints the mapped error. Every result except
				// 4 closes the device and stops.
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_20);

				result = DownloadCommand.mcuCompiler_CheckReadPro();

				switch (result) {
				case 2:
					blackStream.println(sdf.format(new Date()) + " >> "
							+ getErrorString(result));
					
					redStream.println(getErrorString(result));
					closeDevice();
					outputEndMsg(strBeginMsg);
					return;
				case 3:
					blackStream.println(sdf.format(new Date())
							+ Messages.FlashDownloadDelegate_22);
					
					redStream.println(Messages.FlashDownloadDelegate_53);
					closeDevice();
					outputEndMsg(strBeginMsg);
					return;
				case 4:
					blackStream.println(sdf.format(new Date())
							+ Messages.FlashDownloadDelegate_23);
					break;
				default:
					blackStream.println(sdf.format(new Date()) + " >> "
							+ getErrorString(result));
					
					redStream.println(getErrorString(result));
					closeDevice();
					outputEndMsg(strBeginMsg);
					return;
				}
			}

			// read device version
			blackStream.println(sdf.format(new Date())
					+ Messages.FlashDownloadDelegate_25);

			// Zero is treated as a failed read. The ByteByReference outputs are not used.
			int version = DownloadCommand.mcuCompiler_GetDeviceVersion(new ByteByReference(), new ByteByReference());

			if (version == 0) {
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_26);
				
				redStream.println(Messages.FlashDownloadDelegate_26);
				closeDevice();
				outputEndMsg(strBeginMsg);
				return;
			}

			// Takes the second and fourth bytes of the version word. For example, 0x01020304
			// formats as "01020304", so substring(2,4) gives "02" and major 2, and substring(6,8)
			// gives "04" and minor 4.
			String strHexVersion = String.format("%08x", version);
			int firmMajor = (int) Long
					.parseLong(strHexVersion.substring(2, 4), 16);
			int firmMinor = (int) Long
					.parseLong(strHexVersion.substring(6, 8), 16);
			blackStream
					.println(sdf.format(new Date())
							+ NLS.bind(
									Messages.FlashDownloadDelegate_28,
									new String[] { String.valueOf(firmMajor),
											String.valueOf(firmMinor) }));


			// erase
			if (bEraseAll) {
				// Erase runs only when Erase All is set. A nonzero result stops the run before
				// anything is written.
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_29);

				result = DownloadCommand.mcuCompiler_Clear();

				if (result != 0) {
					blackStream.println(sdf.format(new Date()) + " >> "
							+ getErrorString(result));
					
					redStream.println(getErrorString(result));
					closeDevice();
					outputEndMsg(strBeginMsg);
					return;
				}

				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_30);

			}

			// program / verify
			int optionType = getOptionType();
			int addressSel = getAddressSel();

			String strTarget = "";
			// A ';' in the target means several files to merge. If the first file exists as given,
			// the list is passed unchanged. Otherwise the project location and a separator are put
			// in front of the whole string, for example /p/proj + "/" + "a.hex;b.hex".
			if (targetPath.contains(";")) {

				if (new File(targetPath.split(";")[0]).exists()) {
					strTarget = targetPath;
				} else {
					strTarget = project.getLocation().toOSString() + File.separator
							+ targetPath;
				}

				// combine files
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_6);
				String outputBinPath = project.getLocation() + File.separator + "obj"
						+ File.separator + "combine.bin";

				// The native merge receives the list with a trailing ';' and writes
				// obj/combine.bin under the project.
				result = DownloadCommand.compiler_CombineHex(
						outputBinPath, strTarget + ";");

				if (result != 0) {
					blackStream.println(sdf.format(new Date()) + " >> "
							+ getErrorString(result));
					
					redStream.println(getErrorString(result));
					closeDevice();
					outputEndMsg(strBeginMsg);
					return;
				}

				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_5);

				// The merged file is then downloaded in place of the list, with address selection
				// 0 and chip type 2 whatever MCU is configured.
				strTarget = outputBinPath;
				addressSel = 0;
				chipType = 2;
			} else {
				if (new File(targetPath).exists()) {
					strTarget = targetPath;
				} else {
					strTarget = project.getLocation().toOSString() + File.separator
							+ targetPath;
				}
			}
			// optionType 0 programs, 1 verifies and 2 does both, as set by getOptionType.
			if (optionType != -1) {
				if (optionType == 0) {
					blackStream.println(sdf.format(new Date())
							+ Messages.FlashDownloadDelegate_31);
				} else if (optionType == 1) {
					blackStream.println(sdf.format(new Date())
							+ Messages.FlashDownloadDelegate_32);
				} else if (optionType == 2) {
					blackStream.println(sdf.format(new Date())
							+ Messages.FlashDownloadDelegate_33);
				}

				result = DownloadCommand.mcuCompiler_Download(
						optionType, chipType, addressSel, strTarget);

				
				if (result != 0) {
					blackStream.println(sdf.format(new Date()) + " >> "
							+ getErrorString(result));
					
					if (optionType == 0) {
						redStream.println(getErrorString(result));
					} else if (optionType == 1) {
						redStream.println(getErrorString(result));
					} else if (optionType == 2) {
						redStream.println(getErrorString(result));
					}
					closeDevice();
					outputEndMsg(strBeginMsg);
					return;
				}
				if (optionType == 0) {
					blackStream.println(sdf.format(new Date())
							+ Messages.FlashDownloadDelegate_42);
				} else if (optionType == 1) {
					blackStream.println(sdf.format(new Date())
							+ Messages.FlashDownloadDelegate_43);
				} else if (optionType == 2) {
					blackStream.println(sdf.format(new Date())
							+ Messages.FlashDownloadDelegate_34);
				}
			}

			// reset
			if (bReset) {

				// Reset is optional. A nonzero result still closes the device and prints the end
				// banner before returning.
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_36);

				result = DownloadCommand.mcuCompiler_Reset();

				if (result != 0) {
					blackStream.println(sdf.format(new Date()) + " >> "
							+ getErrorString(result));
					
					redStream.println(getErrorString(result));
					closeDevice();
					outputEndMsg(strBeginMsg);
					return;
				}
				blackStream.println(sdf.format(new Date())
						+ Messages.FlashDownloadDelegate_37);
			}

			// Only a successful close records the driver as installed and reports the elapsed
			// time. For example, 3250 ms prints as 3s.250ms and 3005 ms as 3s.5ms, because the
			// milliseconds are not zero-padded.
			if (closeDevice()) {
				modifyInfoFile(getDriverInfoFile());

				// report elapsed download time
				long end = System.currentTimeMillis();
				long period = end - start;
				greenStream.println(NLS.bind(
						Messages.TargetDownloadHandler_0,
						period / 1000 + "s." + (period % 1000) + "ms"));
			}

			// close
			outputEndMsg(strBeginMsg);

		} else {
			// SetChipType failed, so the device is closed and the mapped error is shown.
			blackStream.println(sdf.format(new Date()) + " >> "
					+ getErrorString(result));
			
			redStream.println(getErrorString(result));
			closeDevice();
			outputEndMsg(strBeginMsg);
			return;
		}
	}

	// ---------------------------------------------------
	// General function

	public static String getFirmVersion() {

		// Reads the first three characters of firmware_version.txt and puts a dot after the
		// second, so "123" becomes "12.3". A missing or unreadable file gives an empty string. If
		// fewer characters are read, the unfilled array slots hold NUL characters, which are still
		// appended.
		StringBuffer stringBuffer = new StringBuffer();

		String versionFilePath = Platform.getInstallLocation().getURL()
				.getFile()
				+ "update"
				+ File.separator
				+ "firmware"
				+ File.separator + "firmware_version.txt";

		if (new File(versionFilePath).exists()) {
			String versionFileName = new File(versionFilePath).getAbsolutePath();
			File file = new File(versionFileName);

			FileReader fileReader = null;
			try {
				fileReader = new FileReader(file);
				char arr[] = new char[3];
				fileReader.read(arr);

				for (int i = 0; i < 3; i++) {
					stringBuffer.append(arr[i]);
					if (i == 1) {
						stringBuffer.append(".");
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return stringBuffer.toString();
	}

	/**
	 * Path of driverInfo.txt under update/firmware in the installation. The file may not exist
	 * yet.
	 */
	public static File getDriverInfoFile() {
		String driverInfoPath = Platform.getInstallLocation().getURL().getFile()
				+ "update" + File.separator + "firmware" + File.separator
				+ "driverInfo.txt";
		return new File(driverInfoPath);
	}

	/**
	 * Prefers firmware.hex over firmware.bin in update/firmware and returns an absolute path, or
	 * an empty string when neither file exists.
	 */
	public static String getDataFileName() {
		String dataFileName = "";
		String candidatePath = Platform.getInstallLocation().getURL().getFile()
				+ "update" + File.separator + "firmware" + File.separator
				+ "firmware.hex";
		if (new File(candidatePath).exists()) {
			dataFileName = new File(candidatePath).getAbsolutePath();
		} else {
			candidatePath = Platform.getInstallLocation().getURL().getFile()
					+ "update" + File.separator + "firmware" + File.separator
					+ "firmware.bin";
			if (new File(candidatePath).exists()) {
				dataFileName = new File(candidatePath).getAbsolutePath();
			}
		}
		return dataFileName;
	}

	/**
	 * Scans the installation's .ini for lines containing -linktype= and reads the trimmed text
	 * after it. The value matching the wchDownload vendor returns true, others returns false, and
	 * any other value is skipped. A missing file, a read error or no deciding line all give true.
	 */
	static boolean isWCHLink() {
		String iniPath = Platform.getInstallLocation().getURL().getFile()
				+ "JalriBex Studio.ini";
		File iniFile = new File(iniPath);

		if (!iniFile.exists()) {
			return true;
		}

		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(iniFile));
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				int offset = -1;
				if ((offset = line.indexOf("-linktype=")) != -1) {
					String type = line.substring(offset + "-linktype=".length()).trim();
					if (type.equals("wch")) {
						return true;
					} else if (type.equals("others")) {
						return false;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Reads up to eight characters of driverInfo.txt and trims them. modifyInfoFile writes exactly
	 * true, so "true" followed by four NUL slots trims to "true" and no installer runs. Any other
	 * content, or a missing file, runs installDriver.
	 */
	private void checkDriver() {
		File driverInfoFile = getDriverInfoFile();
		if (driverInfoFile.exists()) {
			StringBuffer stringBuffer = new StringBuffer();
			FileReader fileReader = null;

			try {
				fileReader = new FileReader(driverInfoFile);
				char[] arr = new char[8];
				fileReader.read(arr);

				for (char c : arr) {
					stringBuffer.append(c);
				}

				String driverInfoStr = stringBuffer.toString().trim();

				if (!driverInfoStr.equals("true")) {
					installDriver();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileReader != null) {
						fileReader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			installDriver();
		}
	}

	/**
	 * Creates the file if needed and overwrites it with exactly true, the text checkDriver
	 * compares against. Errors are only printed.
	 */
	public static void modifyInfoFile(File driverInfoFile) {
		FileWriter fileWriter = null;
		try {
			if (!driverInfoFile.exists()) {
				driverInfoFile.createNewFile();
			}
			fileWriter = new FileWriter(driverInfoFile, false);
			fileWriter.write("true");
			fileWriter.flush();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileWriter != null) {
					fileWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the setup executable under ExTool in the installation through cmd /c with /s, using the
	 * installer's folder as working directory. It waits for the process to exit, so execute blocks
	 * until then. A missing setup file means nothing happens, and failures only print a stack
	 * trace.
	 */
	private void installDriver() {
		String setupPath = Platform.getInstallLocation().getURL().getFile()
				+ "ExTool" + File.separator + "WCHISPTool" + File.separator
				+ "SETUP.EXE";
		File setupFile = new File(setupPath);
		if (setupFile.exists()) {
			try {
				Process process = Runtime.getRuntime().exec(
						new String[] { "cmd", "/c", setupFile.getAbsolutePath(), "/s" }, null,
						setupFile.getParentFile());
				process.waitFor();
				process.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each line is matched by the key it starts with, and the value is taken from just after
	 * "key=". So keys must be followed by '='. "Mcu Type" is tested before the shorter keys, and
	 * each line feeds only the first key it starts with. A key repeated in the file takes the
	 * value of its last line.
	 */
	private void readDownloadSettings() {
		String templatePath = project.getLocation().toOSString() + File.separator
				+ ".template";
		File templateFile = new File(templatePath);

		// A missing file leaves every settings field as it was.
		if (templateFile.exists()) {

			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(templateFile));

				String line = null;
				int index = -1;
				while ((line = br.readLine()) != null) {
					// For example, the line "Mcu Type=ABC" gives substring(9), which is "ABC", the
					// text after the key and its separator.
					index = line.indexOf(MCUTYPE);
					if (index == 0) {
						mcuType = line.substring(MCUTYPE.length() + 1);
						continue;
					}

					index = line.indexOf(ADDRESS);
					if (index == 0) {
						address = line.substring(ADDRESS.length() + 1);
						continue;
					}

					index = line.indexOf(TARGET_PATH);
					if (index == 0) {
						targetPath = line.substring(TARGET_PATH.length() + 1);
						continue;
					}

					index = line.indexOf(ERASE_ALL);
					if (index == 0) {
						// Boolean.valueOf turns anything other than true, ignoring case, into
						// false, so an empty value turns a step off.
						bEraseAll = Boolean.valueOf(line.substring(ERASE_ALL
								.length() + 1));
						continue;
					}

					index = line.indexOf(PROGRAM);
					if (index == 0) {
						bProgram = Boolean.valueOf(line.substring(PROGRAM
								.length() + 1));
						continue;
					}

					index = line.indexOf(VERIFY);
					if (index == 0) {
						bVerify = Boolean.valueOf(line.substring(VERIFY
								.length() + 1));
						continue;
					}

					index = line.indexOf(RESET);
					if (index == 0) {
						bReset = Boolean.valueOf(line.substring(RESET.length() + 1));
						continue;
					}
					
					index = line.indexOf(VENDOR);
					if (index == 0) {
						strVendor = line.substring(VENDOR.length() + 1);
						continue;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes the first element of the Project Explorer's tree selection and returns its project for
	 * resources, C model elements, editor parts, include containers or include proxies. Any other
	 * element, no window, no view or a selection that is not a tree selection gives null.
	 */
	private IProject getSelectionProject() {

		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (window != null) {

			IViewPart part = window.getActivePage().findView(
					"org.eclipse.ui.navigator.ProjectExplorer");
			if (part != null) {
				// The casts assume the adapter is the internal NavigatorContentService and that
				// its viewer is a CommonViewer.
				NavigatorContentService contentService = (NavigatorContentService) Adapters.adapt(part,
						INavigatorContentService.class);

				if (contentService != null) {

					CommonViewer viewer = (CommonViewer) contentService
							.getViewer();
					Object selection = viewer.getSelection();

					if (selection instanceof TreeSelection) {
						TreeSelection treeSelection = (TreeSelection) selection;

						Object o = treeSelection.getFirstElement();
						if (o instanceof IResource) {
							return ((IResource) o).getProject();
						} else if (o instanceof ICElement) {
							ICProject cProject = ((ICElement) o).getCProject();
							return cProject.getProject();
						} else if (o instanceof IEditorPart) {
							IFile file = (IFile) ((IEditorPart) o)
									.getEditorInput().getAdapter(IFile.class);
							return file.getProject();
						} else if (o instanceof IncludeRefContainer) {
							IncludeRefContainer includeRefContainer = (IncludeRefContainer) o;
							return ((ICProject) includeRefContainer
									.getAdapter(ICProject.class)).getProject();
						} else if (o instanceof IncludeReferenceProxy) {
							IncludeReferenceProxy icIncludeReferenceProxy = (IncludeReferenceProxy) o;
							return ((ICProject) icIncludeReferenceProxy
									.getIncludeRefContainer().getAdapter(
											ICProject.class)).getProject();
						}
					}

				}

			}

		}
		return null;
	}

	// generate error string
	public static String getErrorString(int errorCode) {
		String str = "";
		switch (errorCode) {
		case 2:
			str += Messages.TargetDownloadHandler_14;
			break;
		case 3:
			str += Messages.TargetDownloadHandler_1;
			break;
		case 4:
			str += Messages.TargetDownloadHandler_2;
			break;
		case 5:
			str += Messages.TargetDownloadHandler_3;
			break;
		case 6:
			str += Messages.TargetDownloadHandler_4;
			break;
		case 7:
			str += Messages.TargetDownloadHandler_5;
			break;
		case 8:
			str += Messages.TargetDownloadHandler_6;
			break;
		case 9:
			str += Messages.TargetDownloadHandler_7;
			break;
		case 10:
			str += Messages.TargetDownloadHandler_8;
			break;
		case 11:
			str += Messages.TargetDownloadHandler_9;
			break;
		case 12:
			str += Messages.TargetDownloadHandler_10;
			break;
		case 10001:
			str += Messages.TargetDownloadHandler_11;
			break;
		case 10002:
			str += Messages.TargetDownloadHandler_12;
			break;
		default:
			str += Messages.TargetDownloadHandler_13;
			break;
		}
		return str;
	}

	private void outputEndMsg(String strBeginMsg) {
		// Reserves five characters for the end text and splits the remaining width into dashes.
		// For a 26-character begin line, left is 10 and right is 11. A begin line shorter than
		// five gives negative counts, so no dashes are added.
		int left = (strBeginMsg.length() - 5) / 2;
		int right = strBeginMsg.length() - left - 5;
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < left; i++) {
			stringBuffer.append("-");
		}
		stringBuffer.append(Messages.FlashDownloadDelegate_1);
		for (int i = 0; i < right; i++) {
			stringBuffer.append("-");
		}

		blackStream.println(stringBuffer.toString());
	}

	/**
	 * Returns true only when the native close returns 0. Otherwise the mapped error goes to both
	 * streams, and callers skip the success bookkeeping.
	 */
	private boolean closeDevice() {
		blackStream.println(sdf.format(new Date())
				+ Messages.FlashDownloadDelegate_40);
		int result = DownloadCommand.mcuCompiler_CloseDevice();
		if (result == 0) {
			blackStream.println(sdf.format(new Date())
					+ Messages.FlashDownloadDelegate_41);
			return true;
		} else {
			blackStream.println(sdf.format(new Date()) + getErrorString(result));

			redStream.println(getErrorString(result));
			return false;
		}
	}

	/**
	 * Program with Verify gives 2, Program alone gives 0, and Verify alone gives 1. Neither gives
	 * -1, which wchDownload treats as skipping the download call.
	 */
	private int getOptionType() {
		int optionType = 0;
		if (bProgram) {
			if (bVerify) {
				optionType = 2;
			} else {
				optionType = 0;
			}
		} else {
			if (bVerify) {
				optionType = 1;
			} else {
				optionType = -1;
			}
		}
		return optionType;
	}

	/**
	 * A CH32V10 prefix gives 1, the exact names CH56x and CH57x give 3 and 2, and anything else
	 * gives 0. mcuType must be non-null.
	 */
	private int getChipType() {

		int chipType = 0;
		if (mcuType.startsWith("CH32V10")) {
			chipType = 1;
		} else if (mcuType.equals("CH56x")) {
			chipType = 3;
		} else if (mcuType.equals("CH57x")) {
			chipType = 2;
		}
		return chipType;
	}

	/**
	 * Only one pairing gives 1: a CH32V10 type with address 0x20000000. Every other combination,
	 * including an unlisted address, gives 0. address must be non-null when mcuType matches one of
	 * the three names.
	 */
	private int getAddressSel() {

		int addressSel = 0;
		if (mcuType.startsWith("CH32V10")) {
			if (address.equals("0x08000000")) {
				addressSel = 0;
			} else if (address.equals("0x20000000")) {
				addressSel = 1;
			}
		} else if (mcuType.equals("CH56x")) {
			if (address.equals("0x00008000")) {
				addressSel = 0;
			}
		} else if (mcuType.equals("CH57x")) {
			if (address.equals("0x00000000")) {
				addressSel = 0;
			}
		}
		return addressSel;
	}
}
