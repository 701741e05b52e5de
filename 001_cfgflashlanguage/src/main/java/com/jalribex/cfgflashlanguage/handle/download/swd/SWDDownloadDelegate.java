/*
 * Toolbar action that downloads a project's built image through an external SWD utility. run takes
 * the project selected in the Project Explorer and looks for its image under obj. It makes sure a
 * vendor is recorded in the project's .template file: when none is set, or the value is "Others",
 * it asks through a dialog, writes the answer and updates the vendor toolbar item to match. For
 * the "WCH" vendor it checks for the probe and its firmware version through DownloadCommand,
 * offers a firmware update when the versions call for it, and otherwise starts the external tool
 * on the image. The fields carry one run's state to the helper methods, so run must set project
 * before readDownloadSettings reads it.
 */
package com.jalribex.cfgflashlanguage.handle.download.swd;

import com.jalribex.cfgflashlanguage.download.DownloadCommand;
import com.jalribex.cfgflashlanguage.handle.download.Messages;
import com.jalribex.cfgflashlanguage.handle.download.TargetDownloadHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.internal.ui.cview.IncludeRefContainer;
import org.eclipse.cdt.internal.ui.cview.IncludeReferenceProxy;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.internal.ui.launchConfigurations.CreateLaunchConfigurationAction;
import org.eclipse.debug.ui.VendorConfigDialog;
import org.eclipse.e4.ui.workbench.renderers.swt.HandledContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.navigator.NavigatorContentService;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.INavigatorContentService;
import org.eclipse.ui.navigator.resources.ProjectExplorer;

public class SWDDownloadDelegate implements IWorkbenchWindowPulldownDelegate2 {
	private static final String EMPTY_STR = "";
	private static final String VENDOR = "Vendor";
	/**
	 * Per-run state: run fetches project and shell at its start, targetPath stays empty when no
	 * image is found, and strVendor comes from .template or from the vendor dialog.
	 */
	private IProject		project;
	private Shell			shell;
	private String 			targetPath = EMPTY_STR;
	private String          strVendor;
	/**
	 * Written inside the syncExec runnable, which cannot assign a local variable of run, and read
	 * right after that call returns.
	 */
	private boolean			bUpdateFirmware = false;
	
	@Override
	public Menu getMenu(Control parent) {
		return null;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		// Reset each run so a vendor or image from an earlier project cannot carry over when this
		// project lacks one.
		strVendor = null;
		targetPath = EMPTY_STR;
		project = getSelectionProject();
		shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				
		if (null == project) {
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.FlashDownloadDelegate_9);
			return;
		}
		
		// Image search: for a project named Blink located at /ws/Blink, /ws/Blink/obj/Blink.hex is
		// tried first, then .HEX, .bin and .BIN, and the first that exists wins. If none exists,
		// targetPath stays empty and the tool is later started without an image argument.
		String preStr = project.getLocation().toOSString() + File.separator + "obj" + File.separator + project.getName();
		if (new File(preStr + ".hex").exists()) {
			targetPath = preStr + ".hex";
		} else if (new File(preStr + ".HEX").exists()) {
			targetPath = preStr + ".HEX";
		} else if (new File(preStr + ".bin").exists()) {
			targetPath = preStr + ".bin";
		} else if (new File(preStr + ".BIN").exists()) { 
			targetPath = preStr + ".BIN";
		}
		
		// The .template file holds one key=value setting per line; only the Vendor key is read
		// here.
		String strTempPath = project.getLocation().toOSString() + File.separator + ".template";
		File fileTemp =new File(strTempPath); 
		if (fileTemp.exists()) {
			readDownloadSettings();
			// A missing or "Others" vendor is asked for again. The answer is appended as a new
			// Vendor line, which a later readDownloadSettings picks up because the last matching
			// line wins.
			if ((strVendor == null) || (strVendor.equals("Others"))) {
				VendorConfigDialog vendorConfigDialog = new VendorConfigDialog(shell);
				// Cancelling the dialog ends the run before any download.
				if (vendorConfigDialog.open() == Window.OK) {
					String vendor = vendorConfigDialog.getVendor();
					try {
						FileWriter fw=new FileWriter(fileTemp,true);
						fw.write(VENDOR + "=" + vendor + "\n");
						fw.flush();
						fw.close();
					} catch(Exception e){
						e.printStackTrace();
					}
					// Set even when writing failed, so this run still uses the chosen vendor
					// although the file may not keep it.
					strVendor=vendor;
					IWorkbenchWindow window =PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					// The Project Explorer view must be open, and its toolbar must hold an item
					// with id project.vendor, for these lookups and casts to succeed.
					ProjectExplorer projectExplorer = (ProjectExplorer) window.getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer");
					ToolBarManager toolBarManager = (ToolBarManager) projectExplorer.getViewSite().getActionBars().getToolBarManager();
					HandledContributionItem handledContributionItem = (HandledContributionItem) toolBarManager.find("project.vendor");
					ToolItem toolItem = (ToolItem) handledContributionItem.getWidget();
					// "WCH" and "GD" get their own icons and every other vendor gets the shared
					// one. The tooltip is the message prefix followed by the vendor name.
					if (vendor.equals("WCH")) {
						toolItem.setImage(CreateLaunchConfigurationAction.IMG_WCH);
					}
					else if (vendor.equals("GD")) {
						toolItem.setImage(CreateLaunchConfigurationAction.IMG_GD);
					}
					else {
						toolItem.setImage(CreateLaunchConfigurationAction.IMG_OTHERS);
					}
					toolItem.setToolTipText(Messages.TargetDownloadHandler_43 + vendor);
				} else {
					return;
				}
			}
		}
		else {
			// With no .template file the vendor is asked for first. The file is then created with
			// that vendor and default settings, most of them empty.
			VendorConfigDialog vendorConfigDialog = new VendorConfigDialog(shell);
			if (vendorConfigDialog.open() == Window.OK) {
				String vendor = vendorConfigDialog.getVendor();
				try {
					fileTemp.createNewFile();
					FileWriter fw=new FileWriter(fileTemp);
					fw.write(VENDOR + "=" + vendor + "\n");			
					fw.write("Toolchain=" + "\n");
					fw.write("Series=" + "\n");
					fw.write("Description=" + "\n");
					fw.write("Mcu Type=" + "\n");
					fw.write("Address=" + "\n");
					fw.write("Target Path=" + "\n");				
					// Erase All is written as true only for "WCH", giving the line "Erase
					// All=true", and as false for any other vendor.
					fw.write("Erase All=" + (vendor.equals("WCH")) + "\n");
					fw.write("Program=" + "true" + "\n");
					fw.write("Verify=" + "true" + "\n");
					fw.write("Reset=" + "true" + "\n");
					fw.flush();
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				strVendor=vendor;
				IWorkbenchWindow window =PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				ProjectExplorer projectExplorer = (ProjectExplorer) window.getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer");
				ToolBarManager toolBarManager = (ToolBarManager) projectExplorer.getViewSite().getActionBars().getToolBarManager();
				HandledContributionItem handledContributionItem = (HandledContributionItem) toolBarManager.find("project.vendor");
				ToolItem toolItem = (ToolItem) handledContributionItem.getWidget();
				if (vendor.equals("WCH")) {
					toolItem.setImage(CreateLaunchConfigurationAction.IMG_WCH);
				}
				else if (vendor.equals("GD")) {
					toolItem.setImage(CreateLaunchConfigurationAction.IMG_GD);
				}
				else {
					toolItem.setImage(CreateLaunchConfigurationAction.IMG_OTHERS);
				}
				toolItem.setToolTipText(Messages.TargetDownloadHandler_43 + vendor);
			} else {
				return;
			}
		}
		
		// strVendor is non-null here, since each path above either sets it or returns. Only "WCH"
		// leads to a download; "GD" and other vendors do nothing further.
		switch(strVendor) {
		case "WCH":
		{			
			int nRet;
			// Zero means the search succeeded and the flow goes on; any other value shows an error
			// without a close call.
			nRet = DownloadCommand.mcuCompiler_SearchArmLink();
			if(nRet == 0) {
				String strCompare = Platform.getInstallLocation().getURL().getFile()
						+ "update" + File.separator + "firmware" + File.separator + "firmware_version.txt";
				File file = new File(strCompare);
				// Compare result: 0 goes straight to the download, 1 offers a firmware update, and
				// any other value reports an error. Each of these branches then closes the device.
				nRet=DownloadCommand.mcuCompiler_CompareARMVersion(file.getAbsolutePath());
				if(nRet == 0) {
					// The tool is only started, not waited for, so the device is closed right
					// after launch. A non-zero close code is turned into text by getErrorString.
					callExe(targetPath);
					nRet = DownloadCommand.mcuCompiler_CloseDevice();
					if(nRet != 0) {
						MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0, TargetDownloadHandler.getErrorString(nRet));
					}
				}
				else if(nRet == 1) {
					// syncExec runs the question on the UI thread and blocks until it is answered,
					// so bUpdateFirmware holds the answer on the next line.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							bUpdateFirmware = MessageDialog.openQuestion(shell, Messages.TargetDownloadHandler_29,
								NLS.bind(Messages.TargetDownloadHandler_30,TargetDownloadHandler.getFirmVersion()));
							
						}
					});
					if(bUpdateFirmware) {
						showUpdateProgressDialog(shell);
						nRet = DownloadCommand.mcuCompiler_CloseDevice();
						if(nRet != 0) {
							MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0, TargetDownloadHandler.getErrorString(nRet));
						}
					}
					else {
						// Declining the update skips the download, and the close result is not
						// checked on this path.
						MessageDialog.openWarning(shell, Messages.FlashActionConfig_0, Messages.SWDDownloadDelegate_8);
						DownloadCommand.mcuCompiler_CloseDevice();
					}
				}
				else {
					MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0, Messages.SWDDownloadDelegate_3);
					nRet = DownloadCommand.mcuCompiler_CloseDevice();
					if(nRet != 0) {
						MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0, TargetDownloadHandler.getErrorString(nRet));
					}
				}
			}
			else {
				MessageDialog.openError(shell, Messages.SWDDownloadDelegate_0, Messages.SWDDownloadDelegate_4);
			}						
			break;
		}
		case "GD":
			
			break;
		default:
						
			break;
		}
		return;
	}
	
	/**
	 * Opens the update progress dialog on the given shell; after open returns, run closes the
	 * device.
	 */
	private static void showUpdateProgressDialog(Shell shell) {
		UpdateProgressDialog updateProgressDialog = new UpdateProgressDialog(shell);
		updateProgressDialog.open();
	}
	/**
	 * Starts the external tool with the image path, when there is one, as its argument. Nothing
	 * happens if the tool is absent.
	 */
	private void callExe(String targetPath) {
		// The tool is looked up under ExTool/SWDTool in the installation folder. Passing an
		// argument array keeps an image path that contains spaces as one argument.
		String str = Platform.getInstallLocation().getURL().getFile() + "ExTool" + File.separator + "SWDTool"
				+ File.separator + "WCH-LinkUtility.exe";
		File file = new File(str);
		if (file.exists()) {
			try {
				Runtime.getRuntime().exec(targetPath.isEmpty() ? new String[] { file.getAbsolutePath() }
						: new String[] { file.getAbsolutePath(), targetPath });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the first element of the Project Explorer selection and maps it to its project,
	 * whether that element is a workspace resource, a C model element, an editor, or an include
	 * container or reference. Returns null in these cases: the window, view or content service is
	 * missing, the selection is not a tree selection, or the element is of another type.
	 */
	private IProject getSelectionProject() {
		IProject project = null;

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			IViewPart part = window.getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer");
			if (part != null) {
				NavigatorContentService contentService = (NavigatorContentService) Adapters.adapt(part, INavigatorContentService.class);
				if (contentService != null) {
					CommonViewer viewer = (CommonViewer) contentService.getViewer();
					Object obj = viewer.getSelection();

					if (obj instanceof TreeSelection) {
						TreeSelection treeSelection = (TreeSelection) obj;
						obj = treeSelection.getFirstElement();
						if (obj instanceof IResource) {
							project = ((IResource) obj).getProject();
						} else if (obj instanceof ICElement) {
							ICProject cProject = ((ICElement) obj).getCProject();
							project = cProject.getProject();
						} else if (obj instanceof IEditorPart) {
							IFile file = ((IEditorPart)obj).getEditorInput().getAdapter(IFile.class);
							project = file.getProject();
						} else if (obj instanceof IncludeRefContainer) {
							IncludeRefContainer includeRefContainer = (IncludeRefContainer)obj;
							project = ((ICProject)includeRefContainer.getAdapter(ICProject.class)).getProject();
						} else if (obj instanceof IncludeReferenceProxy) {
							IncludeReferenceProxy icIncludeReferenceProxy = (IncludeReferenceProxy)obj;
							project = ((ICProject)icIncludeReferenceProxy.getIncludeRefContainer().getAdapter(ICProject.class)).getProject();
						}
					}
				}
			}
		}
		return project;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}
	
	/**
	 * Needs project to be set by run first. A missing file, or a file with no Vendor line, leaves
	 * strVendor as it was, which is null after the reset in run. Read errors are printed, and the
	 * reader is closed in finally.
	 */
	private void readDownloadSettings() {
		String strFlashTxt = project.getLocation().toOSString() + File.separator + ".template";
	
		File fileFlashTxt = new File(strFlashTxt);
		if (fileFlashTxt.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(fileFlashTxt));
				String line = null;
				while (null != (line = br.readLine())) {
					int pos = -1;
					// A line starting with "Vendor=" counts, and the text after it is taken, so
					// "Vendor=WCH" gives "WCH"; a later matching line overrides an earlier one.
					if (0 == (pos = line.indexOf(VENDOR + "="))) {
						strVendor = line.substring(VENDOR.length() + 1);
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
}
