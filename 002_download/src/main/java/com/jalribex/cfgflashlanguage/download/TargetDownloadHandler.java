/*
 * Runs the "download to target" command for the selected project. It reads the project's saved
 * flash template and opens configuration dialogs when the vendor, link or target file is missing,
 * then flashes the target file. WCH-Link targets go through wchDownload: doUpdate first detects
 * which firmware the link runs and offers an update, then the link is switched between RISC-V and
 * DAP modes when it doesn't match the project, and one native flash call does every step selected
 * in a bit mask. Other links go through userManifestDownload, which builds OpenOCD command lines
 * from the vendor component list and runs them one after another. All progress goes to black, red
 * and green console streams that execute must fetch before any download method runs, and static
 * fields carry results out of progress-dialog runnables and between the static helpers.
 */
package com.jalribex.cfgflashlanguage.download;

import autoStart.AutoStartAction;
import autoStart.MRSTemplate;
import autoStart.MRSUtils;

import com.jalribex.cfgflashlanguage.MethodManager;
import com.jalribex.cfgflashlanguage.download.swd.SWDDownloadDelegate;
import com.sun.jna.ptr.ByteByReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mrsdebugger.Debugger;
import mrsdebugger.FlashDescription;
import mrsdebugger.MCU;
import mrsdebugger.VendorComponent;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.dialogs.PropertyDialog;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Eclipse command handler. Each execute call fills the instance fields (window, shell, project,
 * mrsTemplate and the three streams) that the private download methods read afterwards, so those
 * methods only work after execute has set them.
 */
public class TargetDownloadHandler extends AbstractHandler {

	/**
	 * Line separator used to build console text and to check and extend .template endings; falls
	 * back to "\n" when the property is unset.
	 */
	private static final String NEWLINE = System.getProperty("line.separator", "\n");
	private static final String EMPTY_STR = "";

	protected MRSTemplate mrsTemplate;
	/**
	 * Icon passed every time the download console is opened or looked up by name.
	 */
	private static ImageDescriptor imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.jalribex.cfgflashlanguage", "icons/download.png");
	/**
	 * Firmware folder under the installation, <install>/update/Firmware_Link/, kept with a
	 * trailing separator so file names can be appended directly. The FIRMWARE_*.BIN images and
	 * wchlink.wcfg are read from here.
	 */
	protected static String folder_firmware = new StringBuilder().append(Platform.getInstallLocation().getURL().getFile())
			.append("update").append(File.separator).append("Firmware_Link").append(File.separator).toString();
	private MessageConsoleStream blackStream, redStream, greenStream;

	/**
	 * Chooses the link firmware image for a link ID as "FIRMWARE_<chipType>.BIN" in
	 * folder_firmware. The CH549 and undefined chip types share FIRMWARE_CH549, or
	 * FIRMWARE_DAP_CH549 when armFirm is set. The upper-case .BIN name is used if it exists;
	 * otherwise the lower-case .bin File is returned without an existence check, so a caller can
	 * still receive a file that is missing.
	 */
	static File getWCHLinkFirm(int linktype,boolean armFirm) {
		String deviceName = LinkType.getByLinkID(linktype).getChipType();
		if (deviceName == "CH549" || deviceName == "undefined") {
			File f = new File(new StringBuilder(folder_firmware).append(armFirm?"FIRMWARE_DAP_CH549.BIN":"FIRMWARE_CH549.BIN").toString());
			if (f.exists()) {
				return f;
			}else {
				return new File(new StringBuilder(folder_firmware).append(armFirm?"FIRMWARE_DAP_CH549.bin":"FIRMWARE_CH549.bin").toString()) ;
			}
		}
		File f = new File(new StringBuilder(folder_firmware).append("FIRMWARE_").append(deviceName).append(".BIN").toString());
		if (f.exists()) {
			return f;
		}else {
			return new File(new StringBuilder(folder_firmware).append("FIRMWARE_").append(deviceName).append(".bin").toString());
		}
	}

	/**
	 * Set from MRSUtils.isARM on each execute. It selects ARM or RISC-V paths, OpenOCD config
	 * names, template folders and native calls.
	 */
	private boolean bArmProject = false;
	/**
	 * Static because doUpdate is static. It is true when the detected link runs ARM (HID or DAP)
	 * firmware and false for RISC-V. wchDownload clears it before doUpdate, and its runnable reads
	 * it afterwards to decide whether to switch the link's mode; updateInIAPProgress also reads it
	 * to choose the firmware variant.
	 */
	private static boolean bArmWCHLink = false;
	/**
	 * Answer from the two-line warning dialog. It is written inside Display.syncExec on the UI
	 * thread and read back on the worker thread, which a local variable can't do from an anonymous
	 * Runnable.
	 */
	private static boolean bContinueTwoLine = false;
	/**
	 * Return code of mcuCompiler_Update, carried out of the progress runnables in updateInProgress
	 * and updateInIAPProgress.
	 */
	private static int updateRetCode = 0;
	/**
	 * Lets the two-line warning appear once per handler instance; it is cleared after the user
	 * chooses to continue.
	 */
	private boolean twoLineNotice = true;
	protected Shell shell;
	private IWorkbenchWindow window;
	private IProject project;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Stored because wchDownload later uses this window's shell for its progress dialog.
		window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// debug时也有download，不响应
		if (window.getActivePage().getPerspective().getId().equals("org.eclipse.debug.ui.DebugPerspective")) {
			return null;
		}

		shell = HandlerUtil.getActiveShell(event);
		project = MRSUtils.getSelectedProject();
		// Without a selected project there is no template to read, so only a warning is shown.
		if (project == null) {
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.FlashDownloadDelegate_9);
			return null;
		}

		bArmProject = MRSUtils.isARM(project);
		mrsTemplate = MRSTemplate.getTemplateFromProject(project);
		if (mrsTemplate != null) {// 非第一次下载，进行正常流程
			// Vendor or link missing: the debugger property page opens. If the page exists and the
			// user presses OK, the template is reloaded to pick up the new choice; Cancel ends the
			// command.
			if (mrsTemplate.getVendor() == null || mrsTemplate.getVendor().isEmpty() || mrsTemplate.getLink() == null
					|| mrsTemplate.getLink().isEmpty()) {
				// 弹出默认的项目属性对话框，允许用户选择程序烧录目标
				String propertyPageId = "com.jalribex.project.debuggerPage";
				PropertyDialog dialog = PropertyDialog.createDialogOn(shell, propertyPageId, project);
				if (dialog != null) {
					if (dialog.open() != IDialogConstants.OK_ID) {
						return null;
					}
					mrsTemplate = MRSTemplate.getTemplateFromProject(project);
				}
			}

			// On Windows with a WCH-Link, the driver is checked and installed first. ARM projects
			// are then handed entirely to SWDDownloadDelegate, so none of the checks below run for
			// them.
			if (Platform.getOS().equals("win32") && mrsTemplate.getLink().equals("WCH-Link")) {
				checkDriver();
				if (bArmProject) {
					SWDDownloadDelegate swdDownloadDelegate = new SWDDownloadDelegate();
					swdDownloadDelegate.setProject(project);
					swdDownloadDelegate.setShell(shell);
					swdDownloadDelegate.run(null);
					return null;
				}
			}

			// Vendor "Others" has no download path here, so the command stops with a warning.
			switch (mrsTemplate.getVendor()) {
			case "Others":
				MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8,
						Messages.FlashDownloadDelegate_81);
				return null;
			default:
				break;
			}

			if (mrsTemplate.getTargetPath() == null || mrsTemplate.getTargetPath().isEmpty()) {
				// 弹出"烧录配置"对话框，允许用户选择烧录配置
				new DownloadConfigAction(project).run();
				return null;
			}

			// The target path is resolved against the project. A missing file stops the command
			// with a warning that names the path.
			IFile ifile = project.getFile(mrsTemplate.getTargetPath());
			if (!ifile.exists()) { 
				MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8,
						NLS.bind(Messages.FlashDownloadDelegate_11, mrsTemplate.getTargetPath()));
				return null;
			}

			// The streams must be assigned before any download method runs, because all of their
			// output goes through these fields. The console is then opened and cleared so each run
			// starts with an empty log.
			blackStream = DownloadConsoleStream.getBlackOutput();
			redStream = DownloadConsoleStream.getRedOutput();
			greenStream = DownloadConsoleStream.getGreenOutput();
			DownloadConsoleStream.openConsole(DownloadConsoleStream.CONSOLE_NAME, imageDescriptor);
			DownloadConsoleStream.findConsole(DownloadConsoleStream.CONSOLE_NAME, imageDescriptor).clearConsole();

			// Dispatch by link: WCH-Link uses the native library, and any other link except
			// "Others" uses the manifest's OpenOCD commands. Exceptions are only printed.
			try {
				if (mrsTemplate.getLink().equals("WCH-Link")) {
					wchDownload();
				} else if (!mrsTemplate.getLink().equals("Others")) {
					userManifestDownload();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so the JNA binding used by DownloadCommand is
				// removed after every download attempt.
				DownloadCommand.removeJNABinding();
			}
		} else {
			// 第一次下载，弹出默认的项目属性对话框，允许用户选择程序烧录目标
			String propertyPageId = "com.jalribex.project.debuggerPage";
			PropertyDialog dialog = PropertyDialog.createDialogOn(shell, propertyPageId, project);
			if (dialog != null) {
				if (dialog.open() == IDialogConstants.OK_ID) {
					mrsTemplate = MRSTemplate.getTemplateFromProject(project);
					// After the first configuration, vendor "Others" stops here. Other vendors go
					// on to the download configuration dialog, and no flashing happens in this
					// call.
					if(!mrsTemplate.getVendor().equals("Others")) {
						// 弹出"烧录配置"对话框，允许用户选择烧录配置
						DownloadConfigAction downloadConfigAction = new DownloadConfigAction(project);
						downloadConfigAction.run();
					}
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Downloads through OpenOCD using commands from the vendor component manifest, inside a
	 * forked, non-cancelable progress dialog. The lookup goes vendor, then MCU by name, then
	 * debugger by link name. If any level has no match, the command strings and config paths stay
	 * empty, and each selected step still runs the OpenOCD executable with no arguments. Each step
	 * prefixes the executable path, fills the placeholders with replaceMacros, echoes the command,
	 * then prints its output and error text.
	 */
	private void userManifestDownload() {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		IRunnableWithProgress runnable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				String strTarget = null;
				String strOut = "", strError = "";

				long start = System.currentTimeMillis();
				// A path that exists as given (absolute or relative to the working directory) is
				// used unchanged; otherwise it is taken relative to the project folder.
				if (new File(mrsTemplate.getTargetPath()).exists()) {
					strTarget = mrsTemplate.getTargetPath();
				} else {
					strTarget = new StringBuilder().append(project.getLocation().toOSString()).append(File.separator)
							.append(mrsTemplate.getTargetPath()).toString();	
				}
				// Paths are passed to OpenOCD with forward slashes, e.g. "C:\work\a.hex" becomes
				// "C:/work/a.hex".
				strTarget = strTarget.replace("\\", "/");

				String openocdVendor = "";
				String openocdName = "";

				String cmdErase = "";
				String cmdProgram = "";
				String cmdVerify = "";
				String cmdReset = "";
				String mcuConfigPath = "";
				String linkConfigPath = "";

				String prjSeries = mrsTemplate.getSeries();
				
				ArrayList<VendorComponent> list = AutoStartAction.getVendorComponentList();
				// The loop doesn't break, so if several vendor components have the same vendor
				// name, each match overwrites the values the previous one set.
				for(VendorComponent vendorComponent : list) {
					if (vendorComponent.getVendor().equals(mrsTemplate.getVendor())) {
						openocdVendor = vendorComponent.getOpenocdVendor();
						openocdName = vendorComponent.getOpenocdExeName();
						
						ArrayList<MCU> mcuList = vendorComponent.getMcuList();
						MCU matchedMCU = null;
						for(MCU element : mcuList) {
							if (element.getName().equals(mrsTemplate.getMcu())) {
								matchedMCU = element;
								break;
							}
						}

						if (matchedMCU != null) {
							ArrayList<Debugger> debuggerList = matchedMCU.getDebuggerList();
							Debugger matchedDebugger = null;
							for (Debugger debugger : debuggerList) {
								if (debugger.getName().equals(mrsTemplate.getLink())) {
									matchedDebugger = debugger;
									break;
								}
							}

							if (matchedDebugger != null) {
								cmdErase = matchedDebugger.getCmdErase();
								cmdProgram = matchedDebugger.getCmdPrgram();
								cmdVerify = matchedDebugger.getCmdVerify();
								cmdReset = matchedDebugger.getCmdReset();
								
								//MCU Config,先在Project中查找,找不到再到模板目录中查找
								String mcuConfigName = matchedMCU.getMcuConfig();
								// The MCU config is looked up in the project folder first, then in
								// <install>/template/wizard/<vendor>/<ARM|RISC-V>/<series>/NoneOS.
								// If neither exists, mcuConfigPath stays empty and {MCU_CONFIG}
								// becomes an empty string.
								if (mcuConfigName != null && !mcuConfigName.isEmpty()) {
									File fMcuConfigInPrj = new File(new StringBuilder().append(project.getLocation().toOSString()).append(File.separator).append(mcuConfigName).toString());
									if (fMcuConfigInPrj.exists()) {
										mcuConfigPath = fMcuConfigInPrj.getAbsolutePath();
									}else {
										File fMcuCfgInTemplate = new File(new StringBuilder().append(Platform.getInstallLocation().getURL().getFile()).append("template").append(File.separator).append("wizard").append(
												File.separator).append(mrsTemplate.getVendor()).append(File.separator)
												.append(bArmProject ? "ARM" : "RISC-V").append(File.separator)
												.append(prjSeries).append(File.separator).append("NoneOS").append(File.separator).append(mcuConfigName).toString());
										if (fMcuCfgInTemplate.exists()) {
											mcuConfigPath = fMcuCfgInTemplate.getAbsolutePath();
										}
									}
								}
								
								//Link Config,放在安装目录中
								File fLinkCfg = new File(new StringBuilder().append(Platform.getInstallLocation().getURL().getFile()).append("toolchain").append(File.separator)
										.append(openocdVendor.isEmpty()?"OpenOCD":"OpenOCD-"+openocdVendor).append(File.separator).append("bin")
										.append(File.separator).append(bArmProject? matchedDebugger.getArmConfigName() : matchedDebugger.getRvConfigName()).toString());
								// The link config path is <install>/toolchain/OpenOCD or
								// OpenOCD-<openocdVendor>/bin plus the debugger's ARM or RISC-V
								// config name. It is kept only if that file exists; otherwise
								// {DEBUGGER_CONFIG} is replaced with nothing.
								if(fLinkCfg.exists()) {
									linkConfigPath = fLinkCfg.getAbsolutePath();
								}
								
							}
						}
					}
				}
				
				// The begin message is kept because outputEndMsg sizes its closing line to match
				// its length.
				String strBeginMsg = NLS.bind(Messages.FlashDownloadDelegate_0, mrsTemplate.getTargetPath());
				blackStream.println(strBeginMsg);
				blackStream.println(
						new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date()))
							.append(NLS.bind(Messages.FlashDownloadDelegate_121, mrsTemplate.getVendor(), mrsTemplate.getLink()))
							.toString());
				
				// Without an OpenOCD vendor the executable is toolchain/OpenOCD/bin/openocd.exe.
				// With a vendor it is toolchain/OpenOCD-<vendor>/bin plus the manifest's exe name,
				// or openocd.exe when that name is empty.
				String openocdTool = "";
				if (openocdVendor.isEmpty()) {
					String openocdPath = new StringBuilder().append(Platform.getInstallLocation().getURL().getFile()).append("toolchain").append(File.separator)
							.append("OpenOCD").append(File.separator).append("bin").append(File.separator).append("openocd.exe").toString();
					openocdTool = new File(openocdPath).getAbsolutePath();
				}else {
					String openocdPath = new StringBuilder().append(Platform.getInstallLocation().getURL().getFile()).append("toolchain").append(File.separator)
							.append("OpenOCD-").append(openocdVendor).append(File.separator).append("bin").append(File.separator).append(openocdName.isEmpty()?"openocd.exe":openocdName).toString();
					openocdTool = new File(openocdPath).getAbsolutePath();
				}
				openocdTool = openocdTool.replace("\\", "/");
                
				// Steps run in a fixed order (erase, program, verify, reset), each only if its
				// template flag is set. A failing step doesn't stop the later ones; its error text
				// just goes to the red stream.
				monitor.beginTask(Messages.UpdateProgressDialog_0, IProgressMonitor.UNKNOWN);

				if (mrsTemplate.isbEraseAll()) {
					blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_29).toString());
					cmdErase = new StringBuilder().append(openocdTool).append(" ").append(cmdErase).toString();
					cmdErase = replaceMacros(cmdErase,linkConfigPath, mcuConfigPath, strTarget);
					blackStream.println(cmdErase);
					// getCmdOutput is called with true for the command's standard output and false
					// for its error output. Each is printed only when non-empty: output in black,
					// errors in red.
					strOut = MethodManager.getCmdOutput(cmdErase,mrsTemplate.getVendor(),true);
					strError = MethodManager.getCmdOutput(cmdErase, mrsTemplate.getVendor(), false);
					if (!strOut.isEmpty()) {
						blackStream.println(strOut);
					}
					if (!strError.isEmpty()) {
						redStream.println(strError);
					}
				}

				if (mrsTemplate.isbProgram()) {
					blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_31).toString());
					cmdProgram = new StringBuilder().append(openocdTool).append(" ").append(cmdProgram).toString();
					cmdProgram = replaceMacros(cmdProgram,linkConfigPath, mcuConfigPath, strTarget);
					blackStream.println(cmdProgram);
					strOut = MethodManager.getCmdOutput(cmdProgram,mrsTemplate.getVendor(),true);
					strError = MethodManager.getCmdOutput(cmdProgram, mrsTemplate.getVendor(), false);
					if (!strOut.isEmpty()) {
						blackStream.println(strOut);
					}
					if (!strError.isEmpty()) {
						redStream.println(strError);
					}
				}
				
				if (mrsTemplate.isbVerify()) {
					blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_32).toString());
					cmdVerify = new StringBuilder().append(openocdTool).append(" ").append(cmdVerify).toString();
					cmdVerify = replaceMacros(cmdVerify,linkConfigPath, mcuConfigPath, strTarget);
					blackStream.println(cmdVerify);
					strOut = MethodManager.getCmdOutput(cmdVerify,mrsTemplate.getVendor(),true);
					strError = MethodManager.getCmdOutput(cmdVerify, mrsTemplate.getVendor(), false);
					if (!strOut.isEmpty()) {
						blackStream.println(strOut);
					}
					if (!strError.isEmpty()) {
						redStream.println(strError);
					}
				}

				if (mrsTemplate.isbReset()) {
					blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_36).toString());
					cmdReset = new StringBuilder().append(openocdTool).append(" ").append(cmdReset).toString();
					cmdReset = replaceMacros(cmdReset,linkConfigPath, mcuConfigPath, strTarget);
					blackStream.println(cmdReset);
					strOut = MethodManager.getCmdOutput(cmdReset,mrsTemplate.getVendor(),true);
					strError = MethodManager.getCmdOutput(cmdReset, mrsTemplate.getVendor(), false);
					if (!strOut.isEmpty()) {
						blackStream.println(strOut);
					}
					if (!strError.isEmpty()) {
						redStream.println(strError);
					}
				}

				// Closes the console block with a dashed line as wide as the begin message.
				outputEndMsg(strBeginMsg);

				// Elapsed time is split into whole seconds and the remaining milliseconds, e.g.
				// 2345 ms prints as "2s.345ms".
				long end = System.currentTimeMillis();
				long period = end - start;
				greenStream.println(NLS.bind(Messages.TargetDownloadHandler_0,
						new StringBuilder().append(period / 1000).append("s.").append(period % 1000).append("ms").toString()));
			}
		};

		try {
			// fork=true runs the runnable off the UI thread and cancelable=false hides the cancel
			// button. Interruption is ignored, and an exception from the runnable is shown as an
			// error dialog with its message.
			dialog.run(true, false, runnable);
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
		}
		
	}
	
	
	/**
	 * Replaces every occurrence of each placeholder literally. For example, "-f {DEBUGGER_CONFIG}
	 * -c program {TARGET}" with config "/t/link.cfg" and target "/p/a.hex" gives "-f /t/link.cfg
	 * -c program /p/a.hex". Empty paths simply remove their placeholders.
	 */
	private String replaceMacros(String flashCommand, String linkConfigPath, String mcuConfigPath, String strTarget) {
		return flashCommand.replace("{DEBUGGER_CONFIG}", linkConfigPath).replace("{MCU_CONFIG}", mcuConfigPath).replace("{TARGET}", strTarget);
	}

	/**
	 * OpenOCD download with fixed command lines from the OpenOCD-GD toolchain folder. The config
	 * file depends on the link (GDLink or JLink). Any other link, or a missing toolchain folder,
	 * returns before anything is printed. All four commands are built first, then run in a
	 * progress dialog in template-flag order.
	 */
	private void gdDownload() {
		String strTarget = null;

		long start = System.currentTimeMillis();
		if (new File(mrsTemplate.getTargetPath()).exists()) {
			strTarget = mrsTemplate.getTargetPath();
		} else {
			strTarget = new StringBuilder().append(project.getLocation().toOSString()).append(File.separator)
					.append(mrsTemplate.getTargetPath()).toString();	
		}
		String strGDDir = new StringBuilder().append(Platform.getInstallLocation().getURL().getFile()).append("toolchain").append(File.separator)
				.append("OpenOCD-GD").append(File.separator).append("bin").toString();
		File fileGDDir = new File(strGDDir);
		if (fileGDDir.exists() && fileGDDir.isDirectory()) {
			String strExe = new StringBuilder().append(fileGDDir.getAbsolutePath()).append(File.separator).append("openocd.exe")
					.toString();
			// strCfg stays null for links other than GDLink and JLink, which ends the method
			// silently.
			String strCfg = null;
			if (mrsTemplate.getLink().equals("GDLink")) {
				strCfg = new StringBuilder().append(fileGDDir.getAbsolutePath()).append(File.separator)
						.append("openocd_gdlink_riscv.cfg").toString();
			} else if (mrsTemplate.getLink().equals("JLink")) {
				strCfg = new StringBuilder().append(fileGDDir.getAbsolutePath()).append(File.separator)
						.append("openocd_jlink.cfg").toString();
			}
			if (strCfg == null) {
				return;
			}

			// Forward slashes keep the paths valid inside the OpenOCD -c command strings.
			strTarget = strTarget.replace("\\", "/");
			strExe = strExe.replace("\\", "/");
			strCfg = strCfg.replace("\\", "/");
			
			// The executable and config paths are wrapped in double quotes so paths with spaces
			// stay single arguments. Erasing covers sector 0 to the last sector of the gd32vf103
			// bank.
			String commandEraseAll = new StringBuilder().append("\"").append(strExe).append("\" -f \"").append(strCfg)
					.append("\" -c \"init\" -c \"flash erase_sector gd32vf103 0 last\" -c \"exit\"").toString();
			// .hex files carry their own load addresses, so they are programmed without one; other
			// files are programmed at 0x08000000.
			String commandProgram = mrsTemplate.getTargetPath().endsWith(".hex")
					? new StringBuilder().append("\"").append(strExe).append("\" -f \"").append(strCfg)
							.append("\" -c \"init\" -c \"program ").append(strTarget).append(" exit\"").toString()
					: new StringBuilder().append("\"").append(strExe).append("\" -f \"").append(strCfg)
							.append("\" -c \"init\" -c \"program ").append(strTarget).append(" exit 0x08000000\"").toString();
			String commandVerify = new StringBuilder().append("\"").append(strExe).append("\" -f \"").append(strCfg)
					.append("\" -c \"init\" -c \"verify_image ").append(strTarget).append(" 0x00\" -c \"exit\"").toString();
			String commandReset = new StringBuilder().append("\"").append(strExe).append("\" -f \"").append(strCfg)
					.append("\" -c \"init\" -c \"reset\" -c \"exit\"").toString();

			// 开始
			String strBeginMsg = NLS.bind(Messages.FlashDownloadDelegate_0, mrsTemplate.getTargetPath());
			blackStream.println(strBeginMsg);
			blackStream.println(
					new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date()))
						.append(NLS.bind(Messages.FlashDownloadDelegate_121, mrsTemplate.getVendor(), mrsTemplate.getLink()))
						.toString());

			// 执行耗时的命令操作
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					String strOut = ""; // 执行命令的标准输出内容
					String strError = ""; // 执行命令的标准错误内容
					monitor.beginTask(Messages.UpdateProgressDialog_0, IProgressMonitor.UNKNOWN);
					if (mrsTemplate.isbEraseAll()) {
						blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_29).toString());
						blackStream.println(commandEraseAll);
						strOut = MethodManager.getCmdOutput(commandEraseAll,mrsTemplate.getVendor(),true);
						strError = MethodManager.getCmdOutput(commandEraseAll, mrsTemplate.getVendor(), false);
						if (!strOut.isEmpty()) {
							blackStream.println(strOut);
						}
						if (!strError.isEmpty()) {
							redStream.println(strError);
						}
					}

					if (mrsTemplate.isbProgram()) {
						blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_31).toString());
						blackStream.println(commandProgram);
						strOut = MethodManager.getCmdOutput(commandProgram,mrsTemplate.getVendor(),true);
						strError = MethodManager.getCmdOutput(commandProgram, mrsTemplate.getVendor(), false);
						if (!strOut.isEmpty()) {
							blackStream.println(strOut);
						}
						if (!strError.isEmpty()) {
							redStream.println(strError);
						}
					}
					
					if (mrsTemplate.isbVerify()) {
						blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_32).toString());
						blackStream.println(commandVerify);
						strOut = MethodManager.getCmdOutput(commandVerify,mrsTemplate.getVendor(),true);
						strError = MethodManager.getCmdOutput(commandVerify, mrsTemplate.getVendor(), false);
						if (!strOut.isEmpty()) {
							blackStream.println(strOut);
						}
						if (!strError.isEmpty()) {
							redStream.println(strError);
						}
					}

					if (mrsTemplate.isbReset()) {
						blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_36).toString());
						blackStream.println(commandReset);
						strOut = MethodManager.getCmdOutput(commandReset,mrsTemplate.getVendor(),true);
						strError = MethodManager.getCmdOutput(commandReset, mrsTemplate.getVendor(), false);
						if (!strOut.isEmpty()) {
							blackStream.println(strOut);
						}
						if (!strError.isEmpty()) {
							redStream.println(strError);
						}
					}
					
					outputEndMsg(strBeginMsg);

					long end = System.currentTimeMillis();
					long period = end - start;
					greenStream.println(NLS.bind(Messages.TargetDownloadHandler_0,
							new StringBuilder().append(period / 1000).append("s.").append(period % 1000).append("ms").toString()));
					// Ends the indeterminate progress task started at the top of the runnable.
					monitor.done();
				}

			};
			try {
				dialog.run(true, false, runnable);
			} catch (InterruptedException e) {
			} catch (InvocationTargetException e) {
				MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
			}
		}
	}

	/**
	 * WCH-Link download through the native DownloadCommand library. doUpdate's status picks the
	 * case: -1 means the user declined an update, 0 means the link is ready, 1 means firmware was
	 * updated, and any other value is an error code shown with errorCode2String. Only case 0
	 * flashes the target. Each path through the switch ends with outputEndMsg so the console block
	 * is closed.
	 */
	protected void wchDownload() throws InterruptedException {

		long start = System.currentTimeMillis();

		String strBeginMsg = NLS.bind(Messages.FlashDownloadDelegate_0, mrsTemplate.getTargetPath());
		blackStream.println(strBeginMsg);
		blackStream.println(
				new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date()))
					.append(NLS.bind(Messages.FlashDownloadDelegate_121, mrsTemplate.getVendor(), mrsTemplate.getLink()))
					.toString());

		blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date()))
				.append(Messages.FlashDownloadDelegate_120).toString());
		
		boolean rvDownload = !bArmProject;
		// Cleared before doUpdate so the value read later reflects only this run's detection.
		bArmWCHLink = false;

		// The result is {status, linkId}; e.g. {0, 18} means ready with link ID 18, and {148, -1}
		// means wchlink.wcfg is missing. The MCU ID passed in comes from getMCUID for the
		// template's MCU type.
		int[] updateResult = doUpdate(shell, getMCUID(mrsTemplate.getMcuType()), mrsTemplate.getClkSpeed(), mrsTemplate.getDebugInterfaceMode());

		switch (updateResult[0]) {
		case -1:
			blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date()))
					.append(Messages.TargetDownloadHandler_36).toString());
			redStream.println(new StringBuilder().append(Messages.TargetDownloadHandler_36.replace(" >> ", EMPTY_STR))
					.append(Messages.TargetDownloadHandler_70).toString());
			outputEndMsg(strBeginMsg);
			return; // 用户取消
		case 0:
			int linkId = updateResult[1];

			// Logs the link's name and the local RISC-V firmware version for its ID.
			blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(
					NLS.bind(Messages.TargetDownloadHandler_28, LinkType.getByLinkID(linkId).getName(),
							getLocalFirmVerison(linkId, false)))
					.append(NEWLINE).toString());

			// 下载前进行擦除确认，询问是否是芯片擦除
			if (MRSUtils.isEraseAllForbidden(mrsTemplate.getMcu()) && mrsTemplate.isbEraseAll()) {
				final boolean yes = MessageDialog.openQuestion(shell, Messages.TargetDownloadHandler_29,
						mrsTemplate.getMcu() + " " + Messages.TargetDownloadHandler_464);
				if (yes) {
					mrsTemplate.setbEraseAll(false);
					try {
						saveDownloadSettings(project, mrsTemplate.getMcuType(), mrsTemplate.getAddress(), mrsTemplate.getTargetPath(), mrsTemplate.getClkSpeed(), false, mrsTemplate.isbProgram(), mrsTemplate.isbVerify(),
								mrsTemplate.isbReset());
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					blackStream.println(
							new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(" >> ")
									.append(NLS.bind(Messages.TargetDownloadHandler_463, mrsTemplate.getMcu())).toString());
					redStream.println(new StringBuilder(NLS.bind(Messages.TargetDownloadHandler_463, mrsTemplate.getMcu()))
							.append(Messages.TargetDownloadHandler_70).toString());
					outputEndMsg(strBeginMsg);
					return;
				}
			}

			// Flashing runs in a forked progress dialog, so UI work inside the runnable has to go
			// through Display.syncExec.
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
			try {
				dialog.run(true, false, new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask(Messages.UpdateProgressDialog_0, IProgressMonitor.UNKNOWN);
						//当前为硬件RV,但目前驱动不是RV , 需要转成RV
						if (!bArmProject && bArmWCHLink) {
							// Only links with ID 2, 18, 5 or 133 are switched here; any other ID
							// ends the download with an error naming the required mode.
							if (!(updateResult[1] == 2 || updateResult[1] == 18 || updateResult[1] == 5 || updateResult[1] == 133)) {
								redStream.println(new StringBuilder(NLS.bind(Messages.TargetDownloadHandler_362, "WCH-LinkRV")).append(Messages.TargetDownloadHandler_70).toString());
								outputEndMsg(strBeginMsg);
								return;
							} else {
								blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(NLS.bind(Messages.TargetDownloadHandler_364, "WCH-LinkRV")).toString());
							}

							// The switch to RISC-V opens the link in DAP mode and sends the switch
							// command. A failed switch ends the download, while a failed open
							// skips the switch and the flash call is still attempted.
							int result = DownloadCommand.mcuCompiler_OpenDevice_DAP();
							if (result == 0) {
								// LINK连接成功
								result = DownloadCommand.mcuCompiler_SetDeviceToRV_DAP();
								if (result != 0) {
									redStream.println(new StringBuilder(NLS.bind(Messages.TargetDownloadHandler_363, "WCH-LinkRV"))
											.append(Messages.TargetDownloadHandler_70).toString());
									outputEndMsg(strBeginMsg);
									return;
								}

								// The link gets 3 s after the mode switch before the flash call
								// talks to it again.
								Thread.sleep(3000);

								blackStream.println(
										new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date()))
												.append(NLS.bind(Messages.TargetDownloadHandler_365, "WCH-LinkRV")).toString());
							}
						}
						
						// The reverse case: an ARM project on a link running RISC-V firmware. It
						// uses the same allowed IDs, opens the link normally and switches it with
						// mcuCompiler_SetArmFlag.
						if (bArmProject && !bArmWCHLink) {
							if (!(updateResult[1] == 2 || updateResult[1] == 18 || updateResult[1] == 5 || updateResult[1] == 133)) {
								redStream.println(new StringBuilder(NLS.bind(Messages.TargetDownloadHandler_362, "WCH-DAPLink")).append(Messages.TargetDownloadHandler_70).toString());
								outputEndMsg(strBeginMsg);
								return;
							} else {
								blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(NLS.bind(Messages.TargetDownloadHandler_364, "WCH-DAPLink")).toString());
							}

							int result = DownloadCommand.mcuCompiler_OpenDevice();
							if (result == 0) {
								// LINK连接成功
								result = DownloadCommand.mcuCompiler_SetArmFlag();
								if (result != 0) {
									redStream.println(new StringBuilder(NLS.bind(Messages.TargetDownloadHandler_363, "WCH-DAPLink"))
											.append(Messages.TargetDownloadHandler_70).toString());
									outputEndMsg(strBeginMsg);
									return;
								}

								Thread.sleep(3000);

								blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date()))
												.append(NLS.bind(Messages.TargetDownloadHandler_365, "WCH-DAPLink")).toString());
							}
						}

						// The MCU ID is read again from the template. IDs 2, 3 and 7 trigger the
						// two-line warning here and an extra note in the success message.
						int mcuID = getMCUID(mrsTemplate.getMcuType());
						// 两线模式提示
						if (mcuID == 2 || mcuID == 3 || mcuID == 7) {
							if (twoLineNotice) {
								blackStream.println(
										new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_122).toString());
								// syncExec blocks this worker thread until the UI thread has shown
								// the dialog and stored the answer in bContinueTwoLine. Button
								// index 0 is the continue label.
								Display.getDefault().syncExec(new Runnable() {
									@Override
									public void run() {
										bContinueTwoLine = MessageDialog.open(MessageDialog.WARNING, shell,
												Messages.TargetDownloadHandler_29, Messages.FlashDownloadDialog_29, SWT.NONE,
												Messages.TargetDownloadHandler_47, IDialogConstants.CANCEL_LABEL) == 0;
									}
								});
								if (!bContinueTwoLine) {
									blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_124).toString());
									redStream.println(new StringBuilder(Messages.FlashDownloadDelegate_124.replace(" >> ", EMPTY_STR)).append(Messages.TargetDownloadHandler_70).toString());
									// Declining closes the link with the RISC-V close call
									// (closeDevice(true)), whatever the project type.
									closeDevice(true);
									outputEndMsg(strBeginMsg);
									return;
								} else {
									blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_123).toString());
									twoLineNotice = false;
								}
							}
						}

						String strTarget = EMPTY_STR;
						// A ';' in the target path means several files. Only the first is checked
						// for existence, and when it doesn't exist the project folder is prefixed
						// to the whole string, so only the first path gets the prefix.
						if (mrsTemplate.getTargetPath().contains(";")) {
							if (new File(mrsTemplate.getTargetPath().split(";")[0]).exists()) {
								strTarget = mrsTemplate.getTargetPath();
							} else {
								strTarget = new StringBuilder().append(project.getLocation().toOSString()).append(File.separator)
										.append(mrsTemplate.getTargetPath()).toString();
							}
							blackStream.println(
									new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_6).toString());
						} else {
							if (new File(mrsTemplate.getTargetPath()).exists()) {
								strTarget = mrsTemplate.getTargetPath();
							} else {
								strTarget = new StringBuilder().append(project.getLocation().toOSString()).append(File.separator)
										.append(mrsTemplate.getTargetPath()).toString();
							}
						}

						int mrsFuncResult = 0;
						int clkSpeed = mrsTemplate.getClkSpeed();
						// Zero means neither a flash step nor the printf option is selected, so
						// the download ends with an error instead of calling the flash operation.
						int optionType = getOptionType();
						if (optionType == 0) {
							blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(" >> ").append(Messages.TargetDownloadHandler_69).toString());
							redStream.println(new StringBuilder(Messages.TargetDownloadHandler_69).append(Messages.TargetDownloadHandler_70).toString());
							closeDevice(rvDownload);
							outputEndMsg(strBeginMsg);
							return;
						}

						// One native call performs every selected step: RISC-V projects use the
						// plain function and ARM projects the _DAP one. The console lines that
						// follow only report the selected steps after that call has returned 0.
						mrsFuncResult = rvDownload 
								? DownloadCommand.mrsFunc_FlashOperation(mcuID, clkSpeed, optionType, 0, strTarget) 
								: DownloadCommand.mrsFunc_FlashOperation_DAP(mcuID, clkSpeed, optionType, 0, strTarget);

						if (mrsFuncResult == 0) {
							if (mrsTemplate.isbEraseAll()) {
								blackStream.println(
										new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_29).toString());
								blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_30).toString());
							}

							if (mrsTemplate.isbProgram()) {
								blackStream.println(
										new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_31).toString());
								blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_311).toString());
							}

							if (mrsTemplate.isbVerify()) {
								blackStream.println(
										new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_32).toString());
								blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_321).toString());
							}

							if (mrsTemplate.isbReset()) {
								blackStream.println(
										new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_36).toString());
								blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_37).toString());
							}
							// Marks the driver as installed in driverInfo.txt, so checkDriver
							// skips installDriver on later runs.
							modifyInfoFile(getDriverInfoFile());

							outputEndMsg(strBeginMsg);

							long end = System.currentTimeMillis();
							long period = end - start;
							String str = Messages.TargetDownloadHandler_0;
							// For the two-line MCU IDs, the success message gets an extra note
							// appended before the elapsed time is bound in.
							if (mcuID == 2 || mcuID == 3 || mcuID == 7) {
								str += ". " + Messages.FlashDownloadDialog_27;
							}
							greenStream.println(NLS.bind(str,
									new StringBuilder().append(period / 1000).append("s.").append(period % 1000).append("ms").toString()));
							// The console is opened again once the success lines are written.
							DownloadConsoleStream.openConsole(DownloadConsoleStream.CONSOLE_NAME, imageDescriptor);
							monitor.done();
						} else {
							blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(" >> ").append(errorCodeMRSFunc2String(mrsFuncResult)).toString());
							redStream.println(new StringBuilder(errorCodeMRSFunc2String(mrsFuncResult)).append(Messages.TargetDownloadHandler_70).toString());
							// On failure the link is closed with the call that matches the project
							// type.
							closeDevice(rvDownload);
							outputEndMsg(strBeginMsg);
						}
					}
				});
			} catch (InterruptedException e) {
			} catch (InvocationTargetException e) {
				MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
			}

			break;
		// After a firmware update the target isn't flashed; the update message is printed in green
		// and the block is closed.
		case 1:
			// 固件升级完成
			blackStream.println(
					new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(" >> ").append(Messages.TargetDownloadHandler_361).toString());
			greenStream.println(new StringBuilder(Messages.TargetDownloadHandler_361).append(NEWLINE).toString());
			outputEndMsg(strBeginMsg);
			break;
		default:
			// 其它错误
			blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date())).append(" >> ").append(errorCode2String(updateResult[0])).toString());
			redStream.println(new StringBuilder(errorCode2String(updateResult[0])).append(Messages.TargetDownloadHandler_70).toString());
			outputEndMsg(strBeginMsg);
			break;
		}
	}

	/**
	 * Path is <install>/update/firmware/driverInfo.txt, a different folder from folder_firmware.
	 * It contains "true" once modifyInfoFile has run.
	 */
	public static File getDriverInfoFile() {
		String driverInfoPath = new StringBuilder().append(Platform.getInstallLocation().getURL().getFile()).append("update").append(File.separator).append("firmware")
				.append(File.separator).append("driverInfo.txt").toString();
		return new File(driverInfoPath);
	}

	/**
	 * Installs the driver when driverInfo.txt is missing or doesn't contain "true". Only the first
	 * 8 characters are read into a zero-filled array, and trim strips the '\0' padding, so a file
	 * holding "true" reads back as "true". Read errors are printed and skip the installation.
	 */
	private void checkDriver() {
		// 找到安装目录的driverInfo.txt读取文件内容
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
	 * Truncates the file and writes "true". Mode "rws" makes each write synchronous with the
	 * storage device, and RandomAccessFile creates the file if its folder exists. Errors are only
	 * printed.
	 */
	public static void modifyInfoFile(File driverInfoFile) {
		// 写文件内容清空，内容为："true"
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(driverInfoFile, "rws");
			randomAccessFile.setLength(0);
			randomAccessFile.write("true".getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs <install>/ExTool/WCHISPTool/SETUP.EXE through "cmd /c" with "/s", in the setup file's
	 * own folder, and waits for it to exit. If the setup file is missing nothing happens;
	 * exceptions are printed.
	 */
	private void installDriver() {
		String setupPath = new StringBuilder().append(Platform.getInstallLocation().getURL().getFile()).append("ExTool").append(File.separator).append("WCHISPTool")
				.append(File.separator).append("SETUP.EXE").toString();
		File setupFile = new File(setupPath);
		if (setupFile.exists()) {
			try {
				Process process = Runtime.getRuntime().exec(new String[] { "cmd", "/c", setupFile.getAbsolutePath(), "/s" }, null,
						setupFile.getParentFile());
				int retCode = process.waitFor();
				if (retCode == 0 && process != null) {
					process.destroy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps status codes from doUpdate and the close calls to messages. Several codes share a
	 * message (1 and 10006; 2, -4 and 101). Code 148 matches doUpdate's result for a missing
	 * wchlink.wcfg, and unknown codes get TargetDownloadHandler_13.
	 */
	public static String errorCode2String(int errorCode) {
		String str = EMPTY_STR;
		switch (errorCode) {
		case 1:
		case 10006:
			str += Messages.TargetDownloadHandler_44;
			break;
		case 2:
		case -4:
		case 101:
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
			str += Messages.TargetDownloadHandler_6;
			break;
		case 7:
			str += Messages.TargetDownloadHandler_5;
			break;
		case 8:
			str += Messages.TargetDownloadHandler_4;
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
		case 13:
			str += Messages.TargetDownloadHandler_51;
			break;
		case 100:
			str += Messages.TargetDownloadHandler_462;
			break;
		case 102:
			str += Messages.FlashDownloadDelegate_149;
			break;
		case 147:
			str += Messages.FlashDownloadDelegate_147;
			break;
		case 148:
			str += Messages.FlashDownloadDelegate_148;
			break;
		case 10001:
			str += Messages.TargetDownloadHandler_11;
			break;
		case 10002:
			str += Messages.TargetDownloadHandler_12;
			break;
		case 10004:
			str += Messages.TargetDownloadHandler_71;
			break;
		case 10007:
			str += Messages.TargetDownloadHandler_45;
			break;
		case 10008:
			str += Messages.TargetDownloadHandler_46;
			break;
		case 10009:
			str += Messages.TargetDownloadHandler_461;
			break;
		default:
			str += Messages.TargetDownloadHandler_13;
			break;
		}
		return str;
	}

	/**
	 * Maps mrsFunc_FlashOperation results to messages. wchDownload calls it only for nonzero
	 * results, and unknown codes fall back to TargetDownloadHandler_13, as in errorCode2String.
	 */
	public static String errorCodeMRSFunc2String(int errorCode) {
		String str = EMPTY_STR;
		switch (errorCode) {
		case 0:
			str += Messages.FlashDownloadDelegate_143;
			break;
		case 100:
			str += Messages.TargetDownloadHandler_52;
			break;
		case 101:
			str += Messages.TargetDownloadHandler_53;
			break;
		case 102:
			str += Messages.TargetDownloadHandler_54;
			break;
		case 103:
			str += Messages.TargetDownloadHandler_55;
			break;
		case 104:
			str += Messages.TargetDownloadHandler_56;
			break;
		case 105:
			str += Messages.TargetDownloadHandler_57;
			break;
		case 106:
			str += Messages.TargetDownloadHandler_58;
			break;
		case 107:
			str += Messages.TargetDownloadHandler_59;
			break;
		case 108:
			str += Messages.TargetDownloadHandler_60;
			break;
		case 109:
			str += Messages.TargetDownloadHandler_61;
			break;
		case 110:
			str += Messages.TargetDownloadHandler_62;
			break;
		case 111:
			str += Messages.TargetDownloadHandler_63;
			break;
		case 112:
			str += Messages.TargetDownloadHandler_64;
			break;
		case 113:
			str += Messages.TargetDownloadHandler_65;
			break;
		case 114:
			str += Messages.TargetDownloadHandler_66;
			break;
		case 115:
			str += Messages.TargetDownloadHandler_67;
			break;
		case 116:
			str += Messages.TargetDownloadHandler_68;
			break;
		case 117:
			str += Messages.TargetDownloadHandler_73;
			break;
		case 118:
			str += Messages.TargetDownloadHandler_77;
			break;
		case 120:
			str += Messages.TargetDownloadHandler_72;
			break;
		case 121:
			str += Messages.TargetDownloadHandler_2;
			break;
		case 122:
			str += Messages.TargetDownloadHandler_1;
			break;
		case 123:
			str += Messages.TargetDownloadHandler_75;
			break;
		case 124:
			str += Messages.TargetDownloadHandler_76;
			break;
		case 125:
			str += Messages.TargetDownloadHandler_78;
			break;
		case 126:
			str += Messages.TargetDownloadHandler_79;
			break;
		case 10001:
			str += Messages.TargetDownloadHandler_11;
			break;
		case 10002:
			str += Messages.TargetDownloadHandler_74;
			break;
		default:
			str += Messages.TargetDownloadHandler_13;
			break;
		}
		return str;
	}

	/**
	 * 操作信息框(结束)
	 * 
	 * @param strBeginMsg 开始信息
	 */
	private void outputEndMsg(String strBeginMsg) {
		// Sets aside five characters for the end text and splits the remaining width into dashes
		// on each side; e.g. a 31-character begin message gives 13 dashes left and 13 right. For
		// messages shorter than five characters, both counts are zero or negative and no dashes
		// are added.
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
	 * Closes the link with the RISC-V call or the DAP call. Returns true on 0; otherwise prints
	 * the errorCode2String text to both streams and returns false.
	 */
	private boolean closeDevice(boolean rvDownload) {

		blackStream.println( new StringBuilder()
				.append(NEWLINE).append(MRSUtils.simpleDateFormat.format(new Date())).append(Messages.FlashDownloadDelegate_40)
				.toString());

		int result = 0;
		if (rvDownload) {
			result = DownloadCommand.mcuCompiler_CloseDevice();
		} else {
			result = DownloadCommand.mcuCompiler_CloseDevice_DAP();
		}

		if (result == 0) {
			blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date()))
					.append(Messages.FlashDownloadDelegate_41).toString());
			return true;
		} else {
			blackStream.println(new StringBuilder().append(MRSUtils.simpleDateFormat.format(new Date()))
					.append(errorCode2String(result)).toString());
			redStream.println(new StringBuilder(errorCode2String(result)).append(NEWLINE).append(Messages.TargetDownloadHandler_70).toString());
			return false;
		}
	}

	/**
	 * Bit mask for the native flash operation: 0x10 SDI printf, 0x08 erase all, 0x04 program, 0x02
	 * verify, 0x01 reset. For example, program plus verify plus reset gives 0x07, and nothing
	 * selected gives 0.
	 */
	private int getOptionType() {
		int optionType = 0;
		if (mrsTemplate.isbSDIPrintf()) {
			optionType += 0x10;
		}
		if (mrsTemplate.isbEraseAll()) {
			optionType += 0x08;
		}
		if (mrsTemplate.isbProgram()) {
			optionType += 0x04;
		}
		if (mrsTemplate.isbVerify()) {
			optionType += 0x02;
		}
		if (mrsTemplate.isbReset()) {
			optionType += 0x01;
		}
		return optionType;
	}

	/**
	 * Makes two passes over the vendor components. First, for customised MCUs, a type ending in
	 * "x" loses that letter and the first MCU whose name starts with the rest wins; e.g.
	 * "CH32V00x" matches a name starting with "CH32V00". Then WCH flash descriptions are matched
	 * by case-insensitive type, plus the aliases "CH32V00x" for "CH32V003" and "CH56x" for
	 * "CH565/9". Returns 0 when nothing matches.
	 */
	public static int getMCUID(String mcutype) {
		for (VendorComponent vendorComponent : AutoStartAction.getVendorComponentList()) {
			for (MCU mcu : vendorComponent.getMcuList()) {
				if (mcu.isCustomed()) {
					if (mcutype.endsWith("x")) {
						String pre = mcutype.substring(0, mcutype.length() - 1);
						if (mcu.getName().startsWith(pre)) {
							return mcu.getFlash_mcuID();
						}
					}
				}
			}
		}

		for (VendorComponent vendorComponent : AutoStartAction.getVendorComponentList()) {
			if (vendorComponent.getVendor().equals("WCH")) {
				for (FlashDescription flashDescription : vendorComponent.getFlashDescriptionList()) {
					if (mcutype.toUpperCase().equals(flashDescription.getMcuType().toUpperCase())
							|| (mcutype.equals("CH32V00x") && flashDescription.getMcuType().equals("CH32V003"))
							|| (mcutype.equals("CH56x") && flashDescription.getMcuType().equals("CH565/9"))) {
						return flashDescription.getMcuID();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Detects which firmware the WCH-Link runs by trying, in order, a RISC-V open, an ARM HID
	 * search and a DAP open; if none answers, an IAP firmware update is attempted. Returns
	 * {status, linkId}: status 0 means ready, 1 firmware updated, -1 the user declined the update,
	 * and other values are error codes. linkId is -1 when it isn't known. bArmWCHLink is set, and
	 * the RISC-V, ARM HID and DAP branches close the link before returning.
	 */
	public static int[] doUpdate(Shell shell, int mcuID, int clkSpeed, int debugInterfaceMode) {

		// Every version comparison needs wchlink.wcfg; without it the result is {148, -1}.
		if (!new File(new StringBuilder().append(folder_firmware).append("wchlink.wcfg").toString()).exists()) {
			return new int[] { 148,-1 };
		}
		// The target chip is set before the first open, so every later call works on that MCU and
		// interface mode.
		DownloadCommand.mcuCompiler_SetTargetChip(mcuID, debugInterfaceMode);// 注意使用的是MCUID
		
		int result = DownloadCommand.mcuCompiler_OpenDevice();
		if (result == 0) {// 说明硬件是RV
			bArmWCHLink = false;
			ByteByReference byteLinkType = new ByteByReference(); // LinkType值
			ByteByReference byteLinkMode = new ByteByReference(); // LinkMode值
			// A result of 0 is treated as up to date and 1 as an update available. The call also
			// fills the link type and mode bytes.
			result = DownloadCommand.mcuCompiler_CompareVersion( // 比较版本
					new File(new StringBuilder().append(folder_firmware).append("wchlink.wcfg").toString()).getAbsolutePath(), // 该文件所含版本信息比固件内的版本信息新才需要升级
					byteLinkType,
					byteLinkMode);
			// Masks the signed JNA byte to the range 0..255, e.g. byte -1 becomes 255.
			int linkId = byteLinkType.getValue() & 0xff;
			LinkType linkType = LinkType.getByLinkID(linkId);
			if (result == 0) {
				// The two-line speed is set for the MCU and clock before the link is closed; the
				// update branch sets it as well.
				DownloadCommand.mcuCompiler_SetTwolineLowSpeed(mcuID, clkSpeed);
				DownloadCommand.mcuCompiler_CloseDevice();// 解除绑定
				return new int[] {0,linkId};
			} else if (result == 1) {
				DownloadCommand.mcuCompiler_SetTwolineLowSpeed(mcuID, clkSpeed);
				
				// The link's current version is read so the prompt can show it next to the local
				// firmware version.
				int linkVersion = DownloadCommand.mcuCompiler_GetDeviceVersion(new ByteByReference(), new ByteByReference());
				boolean yes = MessageDialog.openQuestion(shell, Messages.TargetDownloadHandler_29,
						new StringBuilder().append(NLS.bind(Messages.TargetDownloadHandler_301, linkType.getName(), "RISC-V"))
						.append(NLS.bind(Messages.TargetDownloadHandler_30, getVersionFromDllResult(linkVersion), getLocalFirmVerison(linkId, false))).toString());
				if (yes) {
					
					// 固件位置：安装目录/update/Firmware_Link
					String strFirm = getWCHLinkFirm(linkId,false).getAbsolutePath();
					// Mode 0 makes updateInProgress use the RISC-V IAP switch. A zero result is
					// reported as status 1 (updated).
					result = updateInProgress(shell, strFirm, 0);
					if (result == 0) {
						DownloadCommand.mcuCompiler_CloseDevice();
						return new int[] { 1, linkId };
					}else {
						DownloadCommand.mcuCompiler_CloseDevice();
						return new int[] { result, linkId };
					}

				} else {
					DownloadCommand.mcuCompiler_CloseDevice();
					return new int[] { -1, linkId};
				}
			} else {
				DownloadCommand.mcuCompiler_CloseDevice();
				return new int[] { result, linkId };
			}
		} else {
			result = DownloadCommand.mcuCompiler_SearchArmLink();
			if (result == 0) {// 说明硬件是ARM
				bArmWCHLink = true;
				result = DownloadCommand.mcuCompiler_CompareARMVersion(
						new File(new StringBuilder().append(folder_firmware).append("wchlink.wcfg").toString()).getAbsolutePath());
				// ARM HID: only a comparison result of 1 leads to an update prompt, using link 4's
				// ARM firmware and its local version. Any other comparison result is reported as
				// 13.
				if (result == 1) {
					boolean bQuestion = MessageDialog.openQuestion(
							shell, Messages.TargetDownloadHandler_29,
							new StringBuilder().append(NLS.bind(Messages.TargetDownloadHandler_301, "WCH-Link", "ARM"))
									.append(NLS.bind(Messages.TargetDownloadHandler_300, getLocalFirmVerison(4,true))).toString());
					if (bQuestion) {
						// Mode 2 switches the HID link to IAP before the update.
						result = updateInProgress(shell, getWCHLinkFirm(4,true).getAbsolutePath(), 2);
						if (result == 0) {
							DownloadCommand.mcuCompiler_CloseArmLink();
							return new int[] { 1, -1 };
						}else {
							DownloadCommand.mcuCompiler_CloseDevice();
							return new int[] { result, -1 };
						}
					} else {
						DownloadCommand.mcuCompiler_CloseArmLink();
						return new int[] { -1, -1 };
					}
				} else {
					DownloadCommand.mcuCompiler_CloseArmLink();
					return new int[] { 13, -1 };
				}
			} else {
				// Last mode tried: DAP. It uses the same comparison scheme as RISC-V but with the
				// _DAP calls.
				result = DownloadCommand.mcuCompiler_OpenDevice_DAP();
				if (result == 0) {// 说明硬件是DAP模式
					bArmWCHLink = true;
					
					ByteByReference byteLinkType = new ByteByReference(); // LinkType值
					ByteByReference byteLinkMode = new ByteByReference(); // LinkMode值
					result = DownloadCommand.mcuCompiler_CompareVersion_DAP( 
							new File(new StringBuilder().append(folder_firmware).append("wchlink.wcfg").toString()).getAbsolutePath(), // 该文件所含版本信息比固件内的版本信息新才需要升级
							byteLinkType,
							byteLinkMode);
					int linkId = byteLinkType.getValue() & 0xff;
					LinkType linkType = LinkType.getByLinkID(linkId);
					if (result == 0) {
						DownloadCommand.mcuCompiler_CloseDevice_DAP();// 解除绑定
						return new int[] { 0, linkId };
					} else if (result == 1) {
						
						// The DAP version query reuses the type and mode holders filled by the
						// comparison.
						int linkVersion = DownloadCommand.mcuCompiler_GetDeviceVersion_DAP(byteLinkType, byteLinkMode);
						boolean bQuestion = MessageDialog.openQuestion(shell, Messages.TargetDownloadHandler_29,
								new StringBuilder().append(NLS.bind(Messages.TargetDownloadHandler_301, linkType.getName(), "ARM"))
								.append(NLS.bind(Messages.TargetDownloadHandler_30, getVersionFromDllResult(linkVersion),
								getLocalFirmVerison(linkId,true))).toString());
						
						if (bQuestion) {
							// The DAP firmware, whose version the prompt shows.
							String strFirm = getWCHLinkFirm(linkId,true).getAbsolutePath();

							// Mode 1 switches the DAP link to IAP before the update.
							result = updateInProgress(shell, strFirm, 1);
							if (result == 0) {
								DownloadCommand.mcuCompiler_CloseDevice_DAP();
								return new int[] { 1, linkId };
							}else {
								DownloadCommand.mcuCompiler_CloseDevice_DAP();
								return new int[] { result, linkId };
							}
						} else {
							DownloadCommand.mcuCompiler_CloseDevice_DAP();
							return new int[] { -1, linkId};
						}
						
					} else {
						DownloadCommand.mcuCompiler_CloseDevice_DAP();
						return new int[] { result, linkId };
					}
				} else {
					// No link answered in any mode, so updateInIAPProgress tries the update
					// directly. Its zero result is reported as status 1.
					result = updateInIAPProgress();
					if (result == 0) {
						return new int[] { 1, -1 };
					}else {
						return new int[] { result, -1 };
					}
				}

			}
		}
	}

	/**
	 * 将DLL返回的版本信息转换为"主版本.次版本"格式
	 */
	public static String getVersionFromDllResult(int versionResult) {
		// Adds 0x2b and subtracts 0x1e, then reads the first hex digit as the major number and the
		// remaining digits as the minor; e.g. 32 gives 0x2d, which becomes "2.13". The sum needs
		// at least two hex digits, so versionResult must be at least 3 (13 + 3 = 0x10, giving
		// "1.0").
		String hexStr = Integer.toHexString(0x2b + versionResult - 0x1e);
		String firstStr = hexStr.substring(0, 1);
		String secondStr = hexStr.substring(1);
		int firstInt = Integer.valueOf(firstStr, 16);
		int secondInt = Integer.valueOf(secondStr, 16);
		return new StringBuilder().append(firstInt).append(".").append(secondInt).toString();
	}

	/**
	 * 带进度条的更新固件
	 * 
	 * @param firmware 固件
	 * @param mode     1 => DAP; 2 => ARM HID; 其它 => RV
	 */
	public static int updateInProgress(Shell shell, final String firmware, int mode) {
		// Reset on every call. The runnable stores the update result here because an anonymous
		// class can't assign a local of this method.
		updateRetCode = 0;
		// 等待的进度对话框
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		IRunnableWithProgress runnable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.UpdateProgressDialog_0, IProgressMonitor.UNKNOWN);
				// How the link is put into IAP depends on its current firmware. After a 3 s pause,
				// the image is written with mcuCompiler_Update(firmware, false).
				switch (mode) {
				case 1: // DAP
					DownloadCommand.mcuCompiler_SetDeviceToIAP_DAP();
					break;
				case 2:// ARM HID
					DownloadCommand.mcuCompiler_ChangeHIDToIAP();
					break;
				default://RV WCHLink
					DownloadCommand.mcuCompiler_SetIAPMode(); 
					break;
				}
				
				Thread.sleep(3000);
				
				monitor.setTaskName(new StringBuilder().append(NLS.bind(Messages.UpdateProgressDialog_2, "IAP")).append(Messages.UpdateProgressDialog_1).toString()); // 执行更新固件操作提示信息
				updateRetCode = DownloadCommand.mcuCompiler_Update(firmware, false);
				monitor.done();
			}

		};
		try {
			// fork=true keeps the 3 s wait and the update off the UI thread; the runnable can't be
			// cancelled.
			dialog.run(true, false, runnable);
		} catch (InterruptedException e) {

		} catch (InvocationTargetException e) {
			MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
		}
		return updateRetCode;
	}

	/**
	 * First calls mcuCompiler_Update with link 1's RISC-V firmware and the flag set to true; a
	 * nonzero result is returned directly. On 0, a progress dialog reads the IAP link type, picks
	 * that link's firmware (the ARM variant when bArmWCHLink is set) and updates with false; that
	 * code is returned through updateRetCode.
	 */
	public static int updateInIAPProgress() {
		updateRetCode = 0;
		int result = DownloadCommand.mcuCompiler_Update(getWCHLinkFirm(1,false).getAbsolutePath(), true);
		if(result == 0) {
			// 等待的进度对话框
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.UpdateProgressDialog_1, IProgressMonitor.UNKNOWN);
					// The link ID is the low byte of the IAP type.
					int linkId = DownloadCommand.mcuCompiler_GetIAPType() & 0x000000FF;
					String strFirm = getWCHLinkFirm(linkId,bArmWCHLink).getAbsolutePath();
					updateRetCode = DownloadCommand.mcuCompiler_Update(strFirm, false);
					monitor.done();
				}

			};
			try {
				dialog.run(true, false, runnable);
			} catch (InterruptedException e) {

			} catch (InvocationTargetException e) {
				MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
			}
			return updateRetCode;
		}
		return result;
	}

	/**
	 * Reads the local firmware version for a link from wchlink.wcfg. The key is "<chipType>Ver",
	 * with "_RV" added for link 0 and "_RV" or "_ARM" for link 1, and CH32V305Ver is read as
	 * CH32V307Ver. When the file is missing, the FlashDownloadDelegate_148 text is returned
	 * instead of a version.
	 */
	public static String getLocalFirmVerison(int linkId,boolean armFirm) {

		String startStr = new StringBuilder().append(LinkType.getByLinkID(linkId).getChipType()).append("Ver").toString();
		if (linkId == 0) {
			startStr = new StringBuilder().append(startStr).append("_RV").toString();
		} else if (linkId == 1) {
			startStr = new StringBuilder().append(startStr).append(armFirm?"_ARM":"_RV").toString();
		}
		if (startStr.equals("CH32V305Ver")) {
			startStr = "CH32V307Ver";
		}

		StringBuffer stringBuffer = new StringBuffer();
		if (new File(new StringBuilder().append(folder_firmware).append("wchlink.wcfg").toString()).exists()) {
			String versionFileName = new File(new StringBuilder().append(folder_firmware).append("wchlink.wcfg").toString()).getAbsolutePath();
			File file = new File(versionFileName);
			BufferedReader bufferedReader = null;
			try {
				bufferedReader = new BufferedReader(new FileReader(file));
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					// Skips the key and one separator character, then takes the next two
					// characters; e.g. "<key>=32" yields "32" and finally "v2.13". Every matching
					// line appends two more characters, so the key must match exactly one line for
					// parseInt to receive a two-digit number.
					if (line.startsWith(startStr)) {
						String str = line.substring(startStr.length() + 1, line.length());
						for (int i = 0; i < 2; i++) {
							stringBuffer.append(str.charAt(i));
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The two collected characters are parsed as a decimal number and converted with
			// getVersionFromDllResult.
			return new StringBuilder().append("v").append(getVersionFromDllResult(Integer.parseInt(stringBuffer.toString()))).toString();
		} else {
			return Messages.FlashDownloadDelegate_148;
		}
	}

	/**
	 * 保存设置
	 * 
	 * @param project    项目
	 * @param mcuType    Mcu类型
	 * @param address    地址
	 * @param targetPath 目标文件路径
	 * @param clkSpeed   CLKSpeed
	 * @param bEraseAll  Erase All选项
	 * @param bProgram   Program选项
	 * @param bVerify    Verify选项
	 * @param bReset     Reset选项
	 * @throws IOException
	 */
	public static void saveDownloadSettings(IProject project, String mcuType, String address, String targetPath, int clkSpeed,
			boolean bEraseAll, boolean bProgram, boolean bVerify, boolean bReset) throws IOException {
		// The settings file is .template in the project folder. It is created empty if absent,
		// read in full, and then made to end with a line separator so any appended key starts on
		// its own line.
		File file = new File(new StringBuilder().append(project.getLocation().toOSString()).append(File.separator).append(".template").toString());
		if (!file.exists()) {
			file.createNewFile();
		}

		// 读取原先的配置
		FileReader fr = new FileReader(file);
		StringBuffer stringBuffer = new StringBuffer();
		int ch;
		while ((ch = fr.read()) != -1) {
			stringBuffer.append((char) ch);
		}
		fr.close();

		String strContent = stringBuffer.toString();
		if (!strContent.endsWith(NEWLINE)) {
			strContent = new StringBuilder(strContent).append(NEWLINE).toString();
		}
		
		// Each key tries the CRLF pattern first, then the LF one. '.' doesn't match '\r' or '\n',
		// so group 1 is the rest of that line. Every occurrence of the found "Key=old" text is
		// replaced with "Key=new"; e.g. "Erase All=true\r\n" with bEraseAll false becomes "Erase
		// All=false\r\n". A key with no match is appended as a new line.
		Pattern pattern0 = Pattern.compile(".*Mcu Type=(.*)\r\n.*"); // 匹配格式：key=value
		Pattern pattern01 = Pattern.compile(".*Mcu Type=(.*)\n.*");
		Matcher matcher0 = pattern0.matcher(strContent);
		Matcher matcher01 = pattern01.matcher(strContent);
		if (matcher0.find()) {
			strContent = strContent.replace(new StringBuilder("Mcu Type=").append(matcher0.group(1)).toString(),
					new StringBuilder("Mcu Type=").append(mcuType).toString());
		} else if (matcher01.find()) {
			strContent = strContent.replace(new StringBuilder("Mcu Type=").append(matcher01.group(1)).toString(),
					new StringBuilder("Mcu Type=").append(mcuType).toString());
		} else {
			if (!strContent.endsWith(NEWLINE)) {
				strContent = new StringBuilder(strContent).append(NEWLINE).toString();
			}
			strContent = new StringBuilder(strContent).append("Mcu Type=").append(mcuType).append(NEWLINE).toString();
		}
		
		// Same replace-or-append step for Address, written as given.
		Pattern pattern1 = Pattern.compile(".*Address=(.*)\r\n.*"); // 匹配格式：key=value
		Pattern pattern11 = Pattern.compile(".*Address=(.*)\n.*");
		Matcher matcher1 = pattern1.matcher(strContent);
		Matcher matcher11 = pattern11.matcher(strContent);
		if (matcher1.find()) {
			strContent = strContent.replace(new StringBuilder("Address=").append(matcher1.group(1)).toString(),
					new StringBuilder("Address=").append(address).toString());
		} else if (matcher11.find()) {
			strContent = strContent.replace(new StringBuilder("Address=").append(matcher11.group(1)).toString(),
					new StringBuilder("Address=").append(address).toString());
		} else {
			if (!strContent.endsWith(NEWLINE)) {
				strContent = new StringBuilder(strContent).append(NEWLINE).toString();
			}
			strContent = new StringBuilder(strContent).append("Address=").append(address).append(NEWLINE).toString();
		}

		// Same step for Target Path; a ';'-separated list is stored unchanged.
		Pattern pattern2 = Pattern.compile(".*Target Path=(.*)\r\n.*"); // 匹配格式：key=value
		Pattern pattern21 = Pattern.compile(".*Target Path=(.*)\n.*");
		Matcher matcher2 = pattern2.matcher(strContent);
		Matcher matcher21 = pattern21.matcher(strContent);
		if (matcher2.find()) {
			strContent = strContent.replace(new StringBuilder("Target Path=").append(matcher2.group(1)).toString(),
					new StringBuilder("Target Path=").append(targetPath).toString());
		} else if (matcher21.find()) {
			strContent = strContent.replace(new StringBuilder("Target Path=").append(matcher21.group(1)).toString(),
					new StringBuilder("Target Path=").append(targetPath).toString());
		} else {
			if (!strContent.endsWith(NEWLINE)) {
				strContent = new StringBuilder(strContent).append(NEWLINE).toString();
			}
			strContent = new StringBuilder(strContent).append("Target Path=").append(targetPath).append(NEWLINE).toString();
		}

		// Booleans are written as "true" or "false" via String.valueOf.
		Pattern pattern3 = Pattern.compile(".*Erase All=(.*)\r\n.*"); // 匹配格式：key=value
		Pattern pattern31 = Pattern.compile(".*Erase All=(.*)\n.*");
		Matcher matcher3 = pattern3.matcher(strContent);
		Matcher matcher31 = pattern31.matcher(strContent);
		if (matcher3.find()) {
			strContent = strContent.replace(new StringBuilder("Erase All=").append(matcher3.group(1)).toString(),
					new StringBuilder("Erase All=").append(String.valueOf(bEraseAll)).toString());
		} else if (matcher31.find()) {
			strContent = strContent.replace(new StringBuilder("Erase All=").append(matcher31.group(1)).toString(),
					new StringBuilder("Erase All=").append(String.valueOf(bEraseAll)).toString());
		} else {
			if (!strContent.endsWith(NEWLINE)) {
				strContent = new StringBuilder(strContent).append(NEWLINE).toString();
			}
			strContent = new StringBuilder(strContent).append("Erase All=").append(bEraseAll).append(NEWLINE).toString();
		}

		Pattern pattern4 = Pattern.compile(".*Program=(.*)\r\n.*"); // 匹配格式：key=value
		Pattern pattern41 = Pattern.compile(".*Program=(.*)\n.*");
		Matcher matcher4 = pattern4.matcher(strContent);
		Matcher matcher41 = pattern41.matcher(strContent);
		if (matcher4.find()) {
			strContent = strContent.replace(new StringBuilder("Program=").append(matcher4.group(1)).toString(),
					new StringBuilder("Program=").append(String.valueOf(bProgram)).toString());
		} else if (matcher41.find()) {
			strContent = strContent.replace(new StringBuilder("Program=").append(matcher41.group(1)).toString(),
					new StringBuilder("Program=").append(String.valueOf(bProgram)).toString());
		} else {
			if (!strContent.endsWith(NEWLINE)) {
				strContent = new StringBuilder(strContent).append(NEWLINE).toString();
			}
			strContent = new StringBuilder(strContent).append("Program=").append(bProgram).append(NEWLINE).toString();
		}

		Pattern pattern5 = Pattern.compile(".*Verify=(.*)\r\n.*"); // 匹配格式：key=value
		Pattern pattern51 = Pattern.compile(".*Verify=(.*)\n.*");
		Matcher matcher5 = pattern5.matcher(strContent);
		Matcher matcher51 = pattern51.matcher(strContent);
		if (matcher5.find()) {
			strContent = strContent.replace(new StringBuilder("Verify=").append(matcher5.group(1)).toString(),
					new StringBuilder("Verify=").append(String.valueOf(bVerify)).toString());
		} else if (matcher51.find()) {
			strContent = strContent.replace(new StringBuilder("Verify=").append(matcher51.group(1)).toString(),
					new StringBuilder("Verify=").append(String.valueOf(bVerify)).toString());
		} else {
			if (!strContent.endsWith(NEWLINE)) {
				strContent = new StringBuilder(strContent).append(NEWLINE).toString();
			}
			strContent = new StringBuilder(strContent).append("Verify=").append(bVerify).append(NEWLINE).toString();
		}

		Pattern pattern6 = Pattern.compile(".*Reset=(.*)\r\n.*"); // 匹配格式：key=value
		Pattern pattern61 = Pattern.compile(".*Reset=(.*)\n.*");
		Matcher matcher6 = pattern6.matcher(strContent);
		Matcher matcher61 = pattern61.matcher(strContent);
		if (matcher6.find()) {
			strContent = strContent.replace(new StringBuilder("Reset=").append(matcher6.group(1)).toString(),
					new StringBuilder("Reset=").append(String.valueOf(bReset)).toString());
		} else if (matcher61.find()) {
			strContent = strContent.replace(new StringBuilder("Reset=").append(matcher61.group(1)).toString(),
					new StringBuilder("Reset=").append(String.valueOf(bReset)).toString());
		} else {
			if (!strContent.endsWith(NEWLINE)) {
				strContent = new StringBuilder(strContent).append(NEWLINE).toString();
			}
			strContent = new StringBuilder(strContent).append("Reset=").append(bReset).append(NEWLINE).toString();
		}

		// CLKSpeed is written as a decimal int.
		Pattern pattern7 = Pattern.compile(".*CLKSpeed=(.*)\r\n.*"); // 匹配格式：key=value
		Pattern pattern71 = Pattern.compile(".*CLKSpeed=(.*)\n.*");
		Matcher matcher7 = pattern7.matcher(strContent);
		Matcher matcher71 = pattern71.matcher(strContent);
		if (matcher7.find()) {
			strContent = strContent.replace(new StringBuilder("CLKSpeed=").append(matcher7.group(1)).toString(),
					new StringBuilder("CLKSpeed=").append(clkSpeed).toString());
		} else if (matcher71.find()) {
			strContent = strContent.replace(new StringBuilder("CLKSpeed=").append(matcher71.group(1)).toString(),
					new StringBuilder("CLKSpeed=").append(clkSpeed).toString());
		} else {
			if (!strContent.endsWith(NEWLINE)) {
				strContent = new StringBuilder(strContent).append(NEWLINE).toString();
			}
			strContent = new StringBuilder(strContent).append("CLKSpeed=").append(clkSpeed).append(NEWLINE).toString();
		}

		// 清空文件后写入新内容
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rws");
		randomAccessFile.setLength(0);
		if (strContent.isEmpty()) {
			randomAccessFile.write(new StringBuilder(NEWLINE).append("Mcu Type=").append(mcuType).append(NEWLINE).append("Address=").append(address).append(NEWLINE)
					.append("Target Path=").append(targetPath).append(NEWLINE).append("Erase All=").append(bEraseAll).append(NEWLINE).append("Program=").append(bProgram)
					.append(NEWLINE).append("Verify=").append(bVerify).append(NEWLINE).append("Reset=").append(bReset).append(NEWLINE).append("CLKSpeed=").append(clkSpeed)
					.append(NEWLINE).toString().getBytes());
		} else {
			randomAccessFile.write(strContent.getBytes());
		}
		randomAccessFile.close();
	}
}
