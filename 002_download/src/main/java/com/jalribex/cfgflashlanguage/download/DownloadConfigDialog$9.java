package com.jalribex.cfgflashlanguage.download;

import com.sun.jna.ptr.ByteByReference;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Searches for the connected link and switches or upgrades it to the selected link mode.
 */
class DownloadConfigDialog$9 extends SelectionAdapter{

	final DownloadConfigDialog configDialog;
	
	DownloadConfigDialog$9(DownloadConfigDialog configDialog) {
		this.configDialog = configDialog;
	}

	public void widgetSelected(SelectionEvent e) {

		// Index 0 and 1 are the only link modes handled; -1 means nothing is chosen and the click
		// does nothing.
		int selectIndex = configDialog.combo_LinkMode.getSelectionIndex();
		if(selectIndex == -1) {
			return;
		}
		int ui_mcuID = TargetDownloadHandler.getMCUID(configDialog.combo_MCUSelect.getText());
		int ui_debugInterfaceMode = configDialog.combo_DebugInterface.getSelectionIndex() ;
		// The target chip and interface must be set before opening the device, since the open and
		// later calls act on that target.
		DownloadCommand.mcuCompiler_SetTargetChip(ui_mcuID,ui_debugInterfaceMode); 	

		int result = DownloadCommand.mcuCompiler_OpenDevice();
	    // A zero result from the open means a link is already in the mode this branch handles;
	    // nonzero falls back to searching ARM, then DAP, then IAP.
	    if(result == 0) {// open succeeded
	    	if(selectIndex == 0) {
				configDialog.resetLinkControls();
				configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_142), 4);
				DownloadCommand.mcuCompiler_CloseDevice();
	    	}
	    	else if(selectIndex == 1) {
				ByteByReference byteByReference_uLinkType = new ByteByReference();
				ByteByReference byteByReference_uLinkMode = new ByteByReference();
				int linkVersion = DownloadCommand.mcuCompiler_GetDeviceVersion(byteByReference_uLinkType,byteByReference_uLinkMode);
				// The link type byte is masked to 0..255 so a high bit does not turn it negative
				// and miss the comparisons below.
				int linkId = (int)byteByReference_uLinkType.getValue() & 0xff;
				// Type 0 needs the user's consent before its firmware is replaced; type 1 is
				// upgraded without asking; types above 1 only get a flag set.
				if(linkId == 0) {
					boolean updated = MessageDialog.openQuestion(configDialog.getShell(), Messages.TargetDownloadHandler_29, 
							NLS.bind(Messages.TargetDownloadHandler_301, "RISC-V") + //$NON-NLS-2$
							NLS.bind(Messages.TargetDownloadHandler_30, TargetDownloadHandler.getVersionFromDllResult(linkVersion),
									TargetDownloadHandler.getLocalFirmVerison(linkId, false)));
					if(updated) {
						result = TargetDownloadHandler.updateInProgress(configDialog.getShell(),
								TargetDownloadHandler.getWCHLinkFirm(linkId, true).getAbsolutePath(),0);
						// Controls are reset whether the upgrade passed or failed, so the status
						// text below is the only result shown.
						configDialog.resetLinkControls();
		    			if(result == 0) {
							configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.TargetDownloadHandler_361), 4);
		    			}
		    			else {
							configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(
									TargetDownloadHandler.errorCode2String(result)), 3);
		    			}
					}
					else {
						DownloadCommand.mcuCompiler_CloseDevice();
					}
		    	}else if(linkId == 1) {
					result = TargetDownloadHandler.updateInProgress(configDialog.getShell(),
							TargetDownloadHandler.getWCHLinkFirm(linkId, true).getAbsolutePath(),0);
	    			if(result == 0) {
	    				configDialog.resetLinkControls();
						configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_144), 4);
	    			}
	    			else {
	    				configDialog.resetLinkControls();
						configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(
								TargetDownloadHandler.errorCode2String(result)), 3);
	    			}
		    	}else if(linkId > 1) {
		    		result = DownloadCommand.mcuCompiler_SetArmFlag();
	    			if(result == 0) {
						configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_144), 4);
	    			}
	    			else {
						configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(
								TargetDownloadHandler.errorCode2String(result)), 3);
	    			}
		    	}else {
		    		configDialog.resetLinkControls();
					configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_147), 3);
		    		DownloadCommand.mcuCompiler_CloseDevice();
		    	}
	    	}
		}
	    else {  // open unsucceeded                    
	    	// Reached only when the open failed; a zero result here means a link answered in ARM
	    	// mode.
	    	result = DownloadCommand.mcuCompiler_SearchArmLink();
            if(result == 0) { // arm is searched
            	if(selectIndex == 0) {
            		boolean bQuestion = MessageDialog.openQuestion(configDialog.getShell(), 
							Messages.TargetDownloadHandler_29,
            				NLS.bind(Messages.TargetDownloadHandler_301, "ARM") + //$NON-NLS-2$
							NLS.bind(Messages.TargetDownloadHandler_300, TargetDownloadHandler.getLocalFirmVerison(1, true)));
            		if(bQuestion) {
            			// After switching, the link re-enumerates, so the 1.5 second wait gives it
            			// time before it is opened again; an interrupt only prints the trace and
            			// the open still runs.
            			result = DownloadCommand.mcuCompiler_SearchAndSetArmLink();
        				if(result == 0) {
    						try {
    							Thread.sleep(1500);
    						} catch (InterruptedException ex) {
    							ex.printStackTrace();
    						}
        					result = DownloadCommand.mcuCompiler_OpenDevice();
        					if(result == 0) {
        						result = TargetDownloadHandler.updateInProgress(configDialog.getShell(),
        								TargetDownloadHandler.getWCHLinkFirm(1, false).getAbsolutePath(),0);
        	            		if(result == 0) {
        							configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_145), 4);
        	        				// On success the ARM link handle is closed, on failure the
        	        				// device handle, matching which one is still held in each
        	        				// path.
        	        				DownloadCommand.mcuCompiler_CloseArmLink();
        	            		}
        	            		else {
        							configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(
        									TargetDownloadHandler.errorCode2String(result)), 3);
        	            			DownloadCommand.mcuCompiler_CloseDevice();
        	            		}
        					}
        					else {
							DownloadCommand.mcuCompiler_CloseDevice();
        					}
        				}
        				else {
                			DownloadCommand.mcuCompiler_CloseArmLink();
        				}
            		}
            		else {
            			DownloadCommand.mcuCompiler_CloseArmLink();
            		}
            	}
            	else if(selectIndex == 1){
            		configDialog.resetLinkControls();
					configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_146), 4);
            		DownloadCommand.mcuCompiler_CloseArmLink();	        		
            	}
            }		
	    	else { // ARM is not found
            	// Only tried when neither the normal open nor the ARM search succeeded.
            	result = DownloadCommand.mcuCompiler_OpenDevice_DAP();
                if(result == 0) { // DAP device is opened
                	if(selectIndex == 0) {
        				ByteByReference byteLinkType = new ByteByReference();
        				ByteByReference byteLinkMode = new ByteByReference();
        		        DownloadCommand.mcuCompiler_GetDeviceVersion_DAP(byteLinkType, byteLinkMode);
        		        // Masked to 0..255 like the type above; 1 takes a firmware upgrade, above
        		        // 1 a direct switch, 0 ends with an error state.
        		        int linkType = (int)byteLinkType.getValue() & 0xff ;
        		        if(linkType==1) {
        					result = TargetDownloadHandler.updateInProgress(configDialog.getShell(),
        							TargetDownloadHandler.getWCHLinkFirm(1, false).getAbsolutePath(),1);
        	            	if(result == 0) {
        	            		configDialog.resetLinkControls();
        						configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_145), 4);
        	            	}
        	        		else {
        	        			configDialog.resetLinkControls();
								configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(
										TargetDownloadHandler.errorCode2String(result)), 3);
        	        		}
        		        }
        		        else if(linkType > 1) {
        					result = DownloadCommand.mcuCompiler_SetDeviceToRV_DAP();
        	            	if(result == 0) {
        	            		configDialog.resetLinkControls();
								configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_145), 4);
        	            	}
		            		else {
		            			configDialog.resetLinkControls();
								configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(
										TargetDownloadHandler.errorCode2String(result)), 3);
		            		}
        		        }
        		        else {
        		        	configDialog.resetLinkControls();
							configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_147), 3);
        		        	DownloadCommand.mcuCompiler_CloseDevice_DAP();
        		        }
                	}
                	else if(selectIndex == 1){
        				configDialog.resetLinkControls();
        				configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(Messages.FlashDownloadDelegate_146), 4);
        		        DownloadCommand.mcuCompiler_CloseArmLink();	 
                	}
	            }
	            else { // no DAP device, try IAP
	            	// Last fallback when no DAP device opens either; on success only the create
	            	// button colour changes, with no status text.
	            	result = TargetDownloadHandler.updateInIAPProgress();
	            	if(result ==  0) {
						configDialog.resetLinkControls();
						configDialog.buttonCreate.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
	            	}else {
	            		configDialog.resetLinkControls();
						configDialog.stateText.updateText(configDialog.parseStringChineseToUnicode(
								TargetDownloadHandler.errorCode2String(result)), 3);
	            	}	
	            }
	    	}
	    }
		// Runs on every path, including the early exits inside branches, so the native binding is
		// dropped after each click.
		DownloadCommand.removeJNABinding();
	}
}
