package com.jalribex.cfgflashlanguage.download;

import autoStart.AutoStartAction;
import autoStart.MRSTemplate;
import autoStart.MRSUtils;

import com.jalribex.cfgflashlanguage.download.swd.SWDDownloadDelegate;
import com.sun.jna.ptr.ByteByReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.dialogs.PropertyDialog;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The suppression covers the use of the workbench-internal PropertyDialog, which opens the
 * project's debugger property page when the link settings are missing.
 */
@SuppressWarnings("restriction")
public class TargetDownloadHandler extends AbstractHandler{

	private static final String NEWLINE = System.getProperty("line.separator","\n"); //$NON-NLS-1$;
	private static final String EMPTY_STR = ""; //$NON-NLS-1$
	
	protected MRSTemplate mrsTemplate;
	private static ImageDescriptor imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.jalribex.flash", "icons/download.png"); //$NON-NLS-1$ //$NON-NLS-2$
	protected static String folder_firmware = Platform.getInstallLocation().getURL().getFile()+"update"+File.separator+"Firmware_Link"+File.separator; //$NON-NLS-1$ //$NON-NLS-2$
	private MessageConsoleStream blackStream;
	private MessageConsoleStream redStream;
	private MessageConsoleStream greenStream;
	private boolean bArmProject = false;
	/**
	 * This is static because doUpdate sets it while probing the link and wchDownload reads it
	 * later. It is true when the probe reached the link only through its ARM/DAP interface, so the
	 * matching close call must be used.
	 */
	private static boolean bArmWCHLink = false;
	private static boolean bContinueTwoLine = false;
	/**
	 * The progress runnables cannot assign a local variable, so the native update result goes
	 * through this static field. Each update method sets it back to 0 before use.
	 */
	private static int updateRetCode = 0;
	private boolean twoLineNotice = true;
	protected Shell shell;
	private IWorkbenchWindow window;
	private IProject project;
	
	/**
	 * Returns the firmware image for a link type. The upper-case ".BIN" name is tried first and
	 * the lower-case ".bin" name second, so the file is found on case-sensitive file systems too.
	 * The lower-case path is returned even when neither file exists.
	 */
	static File getWCHLinkFirm(int linktype,boolean armFirm){
		String deviceName=LinkType.getByLinkID(linktype).getChipType();
		// The CH549 and "undefined" chip types have separate RISC-V and DAP images. Every other
		// chip type has one image named after the chip.
		if((deviceName=="CH549") || (deviceName =="undefined")){
			File f = new File(folder_firmware+(armFirm ? "FIRMWARE_DAP_CH549.BIN" : "FIRMWARE_CH549.BIN")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if(f.exists())return f;
			return new File(folder_firmware+(armFirm ? "FIRMWARE_DAP_CH549.bin" : "FIRMWARE_CH549.bin")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}else {
			File f = new File(folder_firmware+"FIRMWARE_"+deviceName+".BIN"); //$NON-NLS-1$ //$NON-NLS-2$
			if(f.exists())return f;
			return new File(folder_firmware+"FIRMWARE_"+deviceName+".bin"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Downloading is skipped while the debug perspective is active.
		if(window.getActivePage().getPerspective().getId().equals("org.eclipse.debug.ui.DebugPerspective")) //$NON-NLS-1$
			return null;
		shell = HandlerUtil.getActiveShell(event);

		project = MRSUtils.getSelectedProject();
		if(project==null){
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.FlashDownloadDelegate_9);
			return null;
		}
		bArmProject = MRSUtils.isARM(project);
		mrsTemplate = MRSTemplate.getTemplateFromProject(project);
		if(mrsTemplate != null){
			// With no vendor or link configured, the debugger property page is shown. The template
			// is re-read after OK because the page writes new settings. Cancel aborts the command.
			if(mrsTemplate.getVendor()==null || mrsTemplate.getVendor().isEmpty() || mrsTemplate.getLink()==null || mrsTemplate.getLink().isEmpty()){
				String propertyPageId = "com.jalribex.project.debuggerPage"; //$NON-NLS-1$
				PropertyDialog dialog = PropertyDialog.createDialogOn(shell, propertyPageId, project);
				if(dialog!=null){
					if(dialog.open() == Window.OK){
						mrsTemplate = MRSTemplate.getTemplateFromProject(project);
					}else {
						return null;
					}
				}
			}
			//判断 windows 下 ch549的 驱动是否安装
			if(Platform.getOS().equals(Platform.OS_WIN32)&&mrsTemplate.getLink().equals("WCH-Link"))		checkDriver();
			// On Windows, an ARM project on a WCH-Link goes through the SWD delegate, and the rest
			// of this method is skipped.
			if(Platform.getOS().equals(Platform.OS_WIN32)&&mrsTemplate.getLink().equals("WCH-Link")&& bArmProject){
				SWDDownloadDelegate swdDownloadDelegate = new SWDDownloadDelegate();
				swdDownloadDelegate.setProject(project);
				swdDownloadDelegate.setShell(shell);
				swdDownloadDelegate.run(null);
				return null;
			}
			switch (mrsTemplate.getVendor()) {
			case "Others": //$NON-NLS-1$
				MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.FlashDownloadDelegate_81);
				return null;
			}
			// With no target file configured, the download configuration is opened and no download
			// takes place.
			if(mrsTemplate.getTargetPath()==null || mrsTemplate.getTargetPath().isEmpty()){
				new DownloadConfigAction(project).run();
				return null;
			}
			IFile ifile = project.getFile(mrsTemplate.getTargetPath());
			if(!ifile.exists()){
				MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8,NLS.bind(Messages.FlashDownloadDelegate_11, mrsTemplate.getTargetPath()));
				return null;
			}
			blackStream = DownloadConsoleStream.getBlackOutput();
			redStream = DownloadConsoleStream.getRedOutput();
			greenStream = DownloadConsoleStream.getGreenOutput();
			// The console is cleared so each run shows only its own log.
			DownloadConsoleStream.openConsole(DownloadConsoleStream.CONSOLE_NAME, imageDescriptor);
			DownloadConsoleStream.findConsole(DownloadConsoleStream.CONSOLE_NAME, imageDescriptor).clearConsole();
			try {
				if(mrsTemplate.getLink().equals("WCH-Link")){ //$NON-NLS-1$
					wchDownload();
				}else if(mrsTemplate.getLink().equals("Others")){ //$NON-NLS-1$
					//	do nothing here.
				}else {   //GDLink JLink..
					userManifestDownload();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// The JNA binding is released whether the download returns, fails or throws.
				DownloadCommand.removeJNABinding();
			}

		}else {
			String propertyPageId = "com.jalribex.project.debuggerPage"; //$NON-NLS-1$
			PropertyDialog dialog = PropertyDialog.createDialogOn(shell, propertyPageId, project);
			if(dialog!=null){
				if(dialog.open() == Window.OK){
					mrsTemplate = MRSTemplate.getTemplateFromProject(project);
					// A new template that names the vendor "Others" gets no download configuration
					// step.
					if(!mrsTemplate.getVendor().equals("Others")) { //$NON-NLS-1$
						DownloadConfigAction downloadConfigAction = new DownloadConfigAction(project);
						downloadConfigAction.run();
					}
				}
			}
		}
		return null;
	}
	
	private void userManifestDownload() {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		IRunnableWithProgress  runnable = new IRunnableWithProgress() {

			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

			}
		};

		try {
			dialog.run(true, false, runnable);
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
		}
	}

	/**
	 * The debugger and MCU config placeholders are replaced before {TARGET}. For example, "-f
	 * {DEBUGGER_CONFIG} {TARGET}" becomes "-f link.cfg out.hex".
	 */
	private String replaceMacros(String flashCommand, String linkConfigPath, String mcuConfigPath, String strTarget) {
		//先替换link_config
		flashCommand=flashCommand.replace("{DEBUGGER_CONFIG}", linkConfigPath);
		flashCommand=flashCommand.replace("{MCU_CONFIG}", mcuConfigPath);
		//再替换路径
		flashCommand=flashCommand.replace("{TARGET}", strTarget);
		return flashCommand;
	}
	
	private void gdDownload(){
		String strTarget = null;
		long start = System.currentTimeMillis();
		File file = new File(mrsTemplate.getTargetPath());
		// An existing absolute or working-directory path is used as is. Any other path is taken as
		// relative to the project location.
		if(file.exists())
			strTarget = mrsTemplate.getTargetPath();
		else
			strTarget = project.getLocation().toOSString()+File.separator+mrsTemplate.getTargetPath();
		String strGDDir = Platform.getInstallLocation().getURL().getFile()+"toolchain"+File.separator+"OpenOCD-GD"+File.separator+"bin"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File fileGDDir = new File(strGDDir);
		if(!(fileGDDir.exists()&&fileGDDir.isDirectory()))
			return;
		String strExe = fileGDDir.getAbsolutePath()+File.separator+"openocd.exe"; //$NON-NLS-1$
		String strCfg = null;
		if(mrsTemplate.getLink().equals("GDLink")) //$NON-NLS-1$
			strCfg = fileGDDir.getAbsolutePath()+File.separator+"openocd_gdlink_riscv.cfg"; //$NON-NLS-1$
		else if(mrsTemplate.getLink().equals("JLink")) //$NON-NLS-1$
			strCfg = fileGDDir.getAbsolutePath()+File.separator+"openocd_jlink.cfg"; //$NON-NLS-1$
		else
			return ;
		// Backslashes become forward slashes so Windows paths survive inside the quoted openocd -c
		// arguments.
		strTarget = strTarget.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		strExe = strExe.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		strCfg = strCfg.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		String commandEraseAll = "\""+strExe+"\" -f \""+strCfg+"\" -c \"init\" -c \"flash erase_sector gd32vf103 0 last\" -c \"exit\""; //$NON-NLS-1$ //$NON-NLS-2$
		// A .hex file carries its own load addresses. Any other image is programmed at base
		// 0x08000000.
		String commandProgram = mrsTemplate.getTargetPath().endsWith(".hex") ? ("\""+strExe+"\" -f \""+strCfg+"\" -c \"init\" -c \"program "+strTarget +" exit\"") : (
				"\""+strExe+"\" -f \""+strCfg+"\" -c \"init\" -c \"program "+strTarget +" exit 0x08000000\"");
		String commandVerify = "\""+strExe+"\" -f \""+strCfg+"\" -c \"init\" -c \"verify_image "+strTarget +" 0x00\" -c \"exit\""; //$NON-NLS-1$ //$NON-NLS-2$
		String commandReset = "\""+strExe+"\" -f \""+strCfg+"\" -c \"init\" -c \"reset\" -c \"exit\""; //$NON-NLS-1$ //$NON-NLS-2$
		String strBeginMsg=NLS.bind(Messages.FlashDownloadDelegate_0, mrsTemplate.getTargetPath());
		blackStream.println(strBeginMsg);
		blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+NLS.bind(Messages.FlashDownloadDelegate_121, mrsTemplate.getVendor(),mrsTemplate.getLink()));
		
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		IRunnableWithProgress  runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					int result = 0;
					// The steps run in this order: erase, program, verify, reset. The first step
					// whose openocd process exits with a nonzero code ends the run, after the end
					// banner is printed.
					if(mrsTemplate.isbEraseAll()){
						blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.TargetDownloadHandler_12);
						Process p = Runtime.getRuntime().exec(commandEraseAll);
						result = p.waitFor();
						if(result == 0){
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_2);
						}else{
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+" >> "+Messages.TargetDownloadHandler_13); //$NON-NLS-1$
							redStream.println(Messages.TargetDownloadHandler_13+Messages.TargetDownloadHandler_70);
							outputEndMsg(strBeginMsg);
							return ;
						}
					}
					if(mrsTemplate.isbProgram()){
						blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.TargetDownloadHandler_11);
						Process p = Runtime.getRuntime().exec(commandProgram);
						result = p.waitFor();
						if(result == 0){
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_2);
						}else{
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+" >> "+Messages.TargetDownloadHandler_13); //$NON-NLS-1$
							redStream.println(Messages.TargetDownloadHandler_13+Messages.TargetDownloadHandler_70);
							outputEndMsg(strBeginMsg);
							return ;
						}
					}
					if(mrsTemplate.isbVerify()){
						blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.TargetDownloadHandler_47);
						Process p = Runtime.getRuntime().exec(commandVerify);
						result = p.waitFor();
						if(result == 0){
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_2);
						}else{
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+" >> "+Messages.TargetDownloadHandler_13); //$NON-NLS-1$
							redStream.println(Messages.TargetDownloadHandler_13+Messages.TargetDownloadHandler_70);
							outputEndMsg(strBeginMsg);
							return ;
						}
					}
					if(mrsTemplate.isbReset()){
						blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.TargetDownloadHandler_48);
						Process p = Runtime.getRuntime().exec(commandReset);
						result = p.waitFor();
						if(result == 0){
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_2);
						}else{
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+" >> "+Messages.TargetDownloadHandler_13); //$NON-NLS-1$
							redStream.println(Messages.TargetDownloadHandler_13+Messages.TargetDownloadHandler_70);
							outputEndMsg(strBeginMsg);
							return ;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				long end = System.currentTimeMillis();
				String strSpend = EMPTY_STR;
				// Durations over one second are shown in seconds. For example, 2345 ms prints as
				// "2.345s", and 800 ms prints as "800ms".
				if((end-start)>1000){
					strSpend = Messages.FlashDownloadDelegate_3+Thread.currentThread().getName()+Messages.FlashDownloadDelegate_11+((float)(end-start))/1000+"s"; //$NON-NLS-1$
				}else{
					strSpend = Messages.FlashDownloadDelegate_3+Thread.currentThread().getName()+Messages.FlashDownloadDelegate_11+(end-start)+"ms"; //$NON-NLS-1$
				}
				redStream.println(strSpend);
				greenStream.println(mrsTemplate.getTargetPath());
				outputEndMsg(strBeginMsg);
			}
		};
		
		try {
			dialog.run(true, false, runnable);
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
		}
	}

	/**
	 * Probes and, when needed, updates the WCH-Link through doUpdate. It then downloads the target
	 * in a background progress dialog. It returns early when the link was just updated, the update
	 * was declined, or an error occurred.
	 */
	protected void wchDownload() throws InterruptedException {
		long start = System.currentTimeMillis();
		String strBeginMsg=NLS.bind(Messages.FlashDownloadDelegate_0, mrsTemplate.getTargetPath());
		blackStream.println(strBeginMsg);

		blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+NLS.bind(Messages.FlashDownloadDelegate_121, mrsTemplate.getVendor(),mrsTemplate.getLink()));
		
		blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_120);
		
		boolean rvDownload = !bArmProject;  
		// The flag is cleared before probing so an earlier run's ARM/DAP result cannot pick the
		// wrong close call.
		bArmWCHLink = false;
		int[] result = doUpdate(shell,getMCUID(mrsTemplate.getMcuType()),mrsTemplate.getClkSpeed(),mrsTemplate.getDebugInterfaceMode());
		// result[0] gives the outcome: 0 means the link is ready, 1 means the firmware was just
		// updated, -1 means the update was declined, and any other value is an error code for
		// errorCode2String. result[1] is the link id, or -1.
		switch(result[0]){
			case 0:
				int linkId=result[1];	
				blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+NLS.bind(Messages.TargetDownloadHandler_28,LinkType.getByLinkID(linkId).getName(),getLocalFirmVerison(linkId,false))+NEWLINE);
				break;
			case 1:
				blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+" >> "+Messages.TargetDownloadHandler_361); //$NON-NLS-1$
				greenStream.println(Messages.TargetDownloadHandler_361+NEWLINE);
				outputEndMsg(strBeginMsg);
				return ;
			case -1:
				blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.TargetDownloadHandler_36);
				redStream.println(Messages.TargetDownloadHandler_36.replace(" >> ", EMPTY_STR)+Messages.TargetDownloadHandler_70); //$NON-NLS-1$
				outputEndMsg(strBeginMsg);
				return ;
			default:
				blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+" >> "+errorCode2String(result[0])); //$NON-NLS-1$
				redStream.println(errorCode2String(result[0])+Messages.TargetDownloadHandler_70);
				outputEndMsg(strBeginMsg);
				return ;
		}
		// For MCUs where erase-all is forbidden, confirming turns erase-all off in the saved
		// .template and continues. Declining aborts the download.
		if(MRSUtils.isEraseAllForbidden(mrsTemplate.getMcu()) && mrsTemplate.isbEraseAll()){
			boolean bConfirm = MessageDialog.openQuestion(shell, Messages.TargetDownloadHandler_29, mrsTemplate.getMcu()+" "+Messages.TargetDownloadHandler_464); //$NON-NLS-1$
			if(bConfirm)	{
				mrsTemplate.setbEraseAll(false);
				try {
					saveDownloadSettings(project,mrsTemplate.getMcuType(), mrsTemplate.getAddress(), mrsTemplate.getTargetPath(), mrsTemplate.getClkSpeed(),false,
							mrsTemplate.isbProgram(), mrsTemplate.isbVerify(), mrsTemplate.isbReset());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else {
				blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+" >> "+NLS.bind(Messages.TargetDownloadHandler_463, mrsTemplate.getMcu())); //$NON-NLS-1$
				redStream.println(NLS.bind(Messages.TargetDownloadHandler_463, mrsTemplate.getMcu())+Messages.TargetDownloadHandler_70);
				outputEndMsg(strBeginMsg);
				return ;
			}
		}
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
		try {
			dialog.run(true, false,new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						// The link is closed with the call that matches how doUpdate opened it.
						// Otherwise the handle stays in use when downloadFile runs.
						if(!bArmWCHLink){
							int closeResult = DownloadCommand.mcuCompiler_CloseDevice();
							if(closeResult != 0){
								blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_38);
							}
						}else {
							int closeResult = DownloadCommand.mcuCompiler_CloseDevice_DAP();
							if(closeResult != 0){
								blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_38);
							}
						}
						
						if(rvDownload){
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_39);
						}else{
							blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_118);
						}
						// Nonzero results are mapped with errorCodeMRSFunc2String, not
						// errorCode2String, because the same code can mean different things in the
						// two tables. For example, 0x64 maps to different messages.
						int downloadResult_oneWire = (int)DownloadCommand.downloadFile(project, mrsTemplate , shell,false,rvDownload,bArmWCHLink);
						if(downloadResult_oneWire == 0){
							long end = System.currentTimeMillis();
							String strSpend = EMPTY_STR;
							if((end-start)>1000){
								strSpend = Messages.FlashDownloadDelegate_3+Thread.currentThread().getName()+Messages.FlashDownloadDelegate_11+((float)(end-start))/1000+"s"; //$NON-NLS-1$
							}else{
								strSpend = Messages.FlashDownloadDelegate_3+Thread.currentThread().getName()+Messages.FlashDownloadDelegate_11+(end-start)+"ms"; //$NON-NLS-1$
							}
							greenStream.println(strSpend);
							greenStream.println(mrsTemplate.getTargetPath());
							// The closing success message is printed only after a reset when the
							// device closes without error.
							if(mrsTemplate.isbReset()){
								bContinueTwoLine = false;
								blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.TargetDownloadHandler_82);
								if(closeDevice(rvDownload)){
									blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.TargetDownloadHandler_50);
									greenStream.println(Messages.TargetDownloadHandler_50+NEWLINE);
								}
							}else{
								greenStream.println(Messages.TargetDownloadHandler_50+NEWLINE);
							}
							outputEndMsg(strBeginMsg);
						}else{
							if(bContinueTwoLine == true){
								bContinueTwoLine = false;
								blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+" >> "+errorCodeMRSFunc2String(downloadResult_oneWire)); //$NON-NLS-1$
								redStream.println(errorCodeMRSFunc2String(downloadResult_oneWire)+Messages.TargetDownloadHandler_70);
							}else {
								blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+" >> "+errorCodeMRSFunc2String(downloadResult_oneWire)); //$NON-NLS-1$
								redStream.println(errorCodeMRSFunc2String(downloadResult_oneWire)+Messages.TargetDownloadHandler_70);
							}
							
							outputEndMsg(strBeginMsg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
		}
	}
	
	//windows下，检测ch549的驱动是否安装。
	public static File getDriverInfoFile(){
		String driverInfoPath=Platform.getInstallLocation().getURL().getFile()+"update"+File.separator //$NON-NLS-1$
					+"firmware"+File.separator+"driverInfo.txt"; //$NON-NLS-1$ //$NON-NLS-2$
		return new File(driverInfoPath);
	}
	/**
	 * driverInfo.txt holds "true" once the driver is installed. A missing file, or any other
	 * content, triggers the installer.
	 */
	private void checkDriver(){
		File driverInfoFile = getDriverInfoFile();
		if(driverInfoFile.exists()){
			StringBuffer stringBuffer = new StringBuffer();
			FileReader fileReader=null;
			try{
				fileReader = new FileReader(driverInfoFile);
				// Only the first 8 characters are read. When the file holds "true", the unread
				// slots stay '\0', and trim() removes them because they are below ' ', which
				// leaves "true".
				char[] chars = new char[8];
				fileReader.read(chars);
				for(char c:chars){
					stringBuffer.append(c);
				}
				String driverInfoStr=stringBuffer.toString().trim();
				if(!driverInfoStr.equals("true")){ //$NON-NLS-1$
					//安装驱动
					installDriver();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally {
				try {
					if(fileReader!=null)fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else {
			//没有driverInfo.txt文件，安装驱动
			installDriver();
		}
	}
	/**
	 * Marks the driver as installed.
	 */
	public static void modifyInfoFile(File driverInfoFile){
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(driverInfoFile, "rws"); //$NON-NLS-1$
			// The file is truncated before writing so no tail of longer old content is left
			// behind. "rws" mode writes content and metadata synchronously.
			randomAccessFile.setLength(0);
			randomAccessFile.write("true".getBytes()); //$NON-NLS-1$
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(randomAccessFile!=null){
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void installDriver(){
		String batPath = Platform.getInstallLocation().getURL().getFile()+"ExTool"+File.separator+"WCHISPTool"+File.separator+"SETUP.EXE"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File batFile = new File(batPath);
		if(batFile.exists()){
			Process process=null;
			try {
				// The setup program runs silently with "/s" from its own folder. The wait blocks
				// the calling thread until it exits.
				process = Runtime.getRuntime().exec("cmd /c "+ batFile.getAbsolutePath() +" /s",null,batFile.getParentFile());//$NON-NLS-1$ //$NON-NLS-2$
				int retCode = process.waitFor();
				if(retCode==0&&process!=null){
					process.destroy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps the first element returned by doUpdate, and the close results, to messages. Several
	 * codes share one message. The 0x2712+n cases are offsets from the 0x2712 code. Unknown codes
	 * get the generic failure text.
	 */
	public static String errorCode2String(int errorCode) {
		String str = EMPTY_STR;
		switch(errorCode) {
			case 2:
			case -0x04:
			case 0x65:
				str+= Messages.TargetDownloadHandler_14;
				break;
			case 0x03:
				str+= Messages.TargetDownloadHandler_1;
				break;
			case 0x04:
				str+= Messages.TargetDownloadHandler_2;
				break;
			case 0x05:
				str+= Messages.TargetDownloadHandler_3;
				break;
			case 0x07:
				str+= Messages.TargetDownloadHandler_5;
				break;
			case 0x08:
				str+= Messages.TargetDownloadHandler_4;
				break;
			case 0x09:
				str+= Messages.TargetDownloadHandler_7;
				break;
			case 0x06:
				str+= Messages.TargetDownloadHandler_6;
				break;
			case 0x0A:
				str+= Messages.TargetDownloadHandler_8;
				break;
			case 0x0B:
				str+= Messages.TargetDownloadHandler_9;
				break;
			case 0x0C:
				str+= Messages.TargetDownloadHandler_10;
				break;
			case 0x0D:
				str+= Messages.TargetDownloadHandler_51;
				break;
			case 0x01:
			case 0x2712+4:
				str+= Messages.TargetDownloadHandler_44;
				break;
			case 0x2711:
				str+= Messages.TargetDownloadHandler_11;
				break;
			case 0x2712:
				str+= Messages.TargetDownloadHandler_12;
				break;
			case 0x2712+5:
				str+= Messages.TargetDownloadHandler_45;
				break;
			case 0x2712+6:
				str+= Messages.TargetDownloadHandler_46;
				break;
			case 0x2712+2:
				str+= Messages.TargetDownloadHandler_71;
				break;
			case 0x2712+7:
				str+= Messages.TargetDownloadHandler_461;
				break;
			case 0x64:
				str+= Messages.TargetDownloadHandler_462;
				break;
			case 0x93:
				str += Messages.FlashDownloadDelegate_147;
				break;
			case 0x94:
				str += Messages.FlashDownloadDelegate_148;
				break;
			case 0x66:
				str += Messages.FlashDownloadDelegate_149;
				break;
			default:
				str+= Messages.TargetDownloadHandler_13;
				break;
		}
		return str;
	}
	/**
	 * Maps DownloadCommand.downloadFile results. This table is separate from errorCode2String:
	 * 0x64 to 0x66 mean different things here.
	 */
	public static String errorCodeMRSFunc2String(int errorCode) {
		String str = EMPTY_STR;
		switch(errorCode) {
			default:
				str+= Messages.TargetDownloadHandler_13;
				break;
			case 0x64:
				str+= Messages.TargetDownloadHandler_52;
				break;
			case 0x65:
				str+= Messages.TargetDownloadHandler_53;
				break;
			case 0x66:
				str+= Messages.TargetDownloadHandler_54;
				break;
			case 0x67:
				str+= Messages.TargetDownloadHandler_55;
				break;
			case 0x68:
				str+= Messages.TargetDownloadHandler_56;
				break;
			case 0x69:
				str+= Messages.TargetDownloadHandler_57;
				break;
			case 0x6A:
				str+= Messages.TargetDownloadHandler_58;
				break;
			case 0x6B:
				str+= Messages.TargetDownloadHandler_59;
				break;
			case 0x6C:
				str+= Messages.TargetDownloadHandler_60;
				break;
			case 0x6D:
				str+= Messages.TargetDownloadHandler_61;
				break;
			case 0x6E:
				str+= Messages.TargetDownloadHandler_62;
				break;
			case 0x6F:
				str+= Messages.TargetDownloadHandler_63;
				break;
			case 0x70:
				str+= Messages.TargetDownloadHandler_64;
				break;
			case 0x71:
				str+= Messages.TargetDownloadHandler_65;
				break;
			case 0x72:
				str+= Messages.TargetDownloadHandler_66;
				break;
			case 0x73:
				str+= Messages.TargetDownloadHandler_67;
				break;
			case 0x74:
				str+= Messages.TargetDownloadHandler_68;
				break;
			case 0x75:
				str+= Messages.TargetDownloadHandler_73;
				break;
			case 0x76:
				str+= Messages.TargetDownloadHandler_77;
				break;
			case 0x2712:
				str+= Messages.TargetDownloadHandler_74;
				break;
			case 0x78:
				str+= Messages.TargetDownloadHandler_72;
				break;
			case 0x79:
				str+= Messages.TargetDownloadHandler_2;
				break;
			case 0x7A:
				str+= Messages.TargetDownloadHandler_1;
				break;
			case 0x7B:
				str+= Messages.TargetDownloadHandler_75;
				break;
			case 0x7C:
				str+= Messages.TargetDownloadHandler_76;
				break;
			case 0x7D:
				str+= Messages.TargetDownloadHandler_78;
				break;
			case 0x7D+1:
				str+= Messages.TargetDownloadHandler_79;
				break;
			case 0x2711:
				str+= Messages.TargetDownloadHandler_11;
				break;
			case 0x00:
				str += Messages.FlashDownloadDelegate_143;
				break;
		}
		return str;
	}
	
	/**
	 * Centres the end label under the begin message, with 5 characters reserved for the label. For
	 * example, a 25-character begin message gives left = 10 and right = 10. A message shorter than
	 * 5 gives no dashes.
	 */
	private void outputEndMsg(String strBeginMsg){
		int left = (strBeginMsg.length()-5)/2;
		int right = strBeginMsg.length()-left-5;
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < left; i++) {
			stringBuffer.append("-"); //$NON-NLS-1$
		}
		stringBuffer.append(Messages.FlashDownloadDelegate_1);
		for (int i = 0; i < right; i++) {
			stringBuffer.append("-"); //$NON-NLS-1$
		}
		blackStream.println(stringBuffer.toString());
	}
	private boolean closeDevice(boolean rvDownload) {
		blackStream.println(NEWLINE+MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_40);
		int result = 0;
		if(rvDownload)
			result = DownloadCommand.mcuCompiler_CloseDevice();
		else 
			result = DownloadCommand.mcuCompiler_CloseDevice_DAP();
		if(result == 0){
			blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+Messages.FlashDownloadDelegate_41);
			return true;
		}else {
			blackStream.println(MRSUtils.simpleDateFormat.format(new Date())+errorCode2String(result));
			redStream.println(errorCode2String(result)+NEWLINE+Messages.TargetDownloadHandler_70);
			return false;
		}
	}
	/**
	 * Bit layout: bit 4 is SDI printf, bit 3 is erase all, bit 2 is program, bit 1 is verify, bit
	 * 0 is reset. For example, erase + program + reset gives 8 + 4 + 1 = 13.
	 */
	private int getOptionType(){
		int optionType = 0;
		if(mrsTemplate.isbSDIPrintf())	optionType += (0x01<<4);
		if(mrsTemplate.isbEraseAll())	optionType += (0x01<<3);
		if(mrsTemplate.isbProgram())	optionType += (0x01<<2);
		if(mrsTemplate.isbVerify())		optionType += (0x01<<1);
		if(mrsTemplate.isbReset())		optionType += 0x01;
		return optionType;
	}
	
	/**
	 * Returns the flash MCU id for an MCU type name, or 0 when nothing matches.
	 */
	public static int getMCUID(String mcutype){
		//先遍历自定义芯片
		for(VendorComponent vendorComponent : AutoStartAction.getVendorComponentList())
			for(MCU mcu:vendorComponent.getMcuList()){
				// Custom chips are searched first. A type ending in "x" acts as a family wildcard:
				// "CH32V00x" matches any custom MCU whose name starts with "CH32V00".
				if(mcu.isCustomed()&&mcutype.endsWith("x")){ //$NON-NLS-1$
					String pre = mcutype.substring(0,mcutype.length()-1);
					if(mcu.getName().startsWith(pre))
						return mcu.getFlash_mcuID();
				}
			}
		//根据名字找ID
		for(VendorComponent vendorComponent : AutoStartAction.getVendorComponentList())
			if(vendorComponent.getVendor().equals("WCH")){ //$NON-NLS-1$
				for(FlashDescription flashDescription:vendorComponent.getFlashDescriptionList()){
					// Names are compared case-insensitively. The family names CH32V00x and CH56x
					// fall back to the CH32V003 and CH565/9 entries.
					if(mcutype.toUpperCase().equals(flashDescription.getMcuType().toUpperCase()))
						return flashDescription.getMcuID();
					else if(mcutype.equals("CH32V00x") && flashDescription.getMcuType().equals("CH32V003")) //$NON-NLS-1$ //$NON-NLS-2$
						return flashDescription.getMcuID();
					else if(mcutype.equals("CH56x") && flashDescription.getMcuType().equals("CH565/9")) //$NON-NLS-1$ //$NON-NLS-2$
						return flashDescription.getMcuID();
				}
			}
		return 0;
	}
	
	/**
	 * Opens the link and compares its firmware with wchlink.wcfg, offering an update when they
	 * differ. It tries RISC-V, then an ARM link search, then DAP, and finally an IAP update. Every
	 * branch closes what it opened before returning, so the caller must open the link again.
	 */
	public static int[] doUpdate(Shell shell, int mcuID, int clkSpeed, int debugInterfaceMode){
		//判断是否存在wchlink.wcfg文件
		if(!(new File(folder_firmware+"wchlink.wcfg").exists())){ //$NON-NLS-1$
			// 0x94 maps to the same message that getLocalFirmVerison shows when wchlink.wcfg is
			// missing.
			return new int[]{0x94,-1};
		}
		//先设置目标芯片，便于后面扫描
		DownloadCommand.mcuCompiler_SetTargetChip(mcuID, debugInterfaceMode);
		//先尝试RISCV,连接链接失败则尝试ARM ,连接成功默认为RISC,在更新固件提示框提示
		int result = DownloadCommand.mcuCompiler_OpenDevice();
		if(result == 0){ //RISC-V打开设备成功
			bArmWCHLink = false;
			//比较版本号
		    ByteByReference byteLinkType = new ByteByReference();
		    ByteByReference byteLinkMode = new ByteByReference();
			result = (int)DownloadCommand.mcuCompiler_CompareVersion(new File(folder_firmware+"wchlink.wcfg").getAbsolutePath(),byteLinkType,byteLinkMode); //$NON-NLS-1$
			// The mask reads the link type byte as unsigned, 0 to 255.
			int linkId=(byteLinkType.getValue()&0xFF);
			LinkType linkType=LinkType.getByLinkID(linkId);
			if(result == 0){
				// OK
				DownloadCommand.mcuCompiler_SetTwolineLowSpeed(mcuID, clkSpeed);
				DownloadCommand.mcuCompiler_CloseDevice();
				return new int[]{0,linkId};
			}else if(result == 1){
				DownloadCommand.mcuCompiler_SetTwolineLowSpeed(mcuID, clkSpeed);
				// Update
				int linkVersion = (int)DownloadCommand.mcuCompiler_GetDeviceVersion(new ByteByReference(), new ByteByReference());
				boolean yes = MessageDialog.openQuestion(shell, Messages.TargetDownloadHandler_29,NLS.bind(Messages.TargetDownloadHandler_301, linkType.getName(),"RISC-V")  //$NON-NLS-1$
						+NLS.bind(Messages.TargetDownloadHandler_30, getVersionFromDllResult(linkVersion),getLocalFirmVerison(linkId,false)));
				if(yes){
					String strFirm = getWCHLinkFirm(linkId,false).getAbsolutePath();
					//try to update
					result = (int)updateInProgress(shell,strFirm,0);
					if(result == 0){
						DownloadCommand.mcuCompiler_CloseDevice();
						return new int[]{1,linkId};
					}else{
						DownloadCommand.mcuCompiler_CloseDevice();
						return new int[]{result,linkId};
					}
				}else{
					DownloadCommand.mcuCompiler_CloseDevice();
					return new int[]{-1,linkId};
				}
			}else{
				//Error occurs
				DownloadCommand.mcuCompiler_CloseDevice();
				return new int[]{result,linkId};
			}
		}else{
			//RISC-V打开设备失败
			//进入DAP寻找连接
			result = DownloadCommand.mcuCompiler_SearchArmLink();
			if(result == 0){ //ARM Link被找到
				bArmWCHLink = true;
				result = (int)DownloadCommand.mcuCompiler_CompareARMVersion(new File(folder_firmware+"wchlink.wcfg").getAbsolutePath()); //$NON-NLS-1$
				// For an ARM-mode link, 1 is the only accepted comparison result. Any other result
				// returns 0x0D.
				if(result != 1){
					DownloadCommand.mcuCompiler_CloseArmLink();
					return new int[]{0x0D,-1};
				}
				//WCH_Link (ARM)
				boolean bQuestion=MessageDialog.openQuestion(shell, Messages.TargetDownloadHandler_29,NLS.bind(Messages.TargetDownloadHandler_301, "WCH-Link","ARM")  //$NON-NLS-1$ //$NON-NLS-2$
						+NLS.bind(Messages.TargetDownloadHandler_300, getLocalFirmVerison(4,true)));
				if(bQuestion){
					//dap 升级
					result = updateInProgress(shell,getWCHLinkFirm(4, true).getAbsolutePath(),2);
					if(result == 0){
						DownloadCommand.mcuCompiler_CloseArmLink();
						return new int[]{1,-1};
					}else{
						DownloadCommand.mcuCompiler_CloseDevice();
						return new int[]{result,-1};
					}
				}else{
					return new int[]{-1,-1};
				}
			}else{
				//尝试以DAP方式打开设备
				result = (int)DownloadCommand.mcuCompiler_OpenDevice_DAP();
				if(result==0){
					bArmWCHLink = true;
					ByteByReference byteLinkType = new ByteByReference();
					ByteByReference byteLinkMode = new ByteByReference();
					result = DownloadCommand.mcuCompiler_CompareVersion_DAP(new File(folder_firmware+"wchlink.wcfg").getAbsolutePath(),byteLinkType,byteLinkMode);
					int linkId=(byteLinkType.getValue()&0xFF);
					LinkType linkType=LinkType.getByLinkID(linkId);
					if(result == 0){
						DownloadCommand.mcuCompiler_CloseDevice_DAP();
						return new int[]{0,linkId};
					}else if (result == 1) {
						int linkVersion = (int)DownloadCommand.mcuCompiler_GetDeviceVersion_DAP(byteLinkType, byteLinkMode);
						boolean yes = MessageDialog.openQuestion(shell, Messages.TargetDownloadHandler_29,NLS.bind(Messages.TargetDownloadHandler_301, linkType.getName(),"ARM") //$NON-NLS-1$
								+NLS.bind(Messages.TargetDownloadHandler_30, getVersionFromDllResult(linkVersion),getLocalFirmVerison(linkId,true)));
						if(yes){
							String strFirm = getWCHLinkFirm(linkId,false).getAbsolutePath();
							//try to update
							result = updateInProgress(shell,strFirm,1);
							if(result == 0){
								//版本升级成功之后，需要将设备连接关闭
								DownloadCommand.mcuCompiler_CloseDevice_DAP();
								return new int[]{1,linkId};
							}else{
								DownloadCommand.mcuCompiler_CloseDevice_DAP();
								return new int[]{result,linkId};
							}
						}else{
							DownloadCommand.mcuCompiler_CloseDevice_DAP();
							return new int[]{-1,linkId};
						}
					}else{
						DownloadCommand.mcuCompiler_CloseDevice_DAP();
						return new int[]{result,linkId};
					}
				}else {
					//尝试IAP方式升级
					result = updateInIAPProgress();
					if(result == 0){
						return new int[]{1,-1};
					}else{
						return new int[]{result,-1};
					}
				}
			}
		}
	}
	
	/**
	 * Converts a firmware version number into "major.minor" form. 30+12+v-30 is v+12. The first
	 * hex digit becomes major and the remaining digits become minor. For example, v = 34 gives 46
	 * = 0x2e, which becomes "2.14". v+12 must be at least 16 so the hex string has two digits.
	 */
	public static String getVersionFromDllResult(int versionResult){
		String hexStr = Integer.toHexString(30+12+versionResult-30);
		String firstStr = hexStr.substring(0,1);
		String secondStr = hexStr.substring(1);
		int firstInt = Integer.valueOf(firstStr, 16);
		int secondInt = Integer.valueOf(secondStr, 16);
		return firstInt+"."+secondInt; //$NON-NLS-1$
	}
	
	/**
	 * Runs the firmware update in a modal progress dialog that cannot be cancelled, and returns
	 * the native result. If the runnable ends before assigning a result, 0 is returned.
	 */
	public static int updateInProgress(Shell shell,String firmware,int mode){
		updateRetCode = 0;
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		IRunnableWithProgress  runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				//mode == 0 RISCV ,mode == 1 SWD
				updateRetCode = DownloadCommand.mcuCompiler_Update(firmware,bArmWCHLink,mode);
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
	public static int updateInIAPProgress(){
		updateRetCode = 0;
		// The first update call must return 0 before the USB RISC-V update step runs in the
		// dialog. A nonzero first result is returned as the error code.
		int result=DownloadCommand.mcuCompiler_Update(getWCHLinkFirm(1,false).getAbsolutePath(),true);
		if(result == 0){
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
			IRunnableWithProgress  runnable = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					updateRetCode = DownloadCommand.mcuCompiler_Update_Usb_RiscV();
				}
			};
			
			try {
				dialog.run(true, false, runnable);
			} catch (InterruptedException e) {
			} catch (InvocationTargetException e) {
				MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
			}
			return updateRetCode;
		}else {
			return result;
		}
	}
	
	/**
	 * Reads the bundled firmware version for a link from wchlink.wcfg. The line key is the chip
	 * type plus "Ver", with "_RV" or "_ARM" appended for link ids 0 and 1.
	 */
	public static String getLocalFirmVerison(int linkId, boolean armFirm){
		String startStr = LinkType.getByLinkID(linkId).getChipType()+"Ver"; //$NON-NLS-1$
		if(linkId == 0)	startStr += "_RV"; //$NON-NLS-1$
		else if(linkId == 1)	startStr += armFirm ? "_ARM" : "_RV";////$NON-NLS-1$ //$NON-NLS-2$
		// CH32V305 links use the CH32V307 entry.
		if(startStr.equals("CH32V305Ver")) startStr = "CH32V307Ver"; //$NON-NLS-1$ //$NON-NLS-2$
		//通过读取wchlink.wcfg获取本地固件版本
		StringBuffer stringBuffer = new StringBuffer();
		if(new File(folder_firmware+"wchlink.wcfg").exists()){ //$NON-NLS-1$
			String versionFileName = new File(folder_firmware+"wchlink.wcfg").getAbsolutePath(); //$NON-NLS-1$
			File file = new File(versionFileName);
			BufferedReader bufferedReader = null;
			try {
				bufferedReader = new BufferedReader(new FileReader(file));
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					if(line.startsWith(startStr)){
						// The character after the key is skipped as a separator, and the next two
						// characters are taken as the version. For example, a "<key>=25" line
						// gives 25, and 25 + 12 = 37 = 0x25, which prints as "v2.5".
						String str = line.substring(startStr.length()+1,line.length());
						for(int i = 0;i<2;i++)	stringBuffer.append(str.charAt(i));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				if(bufferedReader != null){
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The digits collected from all matching lines are parsed as decimal. With no matching
			// line the buffer is empty and parseInt throws NumberFormatException.
			return "v" +getVersionFromDllResult(Integer.parseInt(stringBuffer.toString())); //$NON-NLS-1$
		}else {
			return Messages.FlashDownloadDelegate_148;
		}
	}
	
	/**
	 * Rewrites the download keys in the project's .template file and keeps its other lines. A key
	 * that is found has its old value replaced. A key that is absent is appended.
	 */
	public static void saveDownloadSettings(IProject project,String mcuType,String address,String targetPath,int clkSpeed,
			boolean bEraseAll,boolean bProgram,boolean bVerify,boolean bReset) throws IOException{
		File file = new File(project.getLocation().toOSString()+File.separator+".template"); //$NON-NLS-1$
		if(!file.exists()){
			file.createNewFile();
		}
		FileReader fr = new FileReader(file);
		StringBuffer stringBuffer = new StringBuffer();
		int ch = 0;
		while((ch = fr.read())!=-1){
			stringBuffer.append((char)ch);
		}
		fr.close();
		String strContent = stringBuffer.toString();
		// A trailing newline is added so a key on the last line still matches patterns that need a
		// line break after the value.
		if(!strContent.endsWith(NEWLINE)){
			strContent = strContent + NEWLINE;
		}
		// The CRLF form is tried first so the captured value does not keep a trailing '\r'.
		Pattern pattern0 = Pattern.compile(".*Mcu Type=(.*)\r\n.*");  //$NON-NLS-1$
		Pattern pattern01 = Pattern.compile(".*Mcu Type=(.*)\n.*");  //$NON-NLS-1$
		Matcher matcher0 = pattern0.matcher(strContent);
		Matcher matcher01 = pattern01.matcher(strContent);
		if(matcher0.find()){
			// replace() changes every occurrence of "Mcu Type=<old value>", not just the matched
			// line.
			strContent = strContent.replace("Mcu Type="+matcher0.group(1), "Mcu Type="+mcuType); //$NON-NLS-1$ //$NON-NLS-2$
		}else if(matcher01.find()){
			strContent = strContent.replace("Mcu Type="+matcher01.group(1), "Mcu Type="+mcuType); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			if(!strContent.endsWith(NEWLINE)){
				strContent = strContent + NEWLINE;
			}
			strContent = strContent + "Mcu Type="+mcuType+NEWLINE; //$NON-NLS-1$
		}
		
		Pattern pattern1 = Pattern.compile(".*Address=(.*)\r\n.*"); //$NON-NLS-1$
		Pattern pattern11 = Pattern.compile(".*Address=(.*)\n.*"); //$NON-NLS-1$
		Matcher matcher1 = pattern1.matcher(strContent);
		Matcher matcher11 = pattern11.matcher(strContent);
		if(matcher1.find()){
			strContent = strContent.replace("Address="+matcher1.group(1), "Address="+address); //$NON-NLS-1$ //$NON-NLS-2$
		}else if(matcher11.find()){
			strContent = strContent.replace("Address="+matcher11.group(1), "Address="+address); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			if(!strContent.endsWith(NEWLINE)){
				strContent = strContent + NEWLINE;
			}
			strContent = strContent + "Address="+address+NEWLINE; //$NON-NLS-1$
		}

		Pattern pattern2 = Pattern.compile(".*Target Path=(.*)\r\n.*");  //$NON-NLS-1$
		Pattern pattern21 = Pattern.compile(".*Target Path=(.*)\n.*");  //$NON-NLS-1$
		Matcher matcher2 = pattern2.matcher(strContent);
		Matcher matcher21 = pattern21.matcher(strContent);
		if(matcher2.find()){
			strContent = strContent.replace("Target Path="+matcher2.group(1), "Target Path="+targetPath); //$NON-NLS-1$ //$NON-NLS-2$
		}else if (matcher21.find()) {
			strContent = strContent.replace("Target Path="+matcher21.group(1), "Target Path="+targetPath); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			if(!strContent.endsWith(NEWLINE)){
				strContent = strContent + NEWLINE;
			}
			strContent = strContent + "Target Path="+targetPath+NEWLINE;  //$NON-NLS-1$
		}

		Pattern pattern3 = Pattern.compile(".*Erase All=(.*)\r\n.*");  //$NON-NLS-1$
		Pattern pattern31 = Pattern.compile(".*Erase All=(.*)\n.*");  //$NON-NLS-1$
		Matcher matcher3 = pattern3.matcher(strContent);
		Matcher matcher31 = pattern31.matcher(strContent);
		if(matcher3.find()){
			strContent = strContent.replace("Erase All="+matcher3.group(1), "Erase All="+String.valueOf(bEraseAll)); //$NON-NLS-1$ //$NON-NLS-2$
		}else if (matcher31.find()) {
			strContent = strContent.replace("Erase All="+matcher31.group(1), "Erase All="+String.valueOf(bEraseAll)); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			if(!strContent.endsWith(NEWLINE)){
				strContent = strContent + NEWLINE;
			}
			strContent = strContent + "Erase All="+bEraseAll+NEWLINE;  //$NON-NLS-1$
		}

		Pattern pattern4 = Pattern.compile(".*Program=(.*)\r\n.*");  //$NON-NLS-1$
		Pattern pattern41 = Pattern.compile(".*Program=(.*)\n.*");  //$NON-NLS-1$
		Matcher matcher4 = pattern4.matcher(strContent);
		Matcher matcher41 = pattern41.matcher(strContent);
		if(matcher4.find()){
			strContent = strContent.replace("Program="+matcher4.group(1), "Program="+String.valueOf(bProgram)); //$NON-NLS-1$ //$NON-NLS-2$
		}else if (matcher41.find()) {
			strContent = strContent.replace("Program="+matcher41.group(1), "Program="+String.valueOf(bProgram)); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			if(!strContent.endsWith(NEWLINE)){
				strContent = strContent + NEWLINE;
			}
			strContent = strContent + "Program="+bProgram+NEWLINE;  //$NON-NLS-1$
		}

		Pattern pattern5 = Pattern.compile(".*Verify=(.*)\r\n.*");  //$NON-NLS-1$
		Pattern pattern51 = Pattern.compile(".*Verify=(.*)\n.*");  //$NON-NLS-1$
		Matcher matcher5 = pattern5.matcher(strContent);
		Matcher matcher51 = pattern51.matcher(strContent);
		if(matcher5.find()){
			strContent = strContent.replace("Verify="+matcher5.group(1), "Verify="+String.valueOf(bVerify)); //$NON-NLS-1$ //$NON-NLS-2$
		}else if (matcher51.find()) {
			strContent = strContent.replace("Verify="+matcher51.group(1), "Verify="+String.valueOf(bVerify)); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			if(!strContent.endsWith(NEWLINE)){
				strContent = strContent + NEWLINE;
			}
			strContent = strContent + "Verify="+bVerify+NEWLINE;  //$NON-NLS-1$
		}

		Pattern pattern6 = Pattern.compile(".*Reset=(.*)\r\n.*");  //$NON-NLS-1$
		Pattern pattern61 = Pattern.compile(".*Reset=(.*)\n.*");  //$NON-NLS-1$
		Matcher matcher6 = pattern6.matcher(strContent);
		Matcher matcher61 = pattern61.matcher(strContent);
		if(matcher6.find()){
			strContent = strContent.replace("Reset="+matcher6.group(1), "Reset="+String.valueOf(bReset)); //$NON-NLS-1$ //$NON-NLS-2$
		}else if(matcher61.find()){
			strContent = strContent.replace("Reset="+matcher61.group(1), "Reset="+String.valueOf(bReset)); //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			if(!strContent.endsWith(NEWLINE)){
				strContent = strContent + NEWLINE;
			}
			strContent = strContent + "Reset="+bReset+NEWLINE;  //$NON-NLS-1$
		}
		
		Pattern pattern7 = Pattern.compile(".*CLKSpeed=(.*)\r\n.*");  //$NON-NLS-1$
		Pattern pattern71 = Pattern.compile(".*CLKSpeed=(.*)\n.*");  //$NON-NLS-1$
		Matcher matcher7 = pattern7.matcher(strContent);
		Matcher matcher71 = pattern71.matcher(strContent);
		if(matcher7.find()){
			strContent = strContent.replace("CLKSpeed="+matcher7.group(1), "CLKSpeed="+clkSpeed);  //$NON-NLS-1$ //$NON-NLS-2$
		}else if(matcher71.find()){
			strContent = strContent.replace("CLKSpeed="+matcher71.group(1), "CLKSpeed="+clkSpeed);  //$NON-NLS-1$ //$NON-NLS-2$
		}else{
			if(!strContent.endsWith(NEWLINE)){
				strContent = strContent + NEWLINE;
			}
			strContent = strContent + "CLKSpeed="+clkSpeed+NEWLINE;  //$NON-NLS-1$
		}
		
		// The file is truncated before writing so a shorter new content leaves no stale bytes.
		// Bytes use the platform default charset.
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rws"); //$NON-NLS-1$
		randomAccessFile.setLength(0);
		if(strContent.isEmpty()){
			randomAccessFile.write((NEWLINE+"Mcu Type="+mcuType+NEWLINE+"Address="+address+NEWLINE+"Target Path="+targetPath+NEWLINE+"Erase All="+bEraseAll+NEWLINE+
					"Program="+bProgram+NEWLINE+"Verify="+bVerify+NEWLINE+"Reset="+bReset+NEWLINE+"CLKSpeed="+clkSpeed+NEWLINE).getBytes());
		}else{
			randomAccessFile.write(strContent.getBytes());
		}
		randomAccessFile.close();
	}
}
