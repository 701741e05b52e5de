/*
 * Exposes functions of the native mcuupdate library to Java through JNA, so other code can call
 * them as static Java methods. Three other native libraries, hidapi-hidraw, usb-1.0 and jaylink,
 * are bound as interfaces that declare no functions. Their only effect is to be loaded, and the
 * main binding references each of them before it loads mcuupdate. Every static method passes its
 * arguments straight to the binding of the same name and returns the native int unchanged, with no
 * checks, conversion or Java state. Loading happens on the first call to any wrapper, not when
 * DownloadCommandMac itself is loaded.
 */
package com.jalribex.cfgflashlanguage.download;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;

public class DownloadCommandMac {

    /**
     * Declares no functions, so resolving INSTANCE only makes JNA open the hidapi-hidraw library
     * and map it into the process.
     */
    public interface HidapiHidrawLibrary extends Library {
        HidapiHidrawLibrary INSTANCE = Native.loadLibrary("hidapi-hidraw", HidapiHidrawLibrary.class);
    }

    /**
     * Same loading-only role, for the library JNA resolves from the name usb-1.0, on macOS a file
     * named libusb-1.0.dylib.
     */
    public interface UsbLibrary extends Library {
        UsbLibrary INSTANCE = Native.loadLibrary("usb-1.0", UsbLibrary.class);
    }

    /**
     * Same loading-only role, for the library JNA resolves from the name jaylink.
     */
    public interface JaylinkLibrary extends Library {
        JaylinkLibrary INSTANCE = Native.loadLibrary("jaylink", JaylinkLibrary.class);
    }

    /**
     * JNA looks each abstract method up as an exported symbol with exactly the method's name and
     * passes arguments by position. Renaming a method, reordering its parameters or changing their
     * types would make the native side read arguments that no longer match.
     */
    public interface IntfDownloadMac extends Library {

        /**
         * Interface fields are initialized in textual order when IntfDownloadMac is first used.
         * These three lines therefore load hidapi-hidraw, usb-1.0 and jaylink, in that order,
         * before INSTANCE below loads mcuupdate. Moving INSTANCE above them would load mcuupdate
         * first.
         */
        HidapiHidrawLibrary hidapiHidraw = HidapiHidrawLibrary.INSTANCE;
        UsbLibrary usb = UsbLibrary.INSTANCE;
        JaylinkLibrary jaylink = JaylinkLibrary.INSTANCE;

        /**
         * Throws UnsatisfiedLinkError if mcuupdate cannot be found on the JNA search path. Because
         * this runs during static initialization, the first access surfaces as
         * ExceptionInInitializerError and every later access as NoClassDefFoundError.
         */
        IntfDownloadMac INSTANCE = Native.loadLibrary("mcuupdate", IntfDownloadMac.class);

        /**
         * Each Java int goes to the library as a 32-bit C int, and each method hands back the
         * native int as-is.
         */
        public int McuCompiler_SetTargetChip(int chiptype, int commMode);

        public int McuCompiler_OpenDevice();

        public int McuCompiler_CloseDevice();

        /**
         * Each ByteByReference passes the address of one byte of native memory. Any value the
         * library stores there is read back with getValue() after the call returns, so callers
         * must keep their own reference objects to see it.
         */
        public int McuCompiler_GetDeviceVersion(ByteByReference linkType, ByteByReference linkMode);

        /**
         * By default JNA passes a Java boolean as a 32-bit int, 1 for true and 0 for false.
         */
        public int McuCompiler_SetChipType(int chiptype,ByteByReference memType,boolean bEnProtect);

        public int McuCompiler_GetROMRAM();

        public int McuCompiler_SetROMRAM(int memValue);

        public int McuCompiler_ClearCodeFlash(int chiptype);

        public int McuCompiler_ClearCodeFlashB(int chiptype);

        public int McuCompiler_CheckReadPro();

        public int McuCompiler_DisableReadPro();

        public int McuCompiler_EnableReadPro();

        public int McuCompiler_DisableDebug();

        public int McuCompiler_Clear();

        /**
         * A String argument is copied into a temporary NUL-terminated native buffer in the default
         * character encoding, and that buffer lives only for the call. A path with characters that
         * encoding cannot represent may therefore reach the library altered.
         */
        public int McuCompiler_Download(int optionType, int chipType, int addressSel, String dataFilename);

        public int McuCompiler_Reset();

        public int McuCompiler_GetDeviceMode();

        public int McuCompiler_SetIAPMode();

        public int McuCompiler_CompareVersion(String versionFileName, ByteByReference linkType, ByteByReference linkMode);

        public int McuCompiler_Update(String dataFilePath,boolean bJudgeMod);

        public int McuCompiler_SearchAndSetArmLink();

        public int McuCompiler_SearchArmLink();

        public int McuCompiler_CloseArmLink();

        public int McuCompiler_GetArmLinkVersion();

        public int McuCompiler_ChangeArmToRvLink();

        public int McuCompiler_CompareARMVersion(String versionFileName);

        public int McuCompiler_ChangeHIDToIAP();

        public int McuCompiler_SetArmFlag();

        /**
         * The _DAP bindings are separate exported symbols with their own argument lists, which can
         * differ from their plain counterparts. For example, McuCompiler_SetChipType_DAP takes a
         * clock and a resave flag, while McuCompiler_SetChipType takes a memType reference.
         */
        public int McuCompiler_OpenDevice_DAP();

        public int McuCompiler_CloseDevice_DAP();

        public int McuCompiler_GetDeviceVersion_DAP(ByteByReference linkType, ByteByReference linkMode);

        public int McuCompiler_SetDeviceToRV_DAP();

        public int McuCompiler_SetDeviceToIAP_DAP();

        public int McuCompiler_CompareVersion_DAP(String versionFileName, ByteByReference linkType, ByteByReference linkMode);

        public int McuCompiler_SetChipType_DAP(int chiptype, int clock, boolean resave);

        public int McuCompiler_Clear_DAP();

        public int McuCompiler_Download_DAP(int optionType, int chipType, int addressSel, String dataFilename);

        public int McuCompiler_Reset_DAP();

        public int McuCompiler_CheckReadPro_DAP();

        public int McuCompiler_DisableReadPro_DAP();

        public int McuCompiler_EnableReadPro_DAP();

        /**
         * Its parameter list matches McuCompiler_SetChipType rather than
         * McuCompiler_SetChipType_DAP.
         */
        public int McuCompiler_GetChipInfo_DAP(int chiptype, ByteByReference memType, boolean bEnProtect);

        public int McuCompiler_SetROMRAM_DAP(int chiptype, int memValue);

        public int McuCompiler_GetROMRAM_DAP();

        public int McuCompiler_ClearCodeFlash_DAP(int chipType);

        public int McuCompiler_ClearCodeFlashB_DAP(int chipType);

        public int McuCompiler_GetIAPType();

        public int McuCompiler_OptEnd();

        /**
         * This is the only binding without the McuCompiler_ or MRSFunc_ prefix, but its Java name
         * must still match the exported symbol exactly.
         */
        public int Compiler_CombineHex(String outBin, String hexFiles);

        public int McuCompiler_SetTwolineLowSpeed(int chipType, int clkSpeed);

        /**
         * Every MRSFunc_ binding takes chipType and clkSpeed as its first two arguments. All of
         * them except MRSFunc_DisableDbgInterface come as a plain and _DAP pair with identical
         * argument lists.
         */
        public int MRSFunc_QueryRProtect(int chipType, int clkSpeed);

        public int MRSFunc_QueryRProtect_DAP(int chipType, int clkSpeed);

        public int MRSFunc_EnableRProtect(int chipType, int clkSpeed);

        public int MRSFunc_EnableRProtect_DAP(int chipType, int clkSpeed);

        public int MRSFunc_DisableRProtect(int chipType, int clkSpeed);

        public int MRSFunc_DisableRProtect_DAP(int chipType, int clkSpeed);

        /**
         * Argument order here is chipType, clkSpeed, optionType, addressSel, file, whereas
         * McuCompiler_Download starts with optionType. Keep each Java order matched to its own
         * symbol, since JNA passes by position.
         */
        public int MRSFunc_FlashOperation(int chipType, int clkSpeed, int optionType, int addressSel, String dataFileName);

        public int MRSFunc_FlashOperation_DAP(int chipType, int clkSpeed, int optionType, int addressSel, String dataFileName);

        public int MRSFunc_ClearCodeFlash(int chipType, int clkSpeed, int clearType);

        public int MRSFunc_ClearCodeFlash_DAP(int chipType, int clkSpeed, int clearType);

        public int MRSFunc_GetMemType(int chipType, int clkSpeed);

        public int MRSFunc_GetMemType_DAP(int chipType, int clkSpeed);

        public int MRSFunc_SetMemType(int chipType, int clkSpeed, int memIndex);

        public int MRSFunc_SetMemType_DAP(int chipType, int clkSpeed, int memIndex);

        /**
         * This one has no _DAP counterpart in the binding.
         */
        public int MRSFunc_DisableDbgInterface(int chipType, int clkSpeed);

    }

    /**
     * Each wrapper is a one-line static forward. Whichever wrapper is called first triggers
     * initialization of IntfDownloadMac and with it the loading of all four libraries, so that
     * first call is the one that can fail with a linkage error.
     */
    public static int mcuCompiler_SetTargetChip(int chiptype, int commMode) {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetTargetChip(chiptype, commMode);
    }

    public static int mcuCompiler_OpenDevice() {
        return IntfDownloadMac.INSTANCE.McuCompiler_OpenDevice();
    }

    public static int mcuCompiler_CloseDevice() {
        return IntfDownloadMac.INSTANCE.McuCompiler_CloseDevice();
    }

    /**
     * Besides the returned int, any values the library writes arrive through linkType and
     * linkMode. Pass fresh ByteByReference objects and read them after the call.
     */
    public static int mcuCompiler_GetDeviceVersion(ByteByReference linkType, ByteByReference linkMode) {
        return IntfDownloadMac.INSTANCE.McuCompiler_GetDeviceVersion(linkType, linkMode);
    }

    public static int mcuCompiler_SetChipType(int chiptype, ByteByReference memType, boolean bEnProtect) {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetChipType(chiptype, memType, bEnProtect);
    }

    public static int mcuCompiler_GetROMRAM() {
        return IntfDownloadMac.INSTANCE.McuCompiler_GetROMRAM();
    }

    public static int mcuCompiler_SetROMRAM(int memValue) {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetROMRAM(memValue);
    }

    public static int mcuCompiler_ClearCodeFlash(int chiptype) {
        return IntfDownloadMac.INSTANCE.McuCompiler_ClearCodeFlash(chiptype);
    }

    public static int mcuCompiler_ClearCodeFlashB(int chiptype) {
        return IntfDownloadMac.INSTANCE.McuCompiler_ClearCodeFlashB(chiptype);
    }

    public static int mcuCompiler_CheckReadPro() {
        return IntfDownloadMac.INSTANCE.McuCompiler_CheckReadPro();
    }

    public static int mcuCompiler_DisableReadPro() {
        return IntfDownloadMac.INSTANCE.McuCompiler_DisableReadPro();
    }

    public static int mcuCompiler_EnableReadPro() {
        return IntfDownloadMac.INSTANCE.McuCompiler_EnableReadPro();
    }

    public static int mcuCompiler_DisableDebug() {
        return IntfDownloadMac.INSTANCE.McuCompiler_DisableDebug();
    }

    public static int mcuCompiler_Clear() {
        return IntfDownloadMac.INSTANCE.McuCompiler_Clear();
    }

    /**
     * A null dataFilename is passed by JNA as a NULL pointer. Neither null nor the file's
     * existence is checked in Java.
     */
    public static int mcuCompiler_Download(int optionType, int chipType, int addressSel, String dataFilename) {
        return IntfDownloadMac.INSTANCE.McuCompiler_Download(optionType, chipType, addressSel, dataFilename);
    }

    public static int mcuCompiler_Reset() {
        return IntfDownloadMac.INSTANCE.McuCompiler_Reset();
    }

    public static int mcuCompiler_GetDeviceMode() {
        return IntfDownloadMac.INSTANCE.McuCompiler_GetDeviceMode();
    }

    public static int mcuCompiler_SetIAPMode() {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetIAPMode();
    }

    public static int mcuCompiler_CompareVersion(String versionFileName, ByteByReference linkType, ByteByReference linkMode) {
        return IntfDownloadMac.INSTANCE.McuCompiler_CompareVersion(versionFileName, linkType, linkMode);
    }

    /**
     * bJudgeMod reaches the library as the int 0 or 1.
     */
    public static int mcuCompiler_Update(String dataFilePath, boolean bJudgeMod) {
        return IntfDownloadMac.INSTANCE.McuCompiler_Update(dataFilePath,bJudgeMod);
    }


    public static int mcuCompiler_SearchAndSetArmLink() {
        return IntfDownloadMac.INSTANCE.McuCompiler_SearchAndSetArmLink();
    }

    public static int mcuCompiler_SearchArmLink() {
        return IntfDownloadMac.INSTANCE.McuCompiler_SearchArmLink();
    }

    public static int mcuCompiler_CloseArmLink() {
        return IntfDownloadMac.INSTANCE.McuCompiler_CloseArmLink();
    }

    public static int mcuCompiler_GetArmLinkVersion() {
        return IntfDownloadMac.INSTANCE.McuCompiler_GetArmLinkVersion();
    }

    public static int mcuCompiler_ChangeArmToRvLink() {
        return IntfDownloadMac.INSTANCE.McuCompiler_ChangeArmToRvLink();
    }

    public static int mcuCompiler_CompareARMVersion(String versionFileName) {
        return IntfDownloadMac.INSTANCE.McuCompiler_CompareARMVersion(versionFileName);
    }

    public static int mcuCompiler_ChangeHIDToIAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_ChangeHIDToIAP();
    }

    public static int mcuCompiler_SetArmFlag() {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetArmFlag();
    }


    /**
     * Wrappers from here forward to the _DAP entry points. Nothing in Java tracks whether a device
     * is open, so pairing mcuCompiler_OpenDevice_DAP with mcuCompiler_CloseDevice_DAP is up to the
     * caller.
     */
    public static int mcuCompiler_OpenDevice_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_OpenDevice_DAP();
    }

    public static int mcuCompiler_CloseDevice_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_CloseDevice_DAP();
    }

    public static int mcuCompiler_GetDeviceVersion_DAP(ByteByReference linkType, ByteByReference linkMode) {
        return IntfDownloadMac.INSTANCE.McuCompiler_GetDeviceVersion_DAP(linkType, linkMode);
    }

    public static int mcuCompiler_SetDeviceToRV_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetDeviceToRV_DAP();
    }

    public static int mcuCompiler_SetDeviceToIAP_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetDeviceToIAP_DAP();
    }

    public static int mcuCompiler_CompareVersion_DAP(String versionFileName, ByteByReference linkType, ByteByReference linkMode) {
        return IntfDownloadMac.INSTANCE.McuCompiler_CompareVersion_DAP(versionFileName, linkType, linkMode);
    }

    /**
     * clock and chiptype pass through as plain ints with no range check in Java.
     */
    public static int mcuCompiler_SetChipType_DAP(int chiptype, int clock, boolean resave) {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetChipType_DAP(chiptype, clock, resave);
    }

    public static int mcuCompiler_Clear_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_Clear_DAP();
    }

    public static int mcuCompiler_Download_DAP(int optionType, int chipType, int addressSel, String dataFilename) {
        return IntfDownloadMac.INSTANCE.McuCompiler_Download_DAP(optionType, chipType, addressSel, dataFilename);
    }

    public static int mcuCompiler_Reset_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_Reset_DAP();
    }

    public static int mcuCompiler_CheckReadPro_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_CheckReadPro_DAP();
    }

    public static int mcuCompiler_DisableReadPro_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_DisableReadPro_DAP();
    }

    public static int mcuCompiler_EnableReadPro_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_EnableReadPro_DAP();
    }

    /**
     * memType's byte is passed by address, so any value the library stores there is visible
     * through memType.getValue() afterwards.
     */
    public static int mcuCompiler_GetChipInfo_DAP(int chiptype, ByteByReference memType, boolean bEnProtect) {
        return IntfDownloadMac.INSTANCE.McuCompiler_GetChipInfo_DAP(chiptype, memType, bEnProtect);
    }

    public static int mcuCompiler_SetROMRAM_DAP(int chiptype, int memValue) {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetROMRAM_DAP(chiptype, memValue);
    }

    public static int mcuCompiler_GetROMRAM_DAP() {
        return IntfDownloadMac.INSTANCE.McuCompiler_GetROMRAM_DAP();
    }

    public static int mcuCompiler_ClearCodeFlash_DAP(int chipType) {
        return IntfDownloadMac.INSTANCE.McuCompiler_ClearCodeFlash_DAP(chipType);
    }

    public static int mcuCompiler_ClearCodeFlashB_DAP(int chipType) {
        return IntfDownloadMac.INSTANCE.McuCompiler_ClearCodeFlashB_DAP(chipType);
    }

    public static int mcuCompiler_GetIAPType() {
        return IntfDownloadMac.INSTANCE.McuCompiler_GetIAPType();
    }

    public static int mcuCompiler_OptEnd() {
        return IntfDownloadMac.INSTANCE.McuCompiler_OptEnd();
    }

    /**
     * Both file names are converted to native strings that exist only for the duration of the
     * call.
     */
    public static int compiler_CombineHex(String outBin, String hexFiles) {
        return IntfDownloadMac.INSTANCE.Compiler_CombineHex(outBin, hexFiles);
    }

    public static int mcuCompiler_SetTwolineLowSpeed(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.McuCompiler_SetTwolineLowSpeed(chipType, clkSpeed);
    }

    /**
     * Each wrapper from here on takes chipType and clkSpeed again on every call, and this class
     * keeps no copy of them between calls.
     */
    public static int mrsFunc_QueryRProtect(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.MRSFunc_QueryRProtect(chipType, clkSpeed);
    }

    public static int mrsFunc_QueryRProtect_DAP(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.MRSFunc_QueryRProtect_DAP(chipType, clkSpeed);
    }

    public static int mrsFunc_EnableRProtect(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.MRSFunc_EnableRProtect(chipType, clkSpeed);
    }

    public static int mrsFunc_EnableRProtect_DAP(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.MRSFunc_EnableRProtect_DAP(chipType, clkSpeed);
    }

    public static int mrsFunc_DisableRProtect(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.MRSFunc_DisableRProtect(chipType, clkSpeed);
    }

    public static int mrsFunc_DisableRProtect_DAP(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.MRSFunc_DisableRProtect_DAP(chipType, clkSpeed);
    }

    /**
     * Arguments are forwarded in the same positional order as the MRSFunc_FlashOperation
     * declaration, which differs from mcuCompiler_Download's order.
     */
    public static int mrsFunc_FlashOperation(int chipType, int clkSpeed, int optionType, int addressSel, String dataFileName) {
        return IntfDownloadMac.INSTANCE.MRSFunc_FlashOperation(chipType, clkSpeed, optionType, addressSel, dataFileName);
    }

    public static int mrsFunc_FlashOperation_DAP(int chipType, int clkSpeed, int optionType, int addressSel, String dataFileName) {
        return IntfDownloadMac.INSTANCE.MRSFunc_FlashOperation_DAP(chipType, clkSpeed, optionType, addressSel, dataFileName);
    }

    /**
     * clearType is forwarded untouched as a 32-bit int after chipType and clkSpeed.
     */
    public static int mrsFunc_ClearCodeFlash(int chipType, int clkSpeed, int clearType) {
        return IntfDownloadMac.INSTANCE.MRSFunc_ClearCodeFlash(chipType, clkSpeed, clearType);
    }

    public static int mrsFunc_ClearCodeFlash_DAP(int chipType, int clkSpeed, int clearType) {
        return IntfDownloadMac.INSTANCE.MRSFunc_ClearCodeFlash_DAP(chipType, clkSpeed, clearType);
    }

    public static int mrsFunc_GetMemType(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.MRSFunc_GetMemType(chipType, clkSpeed);
    }

    public static int mrsFunc_GetMemType_DAP(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.MRSFunc_GetMemType_DAP(chipType, clkSpeed);
    }

    /**
     * memIndex is the third argument and is forwarded without any range check.
     */
    public static int mrsFunc_SetMemType(int chipType, int clkSpeed, int memIndex) {
        return IntfDownloadMac.INSTANCE.MRSFunc_SetMemType(chipType, clkSpeed, memIndex);
    }

    public static int mrsFunc_SetMemType_DAP(int chipType, int clkSpeed, int memIndex) {
        return IntfDownloadMac.INSTANCE.MRSFunc_SetMemType_DAP(chipType, clkSpeed, memIndex);
    }

    /**
     * This is the only MRSFunc_ operation with no _DAP wrapper in this class.
     */
    public static int mrsFunc_DisableDbgInterface(int chipType, int clkSpeed) {
        return IntfDownloadMac.INSTANCE.MRSFunc_DisableDbgInterface(chipType, clkSpeed);
    }


}
