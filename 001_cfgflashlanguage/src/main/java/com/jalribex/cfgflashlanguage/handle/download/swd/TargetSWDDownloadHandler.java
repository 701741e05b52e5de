/*
 * Runs a download command for the project selected in the Project Explorer: it finds the project's
 * built image, settles which vendor the project belongs to, and for the WCH vendor checks the link
 * before handing the image to an external utility. The vendor is kept in a .template key=value
 * file in the project root. readDownloadSettings reads it, VendorConfigDialog asks for it when it
 * is absent or "Others", and execute writes it back and shows it as the icon and tooltip of the
 * explorer toolbar item "project.vendor". execute stores the project, shell, image path and vendor
 * in fields that its helpers then read, so readDownloadSettings must run only after project is
 * set. updateFirmware is a public static routine that switches the link and writes its firmware,
 * reporting each outcome through asynchronous dialogs.
 */
package com.jalribex.cfgflashlanguage.handle.download.swd;

import com.jalribex.cfgflashlanguage.download.DownloadCommand;
import com.jalribex.cfgflashlanguage.handle.download.Messages;
import com.jalribex.cfgflashlanguage.handle.download.TargetDownloadHandler;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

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
import org.eclipse.jface.viewers.ISelection;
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
import org.eclipse.ui.internal.navigator.NavigatorContentService;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.INavigatorContentService;
import org.eclipse.ui.navigator.resources.ProjectExplorer;

public class TargetSWDDownloadHandler extends AbstractHandler {
	private static final String EMPTY_STR = "";
	
	private static final String VENDOR = "Vendor";
	
	/**
	 * Full path of the built image found by execute, or empty when none was found, in which case
	 * callExe starts the tool with no argument.
	 */
	private String targetPath="";
	
	/**
	 * Shell of the active workbench window, captured on each execute and used as the parent of
	 * every dialog the handler opens.
	 */
	private Shell shell;
	
	/**
	 * Project resolved from the current selection; readDownloadSettings builds the .template path
	 * from it, so it must be set first.
	 */
	private IProject project;
	
	//wch gd others
	private String strVendor;
	
	/**
	 * Answer to the firmware update question; it is a field because the Runnable run inside
	 * syncExec cannot assign a local variable of execute.
	 */
	private boolean bUpdateFirmware = false;
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Cleared first so a vendor read during an earlier call does not survive when the
		// .template file has no Vendor line.
		strVendor = null;
		project = getSelectionProject();
		shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		
		// Without a selected project there is no location to look in, so the user is warned and
		// nothing else runs.
		if(project == null)
		{
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.FlashDownloadDelegate_9);
			return null;
		}
		// The target is looked up as obj/<project name> with the extensions tried in order .hex,
		// .HEX, .bin, .BIN; the first one that exists wins. If none exists, targetPath is "".
		targetPath = "";
		String preStr = project.getLocation().toOSString() + File.separator + "obj" + File.separator + project.getName();
		if(new File(preStr + ".hex").exists())
		{
			targetPath = preStr + ".hex";
		}
		else if(new File(preStr + ".HEX").exists())
		{
			targetPath = preStr + ".HEX";
		}
		else if(new File(preStr + ".bin").exists())
		{
			targetPath = preStr + ".bin";
		}
		else if(new File(preStr + ".BIN").exists())
		{
			targetPath = preStr + ".BIN";
		}
		
		// Whether the .template file exists in the project root decides between reading the vendor
		// from it and creating the file from scratch.
		String strTempPath = project.getLocation().toOSString() + File.separator + ".template";
		File fileTemp = new File(strTempPath);
		if(fileTemp.exists())
		{
			readDownloadSettings();
			// A null vendor means no line began with "Vendor=", and "Others" is treated as not
			// chosen yet; both cases ask the user. An empty value, from a bare "Vendor=" line,
			// passes through unchanged and later matches no case of the switch.
			if(strVendor == null || strVendor.equals("Others"))
			{
				VendorConfigDialog vendorConfigDialog = new VendorConfigDialog(shell);
				if(vendorConfigDialog.open() != Window.OK)
				{
					return null;
				}
				String vendor = vendorConfigDialog.getVendor();
				try {
					//追加厂商信息
					try (FileWriter fileWriter=new FileWriter(fileTemp,true)) {
						String strTemp = VENDOR + "=" + vendor + "\n";
						fileWriter.write(strTemp);
						fileWriter.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				strVendor = vendor;
				//设置图标和提示
				IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			    // Looks up the Project Explorer's toolbar item "project.vendor" and sets its image
			    // from the vendor: WCH and GD get their own image, any other value the Others
			    // image; the tooltip is a fixed message with the vendor appended.
			    ProjectExplorer projectExplorerPart = (ProjectExplorer) win.getActivePage()
			            .findView("org.eclipse.ui.navigator.ProjectExplorer");
			    ToolBarManager toolBarmanager = (ToolBarManager) projectExplorerPart.getViewSite().getActionBars()
			            .getToolBarManager();
			    HandledContributionItem handledContributionItem = (HandledContributionItem) toolBarmanager.find("project.vendor");
			    ToolItem toolItem = (ToolItem) handledContributionItem.getWidget();
			    if(vendor.equals("WCH"))
			    {
			    	toolItem.setImage(CreateLaunchConfigurationAction.IMG_WCH);
			    }
			    else if(vendor.equals("GD"))
			    {
			    	toolItem.setImage(CreateLaunchConfigurationAction.IMG_GD);
			    }
			    else
			    {
			    	toolItem.setImage(CreateLaunchConfigurationAction.IMG_OTHERS);
			    }
			    toolItem.setToolTipText(Messages.TargetDownloadHandler_43 + vendor);
			}
		}
		else
		{
			VendorConfigDialog vendorConfigDialog = new VendorConfigDialog(shell);
			if(vendorConfigDialog.open() != Window.OK)
			{
				return null;
			}
			
			String vendor = vendorConfigDialog.getVendor();
			//写入默认的设置
			try {
				// No Vendor line existed to keep, so the file is written fresh without append: the
				// vendor plus a fixed list of empty or default keys. Erase All defaults to true
				// only for WCH, so a GD project gets "Erase All=false".
				fileTemp.createNewFile();
				try (FileWriter fileWriter=new FileWriter(fileTemp)) {
					fileWriter.write(VENDOR + "=" + vendor + "\n");
					fileWriter.write("Toolchain=\n");
					fileWriter.write("Series=\n");
					fileWriter.write("Description=\n");
					fileWriter.write("Mcu Type=\n");
					fileWriter.write("Address=\n");
					fileWriter.write("Target Path=\n");
					fileWriter.write("Erase All=" + (vendor.equals("WCH") ? "true" : "false") + "\n");
					fileWriter.write("Program=true\n");
					fileWriter.write("Verify=true\n");
					fileWriter.write("Reset=true\n");
				
					fileWriter.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			strVendor = vendor;
			//设置图标和提示
			IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		    ProjectExplorer projectExplorerPart = (ProjectExplorer) win.getActivePage()
		            .findView("org.eclipse.ui.navigator.ProjectExplorer");
		    ToolBarManager toolBarmanager = (ToolBarManager) projectExplorerPart.getViewSite().getActionBars()
		            .getToolBarManager();
		    HandledContributionItem handledContributionItem = (HandledContributionItem) toolBarmanager.find("project.vendor");
		    ToolItem toolItem = (ToolItem) handledContributionItem.getWidget();
		    if(vendor.equals("WCH"))
		    {
		    	toolItem.setImage(CreateLaunchConfigurationAction.IMG_WCH);
		    }
		    else if(vendor.equals("GD"))
		    {
		    	toolItem.setImage(CreateLaunchConfigurationAction.IMG_GD);
		    }
		    else
		    {
		    	toolItem.setImage(CreateLaunchConfigurationAction.IMG_OTHERS);
		    }
		    toolItem.setToolTipText(Messages.TargetDownloadHandler_43 + vendor);
		}
		
		// Only the WCH branch does any work; GD and Others leave the switch and return without a
		// download, as does any vendor value matching no case.
		switch(strVendor)
		{
			case "WCH":
			{
				// A result of 0 means the link was found; any other result shows an error and
				// returns without calling mcuCompiler_CloseDevice.
				int result_Compiler = DownloadCommand.mcuCompiler_SearchArmLink();
				if(result_Compiler == 0)
				{
					// The version file sits under update/firmware in the install location; a
					// comparison result of 0 leads to the download, 1 to the firmware update
					// question, and any other value to an error.
					String versionFilePath = Platform.getInstallLocation().getURL().getFile() + "update" + File.separator + 
							"firmware" + File.separator + "firmware_version.txt";
					int result_arm =DownloadCommand.mcuCompiler_CompareARMVersion(new File(versionFilePath).getAbsolutePath());
					if(result_arm == 0)
					{
						// Runtime.exec only starts the external utility and does not wait for it,
						// so the device is closed right after launch; a nonzero close result is
						// shown through getErrorString.
						callExe(targetPath);
						
						int result = DownloadCommand.mcuCompiler_CloseDevice();
						if(result != 0)
						{
							MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,TargetDownloadHandler.getErrorString(result));
							return null;
						}
	
					}else if(result_arm == 1)
					{
						// syncExec blocks until the user answers, so bUpdateFirmware is set before
						// the test below reads it.
						Display.getDefault().syncExec(new Runnable() {
			            	@Override
			            	public void run() {
			            		bUpdateFirmware = MessageDialog.openQuestion(shell, Messages.TargetDownloadHandler_29, 
			            				NLS.bind(Messages.TargetDownloadHandler_30,TargetDownloadHandler.getFirmVersion()));
			            	}
			            });
						
						if(bUpdateFirmware)
						{
							// The update itself is driven by UpdateProgressDialog; once open
							// returns, the device is closed as in the other branches.
							TargetSWDDownloadHandler.showUpdateProgressDialog(shell);
							
							int result = DownloadCommand.mcuCompiler_CloseDevice();
							if(result != 0)
							{
								MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,TargetDownloadHandler.getErrorString(result));
								return null;
							}
						}
						else
						{
							MessageDialog.openWarning(shell, Messages.FlashActionConfig_0, Messages.SWDDownloadDelegate_8);
							// The close result is ignored here because the handler returns with
							// the warning already shown.
							DownloadCommand.mcuCompiler_CloseDevice();
							return null;
						}
	
					}else
					{
						MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0, Messages.SWDDownloadDelegate_3);
						
						int result = DownloadCommand.mcuCompiler_CloseDevice();
						if(result != 0)
						{
							MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,TargetDownloadHandler.getErrorString(result));
							return null;
						}
						
						return null;
					}
				}else
				{
					MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0, Messages.SWDDownloadDelegate_4);
					return null;
				}

				break;
			}
			case "GD":
			{
				break;
			}
			case "Others":
			{
				break;
			}
		}	
		
		return null;
	}
	
	private static void showUpdateProgressDialog(Shell shell)
	{
		UpdateProgressDialog updateProgressDialog = new UpdateProgressDialog(shell);
		updateProgressDialog.open();
	}
	
	
	public static void updateFirmware(Shell shell)
	{
		// Every outcome below is shown with asyncExec, so the method can run off the UI thread and
		// returns without waiting for the dialog. The link is switched first; a nonzero result
		// shows the same message text as device mode 1.
		int result_changeArmToRV = DownloadCommand.mcuCompiler_ChangeArmToRvLink();
		if(result_changeArmToRV == 0)
		{
        	try {
    			// The pause gives the link time after the switch before it is opened; if
    			// interrupted, the stack trace is printed and the routine continues.
    			Thread.sleep(3000);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}

	        int result_openDevice = DownloadCommand.mcuCompiler_OpenDevice();
	        if(result_openDevice != 0)
			{
				Display.getDefault().asyncExec(new Runnable() {
	            	@Override
	            	public void run() {
	            		MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,Messages.FlashDownloadDelegate_47 
	            				+ Messages.SWDDownloadDelegate_13);            		
	            	}
	            });
				return;
			}
			
	        // Mode 1 is reported as an error, mode 2 updates at once, mode 3 first sets IAP mode
	        // and then updates, and any other value is reported and opens the bundled PDF guide
	        // when it exists.
	        int result_getMode = DownloadCommand.mcuCompiler_GetDeviceMode();
	        if(result_getMode == 1)
	        {
	        	Display.getDefault().asyncExec(new Runnable() {
	            	@Override
	            	public void run() {
	            		MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,Messages.SWDDownloadDelegate_1
	            				+ Messages.SWDDownloadDelegate_13);            		
	            	}
	            });
	        }
	        else if(result_getMode == 2)
	        {
	        	
	        	int result_update = DownloadCommand.mcuCompiler_Update(TargetDownloadHandler.getDataFileName(), false);
        		// A failed direct update shows the same message as in mode 3.
        		if(result_update == 0)
        		{
        			Display.getDefault().asyncExec(new Runnable() {
                    	@Override
                    	public void run() {
            				MessageDialog.openInformation(shell, 
            						Messages.SWDDownloadDelegate_11, NLS.bind(Messages.SWDDownloadDelegate_12,TargetDownloadHandler.getFirmVersion()));
                    	}
                    });
        		}else
        		{
        			Display.getDefault().asyncExec(new Runnable() {
                    	@Override
                    	public void run() {
                    		MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,Messages.SWDDownloadDelegate_6 
                    				+ Messages.SWDDownloadDelegate_13);
                    	}
                    });
        		}

	        }
	        else if(result_getMode == 3)
	        {
        		int result_setIAPMode = DownloadCommand.mcuCompiler_SetIAPMode();
        		if(result_setIAPMode == 0)
        		{
                	// Same three-second pause, here between entering IAP mode and writing the data
                	// file.
                	try {
            			Thread.sleep(3000);
            		} catch (InterruptedException e) {
            			e.printStackTrace();
            		}
                	
            		int result_update = DownloadCommand.mcuCompiler_Update(TargetDownloadHandler.getDataFileName(), false);
            		if(result_update == 0)
            		{
            			Display.getDefault().asyncExec(new Runnable() {
	                    	@Override
	                    	public void run() {
			            		MessageDialog.openInformation(shell, 
			            				Messages.SWDDownloadDelegate_11, NLS.bind(Messages.SWDDownloadDelegate_12,TargetDownloadHandler.getFirmVersion()));
	                    	}
	                    });
            		}else
            		{
            			Display.getDefault().asyncExec(new Runnable() {
	                    	@Override
	                    	public void run() {
	                    		MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,Messages.SWDDownloadDelegate_6 
                        				+ Messages.SWDDownloadDelegate_13);
	                    	}
	                    });
            		}
        		}else
        		{
        			Display.getDefault().asyncExec(new Runnable() {
                    	@Override
                    	public void run() {
                    		MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,Messages.SWDDownloadDelegate_7 
                    				+ Messages.SWDDownloadDelegate_13);            		
                    	}
                    });
        		}
	        }
	        else
	        {
	        	Display.getDefault().asyncExec(new Runnable() {
                	@Override
                	public void run() {
                		MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,Messages.SWDDownloadDelegate_9 
                				+ Messages.SWDDownloadDelegate_13);
                	}
                });
	        	
	        	// The guide is looked up under ExTool in the install location and opened with the
	        	// desktop's default viewer; if it is not a regular file nothing opens, and an open
	        	// failure is only printed.
	        	String installPath = Platform.getInstallLocation().getURL().getFile();
	        	File file = new File(installPath + "ExTool" + File.separator + "WCH-Link使用说明.pdf");
	        	if(file.exists() && file.isFile())
	        	{
	        		//用默认pdf浏览器打开
	        		try {
						Desktop.getDesktop().open(file);
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	        }
		}
		else
		{
			Display.getDefault().asyncExec(new Runnable() {
            	@Override
            	public void run() {
            		MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0,Messages.SWDDownloadDelegate_1
            				+ Messages.SWDDownloadDelegate_13);            		
            	}
            });
		}
		
	}
	
	
    /**
     * Builds the utility's path under ExTool/SWDTool of the install location and starts it as a
     * separate process.
     */
    private void callExe(String targetPath)
    {
    	String strPathTemp = Platform.getInstallLocation().getURL().getFile() + 
    			"ExTool" + File.separator + "SWDTool" + File.separator +"WCH-LinkUtility.exe";
    	File fileTemp = new File(strPathTemp);// 可执行文件所在路径
        
        if(fileTemp.exists())
        {
        	try {
        		// The image path, when there is one, is the tool's one argument. If the tool is
        		// missing, nothing happens and no message is shown.
        		Runtime.getRuntime().exec(targetPath.isEmpty() ? new String[] { fileTemp.getAbsolutePath() }
        				: new String[] { fileTemp.getAbsolutePath(), targetPath });
        	} catch (IOException e) {
        		e.printStackTrace();
        	}	
        }
    }
    
	
	/**
	 * Reads the ini file in the install location line by line and returns on the first line
	 * containing "-linktype=" whose trimmed value is "wch" (true) or "others" (false); "-linktype=
	 * others " gives false. Lines with another value are passed over, and a missing file, no
	 * deciding line or a read error all give true.
	 */
	private static boolean isWCHLink()
	{
		String iniPath = Platform.getInstallLocation().getURL().getFile();
		iniPath += "JalriBex Studio.ini";
		
		File iniFile = new File(iniPath);
		if(!iniFile.exists())
		{
			return true;
		}
		
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(iniFile));
			String inString = null;
			while((inString = bufferedReader.readLine()) != null)
			{
				int index  = -1;
				if((index = inString.indexOf("-linktype=")) != -1)
				{
					String strtype = inString.substring(index + "-linktype=".length()).trim();
					if(strtype.equals("wch"))
					{
						return true;
					}
					else if(strtype.equals("others"))
					{
						return false;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Runs also after the early returns inside the loop, so the reader is closed on every
			// path that opened it.
			if(bufferedReader != null)
			{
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
     * Resolves the project from the first element of the Project Explorer's tree selection,
     * mapping each supported element type to its project: a resource, a C element, an editor part,
     * an include container, or an include reference proxy through its container. An empty
     * selection, an element of another kind, no active window or a closed view gives null, which
     * execute turns into a warning.
     */
    private IProject getSelectionProject()
    {
    	IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (win != null) {
			IViewPart projectSelectionPart = win.getActivePage().findView(
					"org.eclipse.ui.navigator.ProjectExplorer");
			if (projectSelectionPart != null) {
				// The adapted service is cast to the internal NavigatorContentService to reach its
				// viewer.
				NavigatorContentService contentService = (NavigatorContentService) Adapters
						.adapt(projectSelectionPart, INavigatorContentService.class);
				if (contentService != null) {
					CommonViewer commonViewer = (CommonViewer) contentService
							.getViewer();
					ISelection selection = commonViewer.getSelection();
					if (selection instanceof TreeSelection) {
						TreeSelection ts = (TreeSelection) selection;
						Object object = ts.getFirstElement();
						// Checks run in this order, so an element that is both an IResource and an
						// ICElement maps through IResource.
						if (object instanceof IResource) {
							IResource ir = (IResource) object;
							IProject project = ir.getProject();
							return project;
						} else if (object instanceof ICElement) {
							ICElement ice = (ICElement) object;
							ICProject icProject = ice.getCProject();
							IProject project = icProject.getProject();
							return project;
						} else if (object instanceof IEditorPart) {
							IEditorPart part = (IEditorPart) object;
							IFile file = (IFile) part.getEditorInput()
									.getAdapter(IFile.class);
							IProject project = file.getProject();
							return project;
						} else if (object instanceof IncludeRefContainer) {
							IncludeRefContainer icIncludeContainer = (IncludeRefContainer) object;
							ICProject icProject = (ICProject) icIncludeContainer
									.getAdapter(ICProject.class);
							IProject project = icProject.getProject();
							return project;
						} else if (object instanceof IncludeReferenceProxy) {
							IncludeReferenceProxy icIncludeReferenceProxy = (IncludeReferenceProxy) object;
							IncludeRefContainer icIncludeReferenceContainer = (IncludeRefContainer) icIncludeReferenceProxy
									.getIncludeRefContainer();
							ICProject icProject = (ICProject) icIncludeReferenceContainer
									.getAdapter(ICProject.class);
							IProject project = icProject.getProject();
							return project;
						}
					}
				}
			}
		}
		
		return null;
    }
    
    /**
     * Scans the project's .template file and sets only strVendor; every other key is ignored. Each
     * matching line overwrites the previous value, so the last Vendor line wins, and a file
     * without one leaves strVendor as it was, null after execute's reset.
     */
    private void readDownloadSettings()
    {
    	String strTempPath = project.getLocation().toOSString() + File.separator + ".template";
    	File fileTemp = new File(strTempPath);
    	if(fileTemp.exists())
    	{
    		BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(fileTemp));
				String line = null;
				while((line = br.readLine()) != null)
				{
					//vender
					int index = -1;
					// A line starting with "Vendor=" matches, and the value is taken from just past
					// it, e.g. "Vendor=WCH" gives "WCH".
					if((index =line.indexOf(VENDOR + "=")) == 0)
					{
						strVendor = line.substring(VENDOR.length() + 1);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				try {
					// br is still null if opening the reader failed.
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    }
}
