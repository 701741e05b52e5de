/*
 * Loads two native libraries through JNA from the install's update/jna directory and exposes the
 * MCU library's exported functions as instance methods of a lazily created singleton. The file
 * names come from the first matching key in load.wcfg in that directory, with built-in defaults
 * when the file, the key or its value is missing. The MCU default also depends on the JVM
 * architecture. getInstance builds the object, whose constructor loads the support library first
 * and then the MCU library. Each wrapper except mcuCompiler_CloseDevice forwards its arguments to
 * the same-named native function and returns its int status unchanged. removeJNABinding drops the
 * singleton and disposes both libraries, so the next getInstance loads them again.
 */
package com.jalribex.cfgflashlanguage.download;

import autoStart.AutoStartLoop;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.ByteByReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;

public class DownloadCommandWin32 {
	
	/**
	 * Volatile so that a thread reading it outside the lock in getInstance sees a fully
	 * constructed object, not a reference published before the constructor finished.
	 */
	private static volatile DownloadCommandWin32 downloadCommandWin32=null;
	/**
	 * Only clears the reference. It neither disposes the libraries nor takes the lock used by
	 * getInstance, so the next getInstance call constructs a new object and calls
	 * Native.loadLibrary again.
	 */
	public static void removeInstance()
	{
		downloadCommandWin32=null;
	}
	/**
	 * The null check is repeated inside the lock, so only one instance is built and the libraries
	 * are loaded once.
	 */
	public static DownloadCommandWin32 getInstance() {
		if(downloadCommandWin32==null) {
			// The lock is the AutoStartLoop class object, so any other code synchronizing on that
			// class contends with first-time construction here.
			synchronized (AutoStartLoop.class) {
				if(downloadCommandWin32==null) {
					downloadCommandWin32 = new DownloadCommandWin32();
				}
			}
		}
		return downloadCommandWin32;
	}
	private SupportLibrary supportLibrary;
	/**
	 * JNA proxy for the MCU library; every wrapper method below calls through it.
	 */
	private IntfDownloadWin32 instance;
	
	/**
	 * Native.loadLibrary throws UnsatisfiedLinkError when a path cannot be loaded. That error
	 * leaves getInstance's field null, so a later call tries again.
	 */
	public DownloadCommandWin32() {
		super();
		// The support library is loaded before the MCU library, which presumably needs it.
		// SupportLibrary declares no methods, so this call only makes the library resident.
		supportLibrary = Native.loadLibrary(getLoadedLibDllPath(), SupportLibrary.class);
		// Both paths are re-derived from load.wcfg on each construction, so edits to that file
		// take effect for the next instance.
		instance=Native.loadLibrary(getLoadedMcuDllPath(), IntfDownloadWin32.class);

	}
	
    public interface SupportLibrary extends Library {
    	
    }
	
	/**
	 * JNA binds each method to the native export with exactly the same name, resolved on first
	 * call, so renaming a method here makes that call fail with UnsatisfiedLinkError. Under JNA's
	 * default mapping, int is a 32-bit C int and String is passed as a NUL-terminated char pointer
	 * in the default encoding. A boolean becomes a 32-bit int holding 1 or 0, and each
	 * ByteByReference is a pointer to one byte the native code can write into.
	 */
	public interface IntfDownloadWin32 extends Library {

		  
  		int McuCompiler_SetTargetChip(int chiptype, int link) ;
  		                                                           
  		int McuCompiler_OpenDevice();

  		int McuCompiler_CloseDevice();

  		/**
  		 * Both arguments are passed by pointer, so the native code can write a byte into each;
  		 * callers read them with getValue() after the call.
  		 */
  		int McuCompiler_GetDeviceVersion(ByteByReference linkType,
  				ByteByReference linkMode);

  		int McuCompiler_SetChipType(int chiptype, ByteByReference memType,
  				boolean bEnProtect);

  		int McuCompiler_GetROMRAM();

  		int McuCompiler_SetROMRAM(int romram);

  		int McuCompiler_CheckReadPro();

  		int McuCompiler_DisableReadPro();

  		int McuCompiler_EnableReadPro();

  		int McuCompiler_DisableDebug();

  		int McuCompiler_Clear();

  		int McuCompiler_Download(int optionType, int chipType, int addressSel, String dataFilename);

  		int McuCompiler_Reset();

  		int McuCompiler_GetDeviceMode();

  		int McuCompiler_SetIAPMode();

  		int McuCompiler_CompareVersion(String versionFileName, ByteByReference linkType,
  				ByteByReference linkMode);

  		int McuCompiler_Update(String dataFilePath, boolean bJudgeMod);
  		
  		//arm
  		int McuCompiler_SearchAndSetArmLink();
  		int McuCompiler_ClearCodeFlash(int chiptype);
  		int McuCompiler_ClearCodeFlashB(int chiptype);
  		int McuCompiler_SearchArmLink();
		int McuCompiler_CloseArmLink();
		int McuCompiler_GetArmLinkVersion();
		int McuCompiler_ChangeArmToRvLink();
		int McuCompiler_CompareARMVersion(String versionFileName);
		int McuCompiler_ChangeHIDToIAP();
		int McuCompiler_SetArmFlag();
		
		//DAP
		int McuCompiler_OpenDevice_DAP();
		int McuCompiler_CloseDevice_DAP();
		int McuCompiler_GetDeviceVersion_DAP(ByteByReference linkType, ByteByReference linkMode);
		int McuCompiler_SetDeviceToRV_DAP();
		int McuCompiler_SetDeviceToIAP_DAP();
		int McuCompiler_CompareVersion_DAP(String versionFileName, ByteByReference linkType, ByteByReference linkMode);
		int McuCompiler_SetChipType_DAP(int chiptype, int clock, boolean resave);
		int McuCompiler_Clear_DAP();
		int McuCompiler_Download_DAP(int optionType, int chipType, int addressSel, String dataFilename);
		int McuCompiler_Reset_DAP();
		int McuCompiler_CheckReadPro_DAP();
		int McuCompiler_DisableReadPro_DAP();
		int McuCompiler_EnableReadPro_DAP();
		int McuCompiler_GetChipInfo_DAP(int chiptype, ByteByReference memValue, boolean bEnProtect);
		int McuCompiler_GetROMRAM_DAP();
		int McuCompiler_SetROMRAM_DAP(int chiptype, int memValue);
		int McuCompiler_ClearCodeFlash_DAP(int chiptype);
		int McuCompiler_ClearCodeFlashB_DAP(int chiptype);
		
		/**
		 * McuCompiler_OptEnd is also called by mcuCompiler_CloseDevice just before closing.
		 */
		int McuCompiler_GetIAPType();
		int McuCompiler_OptEnd();

		int Compiler_CombineHex(String outBin, String hexFiles);
		
	    int McuCompiler_SetTwolineLowSpeed(int chipType, int clkSpeed);
	    
	    /**
	     * Every MRSFunc_ function takes chipType and clkSpeed as its first two parameters. Each
	     * has a _DAP counterpart with the same parameters, except MRSFunc_DisableDbgInterface.
	     */
	    int MRSFunc_QueryRProtect(int chipType, int clkSpeed);
	    
	    int MRSFunc_QueryRProtect_DAP(int chipType, int clkSpeed);
	    
	    int MRSFunc_EnableRProtect(int chipType, int clkSpeed);
	    
	    int MRSFunc_EnableRProtect_DAP(int chipType, int clkSpeed);
	    
	    int MRSFunc_DisableRProtect(int chipType, int clkSpeed);
	    
	    int MRSFunc_DisableRProtect_DAP(int chipType, int clkSpeed);
	    
	    int MRSFunc_FlashOperation(int chipType, int clkSpeed, int optionType, int addressSel, String dataFileName);
	    
	    int MRSFunc_FlashOperation_DAP(int chipType, int clkSpeed, int optionType, int addressSel, String dataFileName);
	    
	    int MRSFunc_ClearCodeFlash(int chipType, int clkSpeed, int clearType);
	    
	    int MRSFunc_ClearCodeFlash_DAP(int chipType, int clkSpeed, int clearType);
	    
	    int MRSFunc_GetMemType(int chipType, int clkSpeed);
	    
	    int MRSFunc_GetMemType_DAP(int chipType, int clkSpeed);
	    
	    int MRSFunc_SetMemType(int chipType, int clkSpeed, int memIndex);
	    
	    int MRSFunc_SetMemType_DAP(int chipType, int clkSpeed, int memIndex);
	    
	    int MRSFunc_DisableDbgInterface(int chipType, int clkSpeed);

	}
	
	
	
	/**
	 * Builds the support library path: <install>/update/jna plus the name from the first trimmed
	 * load.wcfg line starting with "libdll=". It falls back to libusb-1.0.dll when the file is
	 * absent, no line matches or the value after the key is empty.
	 */
	public static String getLoadedLibDllPath() {
		// The install location's path is joined to "update" with no separator, so it must end in a
		// slash; with "/opt/ide/" the directory becomes "/opt/ide/update/jna".
		String updateJnaDir = new File(Platform.getInstallLocation().getURL().getFile() + "update").getAbsolutePath() + File.separator + "jna";
		String fileName = "";
		File fileDllWcfg = new File(updateJnaDir + File.separator + "load.wcfg");
		if (fileDllWcfg.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(fileDllWcfg));
				String line;
				while ((line = br.readLine()) != null) {
					// Trimming lets indented keys match and strips trailing spaces from the value:
					// "  libdll=usb2.dll  " yields "usb2.dll". Spaces right after the '=' are
					// kept.
					line = line.trim();
					if (line.startsWith("libdll=")) {
						fileName = line.substring("libdll=".length());
						// Only the first matching line counts; later lines with the same key are
						// ignored.
						break;
					}
				}
			} catch (FileNotFoundException e) {
				// Read errors are only printed, and whatever fileName holds at that point decides
				// the result, usually the default.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The configured value is always placed inside the jna directory after a separator, never
		// used as a path on its own.
		return updateJnaDir + File.separator + (fileName.isEmpty() ? "libusb-1.0.dll" : fileName);
	}
	
	/**
	 * Same lookup as getLoadedLibDllPath but for the "mcudll=" key; each call re-opens and
	 * re-reads load.wcfg.
	 */
	public static String getLoadedMcuDllPath() {
		String updateJnaDir = new File(Platform.getInstallLocation().getURL().getFile() + "update").getAbsolutePath() + File.separator + "jna";
		String fileName = "";
		File fileDllWcfg = new File(updateJnaDir + File.separator + "load.wcfg");
		if (fileDllWcfg.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(fileDllWcfg));
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("mcudll=")) {
						fileName = line.substring("mcudll=".length());
						break;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// A configured name wins on any architecture. Without one, only an os.arch of exactly
		// "x86" selects McuCompilerDll_x86.dll; any other value, such as "amd64", gets
		// McuCompilerDll_x64.dll.
		if (System.getProperty("os.arch").equals("x86")) {
			return updateJnaDir + File.separator + (fileName.isEmpty() ? "McuCompilerDll_x86.dll" : fileName);
		} else {
			return updateJnaDir + File.separator + (fileName.isEmpty() ? "McuCompilerDll_x64.dll" : fileName);
		}
	}
	
	
	/**
	 * From here on each wrapper returns the native int status as it is; none of them checks or
	 * interprets it.
	 */
	public int mcuCompiler_SetTargetChip(int chiptype , int link) {
		return instance.McuCompiler_SetTargetChip(chiptype,link);
	};
	                                                           
	public int mcuCompiler_OpenDevice() {
		return instance.McuCompiler_OpenDevice();
	}

	/**
	 * Calls McuCompiler_OptEnd before closing and discards its result, so only CloseDevice's
	 * status reaches the caller. mcuCompiler_CloseDevice_DAP does not make that extra call.
	 */
	public int mcuCompiler_CloseDevice() {
		instance.McuCompiler_OptEnd();
		return instance.McuCompiler_CloseDevice();
	}

	public int mcuCompiler_GetDeviceVersion(ByteByReference linkType , ByteByReference linkMode) {
		return instance.McuCompiler_GetDeviceVersion(linkType, linkMode);
	}

	public int mcuCompiler_SetChipType(int chiptype, ByteByReference memType, boolean bEnProtect) {
		return instance.McuCompiler_SetChipType(chiptype, memType, bEnProtect);
	}

	public int mcuCompiler_GetROMRAM() {
		return instance.McuCompiler_GetROMRAM();
	}

	public int mcuCompiler_SetROMRAM(int romram) {
		return instance.McuCompiler_SetROMRAM(romram);
	}

	public int mcuCompiler_ClearCodeFlash(int chiptype) {
		return instance.McuCompiler_ClearCodeFlash(chiptype);
	}
	public int mcuCompiler_ClearCodeFlashB(int chiptype) {
		return instance.McuCompiler_ClearCodeFlashB(chiptype);
	}
	public int mcuCompiler_CheckReadPro() {
		return instance.McuCompiler_CheckReadPro();
	}

	public int mcuCompiler_DisableReadPro() {
		return instance.McuCompiler_DisableReadPro();
	}

	public int mcuCompiler_EnableReadPro() {
		return instance.McuCompiler_EnableReadPro();
	}

	public int mcuCompiler_DisableDebug() {
		return instance.McuCompiler_DisableDebug();
	}

	public int mcuCompiler_Clear() {
		return instance.McuCompiler_Clear();
	}

	public int mcuCompiler_Download(int optionType, int chipType, int addressSel, String dataFilename) {
		return instance.McuCompiler_Download(optionType, chipType, addressSel, dataFilename);
	}

	public int mcuCompiler_Reset() {
		return instance.McuCompiler_Reset();
	}

	public int mcuCompiler_GetDeviceMode() {
		return instance.McuCompiler_GetDeviceMode();
	}

	public int mcuCompiler_SetIAPMode() {
		return instance.McuCompiler_SetIAPMode();
	}

	public int mcuCompiler_CompareVersion(String versionFileName, ByteByReference linkType, ByteByReference linkMode) {
		return instance.McuCompiler_CompareVersion(versionFileName, linkType, linkMode);
	}

	public int mcuCompiler_Update(String dataFilePath, boolean bJudgeMod) {
		return instance.McuCompiler_Update(dataFilePath, bJudgeMod);
	}

	public int mcuCompiler_SearchAndSetArmLink() {
		return instance.McuCompiler_SearchAndSetArmLink();
	}

	public int mcuCompiler_SearchArmLink() {
		return instance.McuCompiler_SearchArmLink();
	}

	public int mcuCompiler_CloseArmLink() {
		return instance.McuCompiler_CloseArmLink();
	}
	public int mcuCompiler_GetArmLinkVersion() {
		return instance.McuCompiler_GetArmLinkVersion();
	}
	public int mcuCompiler_ChangeArmToRvLink() {
		return instance.McuCompiler_ChangeArmToRvLink();
	}
	public int mcuCompiler_CompareARMVersion(String versionFileName) {
		return instance.McuCompiler_CompareARMVersion(versionFileName);
	}
	public int mcuCompiler_ChangeHIDToIAP() {
		return instance.McuCompiler_ChangeHIDToIAP();
	}
	public int mcuCompiler_SetArmFlag() {
		return instance.McuCompiler_SetArmFlag();
	}

	public int mcuCompiler_OpenDevice_DAP() {
		return instance.McuCompiler_OpenDevice_DAP();
	}

	public int mcuCompiler_CloseDevice_DAP() {
		return instance.McuCompiler_CloseDevice_DAP();
	}

	public int mcuCompiler_GetDeviceVersion_DAP(ByteByReference linkType, ByteByReference linkMode) {
		return instance.McuCompiler_GetDeviceVersion_DAP(linkType, linkMode);
	}

	public int mcuCompiler_SetDeviceToRV_DAP() {
		return instance.McuCompiler_SetDeviceToRV_DAP();
	}

	public int mcuCompiler_SetDeviceToIAP_DAP() {
		return instance.McuCompiler_SetDeviceToIAP_DAP();
	}

	public int mcuCompiler_CompareVersion_DAP(String versionFileName, ByteByReference linkType, ByteByReference linkMode) {
		return instance.McuCompiler_CompareVersion_DAP(versionFileName, linkType, linkMode);
	}

	public int mcuCompiler_SetChipType_DAP(int chiptype, int clock, boolean resave) {
		return instance.McuCompiler_SetChipType_DAP(chiptype, clock, resave);
	}

	public int mcuCompiler_Clear_DAP() {
		return instance.McuCompiler_Clear_DAP();
	}

	public int mcuCompiler_Download_DAP(int optionType, int chipType, int addressSel, String dataFilename) {
		return instance.McuCompiler_Download_DAP(optionType, chipType, addressSel, dataFilename);
	}

	public int mcuCompiler_Reset_DAP() {
		return instance.McuCompiler_Reset_DAP();
	}

	public int mcuCompiler_CheckReadPro_DAP() {
		return instance.McuCompiler_CheckReadPro_DAP();
	}

	public int mcuCompiler_DisableReadPro_DAP() {
		return instance.McuCompiler_DisableReadPro_DAP();
	}

	public int mcuCompiler_EnableReadPro_DAP() {
		return instance.McuCompiler_EnableReadPro_DAP();
	}

	public int mcuCompiler_GetChipInfo_DAP(int chiptype, ByteByReference memValue, boolean bEnProtect) {
		return instance.McuCompiler_GetChipInfo_DAP(chiptype, memValue, bEnProtect);
	}

	/**
	 * The DAP form also takes the chip type, while mcuCompiler_SetROMRAM takes only the value.
	 */
	public int mcuCompiler_SetROMRAM_DAP(int chiptype, int memValue) {
		return instance.McuCompiler_SetROMRAM_DAP(chiptype, memValue);
	}

	public int mcuCompiler_GetROMRAM_DAP() {
		return instance.McuCompiler_GetROMRAM_DAP();
	}

	public int mcuCompiler_ClearCodeFlash_DAP(int chiptype) {
		return instance.McuCompiler_ClearCodeFlash_DAP(chiptype);
	}
	public int mcuCompiler_ClearCodeFlashB_DAP(int chiptype) {
		return instance.McuCompiler_ClearCodeFlashB_DAP(chiptype);
	}

	public int mcuCompiler_GetIAPType() {
		return instance.McuCompiler_GetIAPType();
	}

	/**
	 * mcuCompiler_CloseDevice calls the same export, so calling this right before it sends
	 * McuCompiler_OptEnd twice.
	 */
	public int mcuCompiler_OptEnd() {
		return instance.McuCompiler_OptEnd();
	}

	/**
	 * hexFiles is one String passed straight through; how several files are listed inside it is
	 * left to the native function.
	 */
	public int compiler_CombineHex(String outBin, String hexFiles) {
		return instance.Compiler_CombineHex(outBin, hexFiles);
	}
	
	public int mcuCompiler_SetTwolineLowSpeed(int chipType, int clkSpeed) {
		return instance.McuCompiler_SetTwolineLowSpeed(chipType,clkSpeed);
	}
	public int mrsFunc_QueryRProtect(int chipType, int clkSpeed) {
		return instance.MRSFunc_QueryRProtect(chipType,clkSpeed);
	}
	public int mrsFunc_QueryRProtect_DAP(int chipType, int clkSpeed) {
		return instance.MRSFunc_QueryRProtect_DAP(chipType,clkSpeed);
	}
	public int mrsFunc_EnableRProtect(int chipType, int clkSpeed) {
		return instance.MRSFunc_EnableRProtect(chipType,clkSpeed);
	}
	public int mrsFunc_EnableRProtect_DAP(int chipType, int clkSpeed) {
		return instance.MRSFunc_EnableRProtect_DAP(chipType,clkSpeed);
	}
	public int mrsFunc_DisableRProtect(int chipType, int clkSpeed) {
		return instance.MRSFunc_DisableRProtect(chipType,clkSpeed);
	}
	
	public int mrsFunc_DisableRProtect_DAP(int chipType, int clkSpeed) {
		return instance.MRSFunc_DisableRProtect_DAP(chipType,clkSpeed);
	}
    public int mrsFunc_FlashOperation(int chipType, int clkSpeed, int optionType, int addressSel, String dataFileName) {
    	return instance.MRSFunc_FlashOperation(chipType, clkSpeed, optionType, addressSel, dataFileName);
    }
	public int mrsFunc_FlashOperation_DAP(int chipType, int clkSpeed, int optionType, int addressSel, String dataFileName) {
		return instance.MRSFunc_FlashOperation_DAP(chipType, clkSpeed, optionType, addressSel, dataFileName);
	}
	public int mrsFunc_ClearCodeFlash(int chipType, int clkSpeed, int clearType) {
		return instance.MRSFunc_ClearCodeFlash(chipType, clkSpeed, clearType);
	}
	public int mrsFunc_ClearCodeFlash_DAP(int chipType, int clkSpeed, int clearType) {
		return instance.MRSFunc_ClearCodeFlash_DAP(chipType, clkSpeed, clearType);
	}
	public int mrsFunc_GetMemType(int chipType, int clkSpeed) {
		return instance.MRSFunc_GetMemType(chipType,clkSpeed);
	}
	public int mrsFunc_GetMemType_DAP(int chipType, int clkSpeed) {
		return instance.MRSFunc_GetMemType_DAP(chipType,clkSpeed);
	}
	public int mrsFunc_SetMemType(int chipType, int clkSpeed, int memIndex) {
		return instance.MRSFunc_SetMemType(chipType,clkSpeed,memIndex);
	}
	public int mrsFunc_SetMemType_DAP(int chipType, int clkSpeed, int memIndex) {
		return instance.MRSFunc_SetMemType_DAP(chipType,clkSpeed,memIndex);
	}
	/**
	 * This is the one MRSFunc_ wrapper without a _DAP counterpart.
	 */
	public int mrsFunc_DisableDbgInterface(int chipType, int clkSpeed) {
		return instance.MRSFunc_DisableDbgInterface(chipType, clkSpeed);
	}
	
	/**
	 * Clears the singleton first, then disposes each library by the path derived from load.wcfg at
	 * this moment. Those paths must still match the ones used when the libraries were loaded.
	 */
	public static void removeJNABinding() {
		removeInstance();
		// NativeLibrary.getInstance returns JNA's cached handle for an already loaded path, and
		// dispose releases it. The support library is released before the MCU library.
		NativeLibrary.getInstance(getLoadedLibDllPath(), SupportLibrary.class.getClassLoader()).dispose();
		NativeLibrary.getInstance(getLoadedMcuDllPath(), IntfDownloadWin32.class.getClassLoader()).dispose();
		// System.gc only requests a collection; the JVM may ignore it.
		System.gc();
	}
}
