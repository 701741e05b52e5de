/*
 * Forwards each device, flash and file command to one of three platform backends, chosen at call
 * time from the operating-system string that the Eclipse runtime reports. Every public method is a
 * static switch on Platform.getOS(). Windows calls go through the object returned by
 * DownloadCommandWin32.getInstance(), while macOS and Linux calls go to static methods on
 * DownloadCommandMac and DownloadCommandLinux, with the same arguments in the same order. The int
 * a backend returns is handed back unchanged, and an unrecognised OS string makes the
 * int-returning methods return 0 without calling any backend. The class keeps no state, so the
 * order in which a device must be opened, configured, used and closed is left to callers and
 * backends.
 */
package com.jalribex.cfgflashlanguage.download;

import com.sun.jna.ptr.ByteByReference;

import org.eclipse.core.runtime.Platform;

/**
 * Has no fields and all its methods are static, so callers use it as DownloadCommand.method(...)
 * without holding an object.
 */
public class DownloadCommand {

	/**
	 * chiptype and commMode reach the selected backend untouched; no range check is done here, so
	 * any int value is accepted and forwarded.
	 */
	public static int mcuCompiler_SetTargetChip(int chiptype, int commMode)
	{
		// Platform.getOS() is read again on every call and never cached, and a String switch
		// matches by equals, so each call compares the current OS string against OS_WIN32,
		// OS_MACOSX and OS_LINUX in turn.
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetTargetChip(chiptype, commMode);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetTargetChip(chiptype, commMode);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetTargetChip(chiptype, commMode);
			default:
				break;
		}

		// Reached only when the OS string matched none of the three cases; no backend is called,
		// and the method returns 0.
		return 0;
	}

	/**
	 * Takes no arguments and returns the backend's int result as is; the Windows path first
	 * obtains its backend through getInstance(), while the macOS and Linux paths need no instance.
	 */
	public static int mcuCompiler_OpenDevice()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_OpenDevice();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_OpenDevice();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_OpenDevice();
			default:
				break;
		}

		return 0;
	}

	/**
	 * The only method here that makes two backend calls: on every supported OS it first calls
	 * mcuCompiler_OptEnd and then mcuCompiler_CloseDevice on the same backend class. OptEnd's
	 * return value is discarded, so only the close result reaches the caller, and a nonzero result
	 * from OptEnd does not stop the close from running.
	 */
	public static int mcuCompiler_CloseDevice()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				// getInstance() is called once for each of the two steps, and the OptEnd call must
				// stay ahead of the close call.
				DownloadCommandWin32.getInstance().mcuCompiler_OptEnd();
				return DownloadCommandWin32.getInstance().mcuCompiler_CloseDevice();
			case Platform.OS_MACOSX:
				DownloadCommandMac.mcuCompiler_OptEnd();
				return DownloadCommandMac.mcuCompiler_CloseDevice();
			case Platform.OS_LINUX:
				DownloadCommandLinux.mcuCompiler_OptEnd();
				return DownloadCommandLinux.mcuCompiler_CloseDevice();
			default:
				break;
		}

		return 0;
	}

	/**
	 * linkType and linkMode are JNA byte references passed through as is. Whatever the backend
	 * stores in them can be read with getValue() after this method returns, alongside the int
	 * result.
	 */
	public static int mcuCompiler_GetDeviceVersion(
			ByteByReference linkType, ByteByReference linkMode)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_GetDeviceVersion(
						linkType, linkMode);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_GetDeviceVersion(
						linkType, linkMode);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_GetDeviceVersion(
						linkType, linkMode);
			default:
				break;
		}

		return 0;
	}

	/**
	 * memType is forwarded as a byte reference that the backend may read or fill, while chiptype
	 * and bEnProtect are passed by value; none of them is checked here.
	 */
	public static int mcuCompiler_SetChipType(int chiptype, ByteByReference memType, boolean bEnProtect)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetChipType(chiptype, memType, bEnProtect);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetChipType(chiptype, memType, bEnProtect);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetChipType(chiptype, memType, bEnProtect);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Holds no copy of the value last given to mcuCompiler_SetROMRAM, so each call asks the
	 * backend again.
	 */
	public static int mcuCompiler_GetROMRAM()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_GetROMRAM();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_GetROMRAM();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_GetROMRAM();
			default:
				break;
		}

		return 0;
	}

	/**
	 * memValue is forwarded unchanged, and nothing here keeps it for a later
	 * mcuCompiler_GetROMRAM.
	 */
	public static int mcuCompiler_SetROMRAM(int memValue)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetROMRAM(memValue);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetROMRAM(memValue);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetROMRAM(memValue);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Sends chiptype to the backend's mcuCompiler_ClearCodeFlash; it has the same shape as
	 * mcuCompiler_ClearCodeFlashB below, and only the backend method reached differs.
	 */
	public static int mcuCompiler_ClearCodeFlash(int chiptype)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_ClearCodeFlash(chiptype);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_ClearCodeFlash(chiptype);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_ClearCodeFlash(chiptype);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Same dispatch as mcuCompiler_ClearCodeFlash, but it calls the backend's
	 * mcuCompiler_ClearCodeFlashB entry point.
	 */
	public static int mcuCompiler_ClearCodeFlashB(int chiptype)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_ClearCodeFlashB(chiptype);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_ClearCodeFlashB(chiptype);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_ClearCodeFlashB(chiptype);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Takes no arguments; the backend's int result is returned as is, so callers must read any
	 * status from that number.
	 */
	public static int mcuCompiler_CheckReadPro()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_CheckReadPro();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_CheckReadPro();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_CheckReadPro();
			default:
				break;
		}

		return 0;
	}

	/**
	 * A single backend call with no arguments; this class does not re-check afterwards with
	 * mcuCompiler_CheckReadPro, so callers that need confirmation must call it themselves.
	 */
	public static int mcuCompiler_DisableReadPro()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_DisableReadPro();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_DisableReadPro();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_DisableReadPro();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Mirrors mcuCompiler_DisableReadPro exactly, reaching the backend's mcuCompiler_EnableReadPro
	 * instead.
	 */
	public static int mcuCompiler_EnableReadPro()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_EnableReadPro();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_EnableReadPro();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_EnableReadPro();
			default:
				break;
		}

		return 0;
	}

	/**
	 * One backend call with no arguments, whose int result is returned unchanged.
	 */
	public static int mcuCompiler_DisableDebug()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_DisableDebug();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_DisableDebug();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_DisableDebug();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Forwards to the backend's mcuCompiler_Clear, which is a separate method from the
	 * chip-type-taking mcuCompiler_ClearCodeFlash variants.
	 */
	public static int mcuCompiler_Clear()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_Clear();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_Clear();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_Clear();
			default:
				break;
		}

		return 0;
	}

	/**
	 * dataFilename is passed as a plain Java String, and null or empty values are not checked
	 * here; optionType, chipType and addressSel keep their order when forwarded.
	 */
	public static int mcuCompiler_Download(int optionType, int chipType, int addressSel, String dataFilename)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_Download(optionType, chipType, addressSel, dataFilename);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_Download(optionType, chipType, addressSel, dataFilename);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_Download(optionType, chipType, addressSel, dataFilename);
			default:
				break;
		}

		return 0;
	}

	/**
	 * No arguments and a single backend call; its int result is returned as is.
	 */
	public static int mcuCompiler_Reset()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_Reset();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_Reset();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_Reset();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Returns the backend's int directly, with no mapping or caching of the mode value.
	 */
	public static int mcuCompiler_GetDeviceMode()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_GetDeviceMode();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_GetDeviceMode();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_GetDeviceMode();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Single backend call; as with every method here, an unrecognised OS gives 0 without
	 * contacting any backend.
	 */
	public static int mcuCompiler_SetIAPMode()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetIAPMode();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetIAPMode();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetIAPMode();
			default:
				break;
		}

		return 0;
	}

	/**
	 * versionFileName is a String, and the two byte references are passed through so the backend
	 * can report values in them, as in mcuCompiler_GetDeviceVersion.
	 */
	public static int mcuCompiler_CompareVersion(String versionFileName, ByteByReference linkType,
			ByteByReference linkMode)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_CompareVersion(versionFileName, linkType, linkMode);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_CompareVersion(versionFileName, linkType, linkMode);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_CompareVersion(versionFileName, linkType, linkMode);
			default:
				break;
		}

		return 0;
	}

	/**
	 * dataFilePath and the bJudgeMod flag are forwarded in that order, and the backend's int
	 * result is returned untouched.
	 */
	public static int mcuCompiler_Update(String dataFilePath, boolean bJudgeMod)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_Update(dataFilePath, bJudgeMod);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_Update(dataFilePath, bJudgeMod);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_Update(dataFilePath, bJudgeMod);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Calls the backend's combined search-and-set entry point; it is not built from
	 * mcuCompiler_SearchArmLink here, but is a separate backend call.
	 */
	public static int mcuCompiler_SearchAndSetArmLink()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SearchAndSetArmLink();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SearchAndSetArmLink();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SearchAndSetArmLink();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Forwards to the backend's search-only entry point and returns its int.
	 */
	public static int mcuCompiler_SearchArmLink()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SearchArmLink();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SearchArmLink();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SearchArmLink();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Unlike mcuCompiler_CloseDevice, this makes just one backend call, with no mcuCompiler_OptEnd
	 * first.
	 */
	public static int mcuCompiler_CloseArmLink()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_CloseArmLink();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_CloseArmLink();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_CloseArmLink();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Returns the backend's int directly, with no decoding of the version value.
	 */
	public static int mcuCompiler_GetArmLinkVersion()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_GetArmLinkVersion();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_GetArmLinkVersion();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_GetArmLinkVersion();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Single backend call with no arguments, returned unchanged.
	 */
	public static int mcuCompiler_ChangeArmToRvLink()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_ChangeArmToRvLink();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_ChangeArmToRvLink();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_ChangeArmToRvLink();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Takes only versionFileName, with no byte-reference outputs, unlike
	 * mcuCompiler_CompareVersion.
	 */
	public static int mcuCompiler_CompareARMVersion(String versionFileName)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_CompareARMVersion(versionFileName);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_CompareARMVersion(versionFileName);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_CompareARMVersion(versionFileName);
			default:
				break;
		}

		return 0;
	}

	/**
	 * One backend call with no arguments; its int result is returned as is.
	 */
	public static int mcuCompiler_ChangeHIDToIAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_ChangeHIDToIAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_ChangeHIDToIAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_ChangeHIDToIAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Forwards to the backend's mcuCompiler_SetArmFlag and returns its result.
	 */
	public static int mcuCompiler_SetArmFlag()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetArmFlag();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetArmFlag();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetArmFlag();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Opens through the backend's _DAP entry point and shares no state with mcuCompiler_OpenDevice
	 * in this class; the two are independent calls.
	 */
	public static int mcuCompiler_OpenDevice_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_OpenDevice_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_OpenDevice_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_OpenDevice_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Makes a single backend call and does not call mcuCompiler_OptEnd first, unlike
	 * mcuCompiler_CloseDevice; callers who want OptEnd before closing can call mcuCompiler_OptEnd
	 * themselves.
	 */
	public static int mcuCompiler_CloseDevice_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_CloseDevice_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_CloseDevice_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_CloseDevice_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Same output-parameter pattern as mcuCompiler_GetDeviceVersion: linkType and linkMode are
	 * passed through for the backend to read or fill.
	 */
	public static int mcuCompiler_GetDeviceVersion_DAP(
			ByteByReference linkType, ByteByReference linkMode)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_GetDeviceVersion_DAP(
						linkType, linkMode);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_GetDeviceVersion_DAP(
						linkType, linkMode);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_GetDeviceVersion_DAP(
						linkType, linkMode);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Single backend call with no arguments; its int result is returned as is.
	 */
	public static int mcuCompiler_SetDeviceToRV_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetDeviceToRV_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetDeviceToRV_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetDeviceToRV_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Single backend call with no arguments; its int result is returned as is, like
	 * mcuCompiler_SetDeviceToRV_DAP above.
	 */
	public static int mcuCompiler_SetDeviceToIAP_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetDeviceToIAP_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetDeviceToIAP_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetDeviceToIAP_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Forwards versionFileName and both byte references in the same order as
	 * mcuCompiler_CompareVersion, but to the backend's _DAP method.
	 */
	public static int mcuCompiler_CompareVersion_DAP(String versionFileName, ByteByReference linkType, ByteByReference linkMode)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_CompareVersion_DAP(versionFileName, linkType, linkMode);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_CompareVersion_DAP(versionFileName, linkType, linkMode);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_CompareVersion_DAP(versionFileName, linkType, linkMode);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Its parameters differ from mcuCompiler_SetChipType: it takes clock and the resave flag by
	 * value and has no byte-reference output.
	 */
	public static int mcuCompiler_SetChipType_DAP(int chiptype, int clock, boolean resave)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetChipType_DAP(chiptype, clock, resave);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetChipType_DAP(chiptype, clock, resave);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetChipType_DAP(chiptype, clock, resave);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Forwards to the backend's mcuCompiler_Clear_DAP with no arguments.
	 */
	public static int mcuCompiler_Clear_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_Clear_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_Clear_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_Clear_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Same parameter order as mcuCompiler_Download (optionType, chipType, addressSel,
	 * dataFilename), sent to the _DAP backend method.
	 */
	public static int mcuCompiler_Download_DAP(int optionType, int chipType, int addressSel, String dataFilename)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_Download_DAP(optionType, chipType, addressSel, dataFilename);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_Download_DAP(optionType, chipType, addressSel, dataFilename);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_Download_DAP(optionType, chipType, addressSel, dataFilename);
			default:
				break;
		}

		return 0;
	}

	/**
	 * One backend call; its int result is returned as is.
	 */
	public static int mcuCompiler_Reset_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_Reset_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_Reset_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_Reset_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * No arguments, and the backend's int is returned unchanged.
	 */
	public static int mcuCompiler_CheckReadPro_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_CheckReadPro_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_CheckReadPro_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_CheckReadPro_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Single backend call, and no follow-up check is made here.
	 */
	public static int mcuCompiler_DisableReadPro_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_DisableReadPro_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_DisableReadPro_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_DisableReadPro_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Mirrors mcuCompiler_DisableReadPro_DAP and reaches the backend's enable method instead.
	 */
	public static int mcuCompiler_EnableReadPro_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_EnableReadPro_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_EnableReadPro_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_EnableReadPro_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * memValue here is a byte reference, not an int, so the backend may leave a value in it for
	 * the caller; chiptype and bEnProtect are passed by value.
	 */
	public static int mcuCompiler_GetChipInfo_DAP(int chiptype, ByteByReference memValue, boolean bEnProtect)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_GetChipInfo_DAP(chiptype, memValue, bEnProtect);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_GetChipInfo_DAP(chiptype, memValue, bEnProtect);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_GetChipInfo_DAP(chiptype, memValue, bEnProtect);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Unlike mcuCompiler_SetROMRAM, this takes chiptype as well as memValue, and both go to the
	 * backend in that order.
	 */
	public static int mcuCompiler_SetROMRAM_DAP(int chiptype, int memValue)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetROMRAM_DAP(chiptype, memValue);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetROMRAM_DAP(chiptype, memValue);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetROMRAM_DAP(chiptype, memValue);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Asks the backend every time, because nothing is cached in this class.
	 */
	public static int mcuCompiler_GetROMRAM_DAP()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_GetROMRAM_DAP();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_GetROMRAM_DAP();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_GetROMRAM_DAP();
			default:
				break;
		}

		return 0;
	}

	/**
	 * chipType is forwarded unchanged to the backend's _DAP flash-clear method.
	 */
	public static int mcuCompiler_ClearCodeFlash_DAP(int chipType)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_ClearCodeFlash_DAP(chipType);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_ClearCodeFlash_DAP(chipType);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_ClearCodeFlash_DAP(chipType);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Same shape as mcuCompiler_ClearCodeFlash_DAP; only the backend method it reaches differs.
	 */
	public static int mcuCompiler_ClearCodeFlashB_DAP(int chipType)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_ClearCodeFlashB_DAP(chipType);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_ClearCodeFlashB_DAP(chipType);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_ClearCodeFlashB_DAP(chipType);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Returns the backend's int as is, with no mapping to named types here.
	 */
	public static int mcuCompiler_GetIAPType()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_GetIAPType();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_GetIAPType();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_GetIAPType();
			default:
				break;
		}

		return 0;
	}

	/**
	 * The same backend call that mcuCompiler_CloseDevice makes before closing, exposed here as a
	 * public method on its own; its int result is returned here instead of being dropped.
	 */
	public static int mcuCompiler_OptEnd()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_OptEnd();
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_OptEnd();
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_OptEnd();
			default:
				break;
		}

		return 0;
	}

	/**
	 * Merges the hex files listed in hexFiles, each followed by ";", into the binary file outBin.
	 */
	public static int compiler_CombineHex(String outBin, String hexFiles)
	{
		// outBin and the whole hexFiles string are handed over unchanged, and the list is neither
		// split nor validated in this class.
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().compiler_CombineHex(outBin, hexFiles);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.compiler_CombineHex(outBin, hexFiles);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.compiler_CombineHex(outBin, hexFiles);
			default:
				break;
		}

		return 0;
	}

	/**
	 * chipType and clkSpeed are forwarded by value in that order, and no range check is done here.
	 */
	public static int mcuCompiler_SetTwolineLowSpeed(int chipType, int clkSpeed)
	{

		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mcuCompiler_SetTwolineLowSpeed(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mcuCompiler_SetTwolineLowSpeed(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mcuCompiler_SetTwolineLowSpeed(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}

	/**
	 * The mrsFunc_ methods all take chipType and clkSpeed as their first two arguments, and this
	 * one passes only those.
	 */
	public static int mrsFunc_QueryRProtect(int chipType, int clkSpeed)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_QueryRProtect(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_QueryRProtect(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_QueryRProtect(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Same arguments as mrsFunc_QueryRProtect, sent to the backend's _DAP method.
	 */
	public static int mrsFunc_QueryRProtect_DAP(int chipType, int clkSpeed)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_QueryRProtect_DAP(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_QueryRProtect_DAP(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_QueryRProtect_DAP(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Forwards chipType and clkSpeed; the protection state is not queried here before or after, so
	 * a caller that needs it must call mrsFunc_QueryRProtect.
	 */
	public static int mrsFunc_EnableRProtect(int chipType, int clkSpeed)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_EnableRProtect(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_EnableRProtect(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_EnableRProtect(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}

	/**
	 * _DAP counterpart of mrsFunc_EnableRProtect, with an identical argument order.
	 */
	public static int mrsFunc_EnableRProtect_DAP(int chipType, int clkSpeed)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_EnableRProtect_DAP(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_EnableRProtect_DAP(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_EnableRProtect_DAP(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Forwards chipType and clkSpeed to the backend's disable method and returns its int.
	 */
	public static int mrsFunc_DisableRProtect(int chipType, int clkSpeed)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_DisableRProtect(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_DisableRProtect(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_DisableRProtect(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}

	/**
	 * _DAP counterpart of mrsFunc_DisableRProtect, with the same two arguments in the same order.
	 */
	public static int mrsFunc_DisableRProtect_DAP(int chipType, int clkSpeed)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_DisableRProtect_DAP(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_DisableRProtect_DAP(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_DisableRProtect_DAP(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Its argument order differs from mcuCompiler_Download: chipType and clkSpeed come first, then
	 * optionType, addressSel and dataFileName. Swapping them at a call site compiles silently
	 * because the first four are all ints.
	 */
	public static int mrsFunc_FlashOperation(int chipType, int clkSpeed, int optionType, int addressSel,
			String dataFileName)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_FlashOperation(chipType, clkSpeed, optionType, addressSel, dataFileName);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_FlashOperation(chipType, clkSpeed, optionType, addressSel, dataFileName);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_FlashOperation(chipType, clkSpeed, optionType, addressSel, dataFileName);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Same five arguments, in the same order, as mrsFunc_FlashOperation, sent to the _DAP backend
	 * method.
	 */
	public static int mrsFunc_FlashOperation_DAP(int chipType, int clkSpeed, int optionType,
			int addressSel, String dataFileName)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_FlashOperation_DAP(chipType, clkSpeed, optionType, addressSel, dataFileName);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_FlashOperation_DAP(chipType, clkSpeed, optionType, addressSel, dataFileName);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_FlashOperation_DAP(chipType, clkSpeed, optionType, addressSel, dataFileName);
			default:
				break;
		}

		return 0;
	}

	/**
	 * clearType is added after chipType and clkSpeed and forwarded unchanged; its values are
	 * interpreted only by the backend.
	 */
	public static int mrsFunc_ClearCodeFlash(int chipType, int clkSpeed, int clearType)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_ClearCodeFlash(chipType, clkSpeed, clearType);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_ClearCodeFlash(chipType, clkSpeed, clearType);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_ClearCodeFlash(chipType, clkSpeed, clearType);
			default:
				break;
		}

		return 0;
	}

	/**
	 * _DAP counterpart of mrsFunc_ClearCodeFlash, with the same three arguments.
	 */
	public static int mrsFunc_ClearCodeFlash_DAP(int chipType, int clkSpeed, int clearType)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_ClearCodeFlash_DAP(chipType, clkSpeed, clearType);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_ClearCodeFlash_DAP(chipType, clkSpeed, clearType);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_ClearCodeFlash_DAP(chipType, clkSpeed, clearType);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Returns the backend's int directly, and the value is not stored for a later
	 * mrsFunc_SetMemType.
	 */
	public static int mrsFunc_GetMemType(int chipType, int clkSpeed)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_GetMemType(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_GetMemType(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_GetMemType(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}

	/**
	 * _DAP counterpart of mrsFunc_GetMemType.
	 */
	public static int mrsFunc_GetMemType_DAP(int chipType, int clkSpeed)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_GetMemType_DAP(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_GetMemType_DAP(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_GetMemType_DAP(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}

	/**
	 * memIndex is forwarded as the third argument after chipType and clkSpeed, with no bounds
	 * check here.
	 */
	public static int mrsFunc_SetMemType(int chipType, int clkSpeed, int memIndex)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_SetMemType(chipType, clkSpeed, memIndex);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_SetMemType(chipType, clkSpeed, memIndex);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_SetMemType(chipType, clkSpeed, memIndex);
			default:
				break;
		}

		return 0;
	}

	/**
	 * _DAP counterpart of mrsFunc_SetMemType, with the same three arguments.
	 */
	public static int mrsFunc_SetMemType_DAP(int chipType, int clkSpeed, int memIndex)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_SetMemType_DAP(chipType, clkSpeed, memIndex);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_SetMemType_DAP(chipType, clkSpeed, memIndex);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_SetMemType_DAP(chipType, clkSpeed, memIndex);
			default:
				break;
		}

		return 0;
	}

	/**
	 * Forwards chipType and clkSpeed and returns the backend's result unchanged.
	 */
	public static int mrsFunc_DisableDbgInterface(int chipType, int clkSpeed)
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				return DownloadCommandWin32.getInstance().mrsFunc_DisableDbgInterface(chipType, clkSpeed);
			case Platform.OS_MACOSX:
				return DownloadCommandMac.mrsFunc_DisableDbgInterface(chipType, clkSpeed);
			case Platform.OS_LINUX:
				return DownloadCommandLinux.mrsFunc_DisableDbgInterface(chipType, clkSpeed);
			default:
				break;
		}

		return 0;
	}


	/**
	 * The only void method and the only one with a single case: on macOS, Linux or any other OS
	 * the switch matches nothing and the method returns without effect.
	 */
	public static void removeJNABinding()
	{
		switch (Platform.getOS()) {
			case Platform.OS_WIN32:
				// Calls a static method on DownloadCommandWin32 instead of going through
				// getInstance(), so this call does not request the Windows backend object.
				DownloadCommandWin32.removeJNABinding();
				break;
		}
	}
}
