package com.jalribex.cfgflashlanguage.download;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;

/**
 * This class only forwards calls into the native mcuupdate library through JNA. Each static
 * wrapper returns the native status code unchanged, and none of them adds checks, retries or
 * locking. The interface methods take their names from the exported C symbols, while the wrappers
 * use a lowercase first letter. Rename an interface method only together with the native export,
 * or its first call will fail with an UnsatisfiedLinkError.
 */
public class DownloadCommandLinux {	

	/**
     * 这里是linux C++下载程序接口所依赖的库，具体名称跟平台有关
     */
    public interface HidapiHidrawLibrary extends Library {
    	/**
    	 * JNA maps the bare name to the platform file, lib<name>.so on Linux, and looks it up on
    	 * the JNA library path and the system paths. If loading fails, the error surfaces when the
    	 * interface is first initialized, not at application start.
    	 */
    	HidapiHidrawLibrary INSTANCE = Native.loadLibrary("hidapi-hidraw", HidapiHidrawLibrary.class);
    	
    }
    
    /**
     * Like HidapiHidrawLibrary, this declares no methods. It exists only so that loading it pulls the shared
     * object into the process before mcuupdate.
     */
    public interface UsbLibrary extends Library {
    	UsbLibrary INSTANCE = Native.loadLibrary("usb-1.0", UsbLibrary.class);
    	
    }
    
    /**
     * Same pattern as HidapiHidrawLibrary and UsbLibrary. The name must match the installed shared object, or
     * initializing IntfDownloadLinux fails.
     */
    public interface JaylinkLibrary extends Library {
    	JaylinkLibrary INSTANCE = Native.loadLibrary("jaylink", JaylinkLibrary.class);
    	
    }
    
	/**
	 * 下载命令Linux库，本接口所依赖的库必须先加载，否则无法调用下载语言库
	 *
	 */
	public interface IntfDownloadLinux extends Library {
		/**
		 * Interface fields are implicitly static final and are initialized in textual order. These
		 * three therefore load their libraries before INSTANCE loads mcuupdate, which the comment
		 * above says is required. Keep them above INSTANCE, and keep the references even though
		 * nothing reads them. Removing or reordering them changes which libraries are present when
		 * mcuupdate is loaded.
		 */
		HidapiHidrawLibrary hidapiHidraw = HidapiHidrawLibrary.INSTANCE;
		/**
		 * Second dependency, loaded after hidapiHidraw and before INSTANCE because of textual order.
		 */
		UsbLibrary usb = UsbLibrary.INSTANCE;
		/**
		 * Third dependency. If any of these loads throws, the whole interface fails to initialize.
		 * Every later access then throws NoClassDefFoundError instead of retrying.
		 */
		JaylinkLibrary jaylink = JaylinkLibrary.INSTANCE;
		
		/**
		 * The first access to INSTANCE from any wrapper triggers the initialization described
		 * above. The native library then stays loaded and keeps its own device state for the life
		 * of the JVM. Java boolean parameters in this interface are passed by JNA's default
		 * mapping as a native int, 0 or 1. A String is passed as a NUL-terminated char pointer,
		 * and null is passed as a NULL pointer. A ByteByReference gives the callee the address of
		 * a single byte it may write into, so callers read linkType, linkMode or memType only
		 * after the call returns.
		 */
		IntfDownloadLinux INSTANCE = Native.loadLibrary("mcuupdate", IntfDownloadLinux.class);
		
		/**
		 * 设置芯片类型，用来确定选择二线制还是四线制RV仿真连接器，同时确定程序是否要下载ROM还是RAM中,参数chipType为芯片类型,参数commMode：二线制or四线制接口方式（0--二线制，1--四线制）
		 * @param chipType 芯片类型
		 * @param commMode 二线制or四线制接口方式
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetTargetChip(int chipType, int commMode);

		/**
		 * 开启下载论证库，失败的可能原因：
		 * 1、HID设备没有接好，或者没有安装该烧录器的接线程序；
		 * 2、引用了其他的HID设备裸接口，占用了下载器接口
		 * @return 0/1/2/3
		 */
		public int McuCompiler_OpenDevice() ;

		/**
		 * 关闭下载论证库
		 * @return 0/1/2/3
		 */
		public int McuCompiler_CloseDevice();

		/**
		 * 获取RV仿真连机器件的版本信息和类型
		 * @return 0/1/2/3
		 */
		public int McuCompiler_GetDeviceVersion(ByteByReference linkType, ByteByReference linkMode);

		/**
		 * 设置链接的芯片类型
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetChipType(int chipType, ByteByReference memType, boolean bEnProtect);

		/**
		 * 获取往ROM/RAM下载
		 * @return 0/1/2/3
		 */
		public int McuCompiler_GetROMRAM();

		/**
		 * 设定往ROM/RAM下载
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetROMRAM(int romram);

		/**
		 * 清除程序空间，参数：芯片类型
		 * @return 0/1/2/3
		 */
		public int McuCompiler_ClearCodeFlash(int chipType);

		/**
		 * 清除程序空间，参数：芯片类型
		 * @return 0/1/2/3
		 */
		public int McuCompiler_ClearCodeFlashB(int chipType);

		/**
		 * 检测芯片读保护状态
		 * @return 0/1/2/3
		 */
		public int McuCompiler_CheckReadPro();

		/**
		 * 清除芯片读保护状态
		 * @return 0/1/2/3
		 */
		public int McuCompiler_DisableReadPro();

		/**
		 * 设定芯片读保护
		 * @return 0/1/2/3
		 */
		public int McuCompiler_EnableReadPro();

		/**
		 * 禁止仿真。
		 * 注意：使用此功能后，不允许再使用上述DAP方式操作本芯片，否则程序代码可能永久丢失
		 * @return 0/1/2/3
		 */
		public int McuCompiler_DisableDebug();

		/**
		 * 清除程序空间，由下载软件判断是所有芯片的所有Flash程序空间清除还是指定芯片的指定flash程序空间清除
		 * @return 0/1/2/3
		 */
		public int McuCompiler_Clear();

		/**
		 * 将指定二进制Hex文件下载往ROM/RAM
		 * @return 0/1/2/3 1：校验有错
		 */
		public int McuCompiler_Download(int optionType, int chipType, int addressSel, String dataFilename);

		/**
		 * RV复位RISC-V仿真连接器件
		 * @return 0/1/2/3
		 */
		public int McuCompiler_Reset();

		/**
		 * 获取RV仿真连机器件的当前模式：IAP还是RV
		 * @return 0/1/2/3
		 */
		public int McuCompiler_GetDeviceMode();

		/**
		 * RV切换为IAP下载模式
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetIAPMode();

		/**
		 * 获取RV仿真连机器件的版本信息和指定版本文件的版本信息，若两版本相同，则返回1，否则返回0。若输入版本文件为Null，则进装入内置版本文件对比
		 * @return 0/1/2/3
		 */
		public int McuCompiler_CompareVersion(String versionFileName, ByteByReference linkType, ByteByReference linkMode);

		/**
		 * 升级RV仿真连机器件的版本，输入指定版本文件，若为Null，则装入内置版本文件
		 * @return 0/1/2/3
		 */
		public int McuCompiler_Update(String dataFilePath, boolean bJudgeMod);

		/**
		 * Arm连机器件的版本升级方法：先查询再打开指定的设备
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SearchAndSetArmLink();

		/**
		 * 查询所有的连接有其他程序占用的Arm仿真连接器的IAP设备
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SearchArmLink();

		/**
		 *指定Arm连接的设备IAP通道
		 * 关闭指定的禁仿真Arm设备，不然会占用该HID设备通道，导致其他占用该HID通道的软件无法使用该设备资源
		 * @return 0/1/2/3
		 */
		public int McuCompiler_CloseArmLink();

		/**
		 * 获取RVL的版本号。
		 * @return 0/1/2/3
		 */
		public int McuCompiler_GetArmLinkVersion();

		/**
		 * 将RVL的模式由IAP切换到RDP下载
		 * @return 0/1/2/3
		 */
		public int McuCompiler_ChangeArmToRvLink();

		/**
		 * 比较RVL的版本号和内置版本号的大小。
		 * @return 0/1/2/3
		 */
		public int McuCompiler_CompareARMVersion(String verfileName);

		/**
		 * 切换HID仿真到IAP
		 * @return 0/1/2/3
		 */
		public int McuCompiler_ChangeHIDToIAP();

		/**
		 * 说明：当首次切换为IAP成功后，建议调用该函数更改内部状态，完成后续连接！
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetArmFlag();

		/**
		 * 开启下载论证库，该版本为支持DAP下载模式
		 * @return 0/1/2/3
		 */
		public int McuCompiler_OpenDevice_DAP();

		/**
		 * 关闭下载论证库
		 * @return 0/1/2/3
		 */
		public int McuCompiler_CloseDevice_DAP();

		/**
		 * 获取RV仿真连机器件的版本信息和类型
		 * @return 0/1/2/3
		 */
		public int McuCompiler_GetDeviceVersion_DAP(ByteByReference linkType, ByteByReference linkMode);

		/**
		 * 切换为RV下载模式
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetDeviceToRV_DAP();

		/**
		 * 切换为IAP下载模式
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetDeviceToIAP_DAP();

		/**
		 * 获取RV仿真连机器件的版本信息和指定版本文件的版本信息
		 * @return 0/1/2/3
		 */
		public int McuCompiler_CompareVersion_DAP(String versionFileName, ByteByReference linkType, ByteByReference linkMode);

		/**
		 * 设置片类型，用来确定程序是否要下载ROM还是RAM中
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetChipType_DAP(int chipType, int clock, boolean resave);

		/**
		 * 清除程序空间，由下载软件判断是所有芯片的所有Flash程序空间清除还是指定芯片的指定Flash程序空间清除
		 * @return 0/1/2/3
		 */
		public int McuCompiler_Clear_DAP();

		/**
		 * 将指定二进制或Hex文件下载往ROM或RAM，同时烧写或校验特定芯片的可选字和装载值
		 * @return 0/1/2/3
		 */
		public int McuCompiler_Download_DAP(int optionType, int chipType, int addressSel, String dataFilename);

		/**
		 * 复位RISC-V仿真连接器件控制的芯片
		 * @return 0/1/2/3
		 */
		public int McuCompiler_Reset_DAP();

		/**
		 * 检查读保护状态
		 * @return 0/1/2/3
		 */
		public int McuCompiler_CheckReadPro_DAP();

		/**
		 * 取消读保护，以便在程序空间下载新的代码
		 * @return 0/1/2/3
		 */
		public int McuCompiler_DisableReadPro_DAP();

		/**
		 * 设定读保护，此后往程序空间中下载的代码将不可读出
		 * @return 0/1/2/3
		 */
		public int McuCompiler_EnableReadPro_DAP();

		/**
		 * 获取指定芯片信息接口
		 * @return 0/1/2/3
		 */
		public int McuCompiler_GetChipInfo_DAP(int chipType, ByteByReference memType, boolean bEnProtect);

		/**
		 * 设置对应芯片往ROM还是RAM下载
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetROMRAM_DAP(int chipType, int memValue);

		/**
		 * 获取ROM或RAM
		 * @return 0/1/2/3
		 */
		public int McuCompiler_GetROMRAM_DAP();

		/**
		 * 清除Flash程序空间或数据空间
		 * @return 0/1/2/3
		 */
		public int McuCompiler_ClearCodeFlash_DAP(int chipType);

		/**
		 * 清除Flash程序空间或数据空间
		 * @return 0/1/2/3
		 */
		public int McuCompiler_ClearCodeFlashB_DAP(int chipType);

		/**
		 * 查询IAP/DAP设备是哪个AIP
		 * @return 0/1/2/3
		 */
		public int McuCompiler_GetIAPType();

		/**
		 * 完成升级后调用本接口,释放Arm连接对象,Hid设备的handle
		 * @return 0/1/2/3
		 */
		public int McuCompiler_OptEnd();

		/**
		 * Merges the hex files listed in hexFiles, each followed by ";", into the binary file outBin.
		 */
		public int Compiler_CombineHex(String outBin, String hexFiles);

		/**
		 * 二线模式下，设定RV连机器件以低速协议与芯片连接
		 * @return 0/1/2/3
		 */
		public int McuCompiler_SetTwolineLowSpeed(int chipType, int clkSpeed);

		/**
		 * 查询芯片读保护状态
		 * 二线保护接口
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @return 0/1/2/3
		 */
		public int MRSFunc_QueryRProtect(int chipType, int clkSpeed);

		/**
		 * 查询芯片读保护状态，DAP
		 * 四线保护接口
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @return 0/1/2/3
		 */
		public int MRSFunc_QueryRProtect_DAP(int chipType, int clkSpeed);

		/**
		 * 设定芯片读保护
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @return 0/1/2/3
		 */
		public int MRSFunc_EnableRProtect(int chipType, int clkSpeed);

		/**
		 * 设定芯片读保护
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @return 0/1/2/3
		 */
		public int MRSFunc_EnableRProtect_DAP(int chipType, int clkSpeed);

		/**
		 * 取消芯片读保护
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @return 0/1/2/3
		 */
		public int MRSFunc_DisableRProtect(int chipType, int clkSpeed);

		/**
		 * 取消芯片读保护
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @return 0/1/2/3
		 */
		public int MRSFunc_DisableRProtect_DAP(int chipType, int clkSpeed);

		/**
		 * Flash读写操作（二线接口）
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @param optionType 操作类型，具体见:MIDX_REPLACE_DATAFLASH~MIDX_ERR_PIN_CTRL
		 * @param addressSel 地址选择
		 * @param dataFileName 路径，为\0结尾的UTF8编码的字符串，可为NULL
		 * @return 0/1/2/3
		 */
		public int MRSFunc_FlashOperation(int chipType, int clkSpeed, int optionType, int addressSel, String dataFileName);

		/**
		 * Flash读写操作（四线接口）
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @param optionType 操作类型，具体见:MIDX_REPLACE_DATAFLASH~MIDX_ERR_PIN_CTRL
		 * @param addressSel 地址选择
		 * @param dataFileName 路径，为\0结尾的UTF8编码的字符串，可为NULL
		 * @return 0/1/2/3
		 */
		public int MRSFunc_FlashOperation_DAP(int chipType, int clkSpeed, int optionType, int addressSel,
				String dataFileName);

		/**
		 * 擦除芯片Flash（二线接口）
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @param clearType 擦除标记，bit0-CodeFlash，bit1-BootLoader\DataFlash
		 * @return 0/1/2/3
		 */
		public int MRSFunc_ClearCodeFlash(int chipType, int clkSpeed, int clearType);

		/**
		 * 擦除芯片Flash（四线接口）
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @param clearType 擦除标记，bit0-CodeFlash，bit1-BootLoader\DataFlash
		 * @return 0/1/2/3
		 */
		public int MRSFunc_ClearCodeFlash_DAP(int chipType, int clkSpeed, int clearType);

		/**
		 * 获取内存类型（二线接口）（ROM:0/SRAM:1）
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @return 0/1/2/3
		 */
		public int MRSFunc_GetMemType(int chipType, int clkSpeed);

		/**
		 * 获取内存类型（四线接口）（ROM:0/SRAM:1）
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @return 0/1/2/3
		 */
		public int MRSFunc_GetMemType_DAP(int chipType, int clkSpeed);

		/**
		 * 设置内存类型（二线接口）（ROM:0/SRAM:1）
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @param memIndex 内存类型
		 * @return 0/1/2/3
		 */
		public int MRSFunc_SetMemType(int chipType, int clkSpeed, int memIndex);

		/**
		 * 设置内存类型（四线接口）（ROM:0/SRAM:1）
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @param memIndex 内存类型
		 * @return 0/1/2/3
		 */
		public int MRSFunc_SetMemType_DAP(int chipType, int clkSpeed, int memIndex);

		/**
		 * 禁止SDA仿真
		 * @param chipType 芯片类型
		 * @param clkSpeed 时钟速率
		 * @return 0/1/2/3
		 */
		public int MRSFunc_DisableDbgInterface(int chipType, int clkSpeed);
	}
	
	/**
	 * 设置芯片类型，用来确定选择二线制还是四线制RV仿真连接器，同时确定程序是否要下载ROM还是RAM中
	 * （请确保已经调用mcuCompiler_OpenDevice函数打开了接口设备）
	 * @param chiptype 芯片型号
	 * @param commMode 0：二线制接口； 1：四线制接口
	 */
	public static int mcuCompiler_SetTargetChip(int chiptype, int commMode) {
		// The commMode value chooses the two-line path (0) or the four-line path (1). Per the doc
		// comment, the device must already be open through mcuCompiler_OpenDevice.
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetTargetChip(chiptype, commMode);
	}
	
	/**
	 * 开启下载论证库，失败的可能原因:
	 * 1、HID设备没有接好，或者没有安装HID驱动
	 * 2、引用了其他的HID设备裸接口，占用了下载器接口
	 * 主要依赖的库：usb-1.0、jaylink、hidapi-hidraw、mcuupdate
	 */
	public static int mcuCompiler_OpenDevice() {
		// This is the first call that touches IntfDownloadLinux.INSTANCE in a typical sequence. A
		// missing usb-1.0, jaylink, hidapi-hidraw or mcuupdate shows up here as an Error rather
		// than as a return code.
		return IntfDownloadLinux.INSTANCE.McuCompiler_OpenDevice();
	}
	
	/**
	 * 关闭下载论证库
	 */
	public static int mcuCompiler_CloseDevice() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_CloseDevice();
	}
	
	/**
	 * 获取当前连接的Link设备的版本编号
	 * @param linkType 烧录器的接口类型
	 * @param linkMode 烧录器的模式
	 */
	public static int mcuCompiler_GetDeviceVersion(ByteByReference linkType, ByteByReference linkMode) {
		// Both references are filled by the native side. Pass fresh ByteByReference objects and
		// read them only after this returns.
		return IntfDownloadLinux.INSTANCE.McuCompiler_GetDeviceVersion(linkType, linkMode);
	}
	
	/**
	 * 设置链接的芯片类型
	 * @param chiptype 芯片型号
	 * @param memType 芯片存储器类型
	 * @param bEnProtect 是否读保护
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_SetChipType(int chiptype, ByteByReference memType, boolean bEnProtect) {
		// The memType argument is an output byte written by the native code. The bEnProtect flag
		// goes in by value, as an int under JNA's mapping.
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetChipType(chiptype, memType, bEnProtect);
	}
	
	/**
	 * 获取程序下载后写往ROM还是RAM
	 */
	public static int mcuCompiler_GetROMRAM() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_GetROMRAM();
	}
	
	
	/**
	 * 设置下载到ROM或是RAM
	 * @param memValue 1：下载到RAM
	 */
	public static int mcuCompiler_SetROMRAM(int memValue) {
		// Per the doc comment, 1 selects RAM. The value is passed through unchecked.
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetROMRAM(memValue);
	}
	
	/**
	 * 清除芯片的Flash
	 * @param chiptype 芯片类型
	 */
	public static int mcuCompiler_ClearCodeFlash(int chiptype) {
		return IntfDownloadLinux.INSTANCE.McuCompiler_ClearCodeFlash(chiptype);
	}
	
	/**
	 * 清除芯片的B区Flash
	 * @param chiptype 芯片类型
	 */
	public static int mcuCompiler_ClearCodeFlashB(int chiptype) {
		return IntfDownloadLinux.INSTANCE.McuCompiler_ClearCodeFlashB(chiptype);
	}
	
	/**
	 * 判断指定芯片当前是否有读保护
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_CheckReadPro() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_CheckReadPro();
	}
	
	/**
	 * 取消指定芯片的读保护
	 */
	public static int mcuCompiler_DisableReadPro() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_DisableReadPro();
	}
	
	/**
	 * 使能指定芯片的读保护
	 */
	public static int mcuCompiler_EnableReadPro() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_EnableReadPro();
	}
	
	/**
	 * 禁止指定芯片仿真
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_DisableDebug() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_DisableDebug();
	}
	
	/**
	 * 清除程序空间，由下载软件判断是所有芯片的所有flash程序空间清除还是指定芯片的指定flash程序空间清除
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_Clear() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_Clear();
	}
	
	/**
	 * 将指定二进制或Hex文件下载往ROM或RAM，同时烧写或校验芯片的可选字和装载值。
	 * 首次使用需要打开下载器, @see mcuCompiler_OpenDevice
	 * @param optionType 操作类型
	 * @param chipType 芯片类型
	 * @param addressSel 地址选择
	 * @param dataFilename Bin/Hex文件路径
	 * @return 失败原因
	 */
	public static int mcuCompiler_Download(int optionType, int chipType, int addressSel, String dataFilename) {
		// dataFilename is handed to native code as a C string in JNA's default encoding. The doc
		// comment on the interface method states that a return of 1 means a verification error.
		return IntfDownloadLinux.INSTANCE.McuCompiler_Download(optionType, chipType, addressSel, dataFilename);
	}
	
	/**
	 * 复位RISC-V仿真连接器件控制的芯片
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_Reset() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_Reset();
	}
	
	/**
	 * 获取烧录器的模式,0为RV模式,1为IAP模式
	 */
	public static int mcuCompiler_GetDeviceMode() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_GetDeviceMode();
	}
	
	/**
	 * set the mode of download-device to IAP.
	 * @return success or fail
	 */
	public static int mcuCompiler_SetIAPMode() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetIAPMode();
	}
	
	/**
	 * 比较指定版本信息和连接的设备当前版本信息
	 * @param versionFileName 设备的固件路径
	 * @param linkType 返回所用的设备是什么设备
	 * @param linkMode 返回设备的模式
	 */
	public static int mcuCompiler_CompareVersion(String versionFileName, ByteByReference linkType, ByteByReference linkMode) {
		// Per the interface comment, a null versionFileName makes the native side compare against
		// its built-in version file. A result of 1 means the versions match and 0 means they
		// differ.
		return IntfDownloadLinux.INSTANCE.McuCompiler_CompareVersion(versionFileName, linkType, linkMode);
	}
	
	/**
	 * 升级RV仿真连机器件的版本，输入指定版本文件，若为Null，则装入内置版本文件(注意：升级后需要断开并连接USB设备)
	 * @param dataFilePath 升级版本文件路径
	 * @param bJudgeMod 是否判断模式
	 */
	public static int mcuCompiler_Update(String dataFilePath, boolean bJudgeMod) {
		// A null dataFilePath loads the built-in version file. Per the doc comment, the USB device
		// must be unplugged and reconnected after a successful update.
		return IntfDownloadLinux.INSTANCE.McuCompiler_Update(dataFilePath, bJudgeMod);
	}
	
	/**
	 * Arm连机器件的版本升级方法：先查询再打开指定的设备
	 */
	public static int mcuCompiler_SearchAndSetArmLink() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_SearchAndSetArmLink();
	}
	
	/**
	 * 查询所有的连接有其他程序占用的Arm仿真连接器的IAP设备
	 */
	public static int mcuCompiler_SearchArmLink() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_SearchArmLink();
	}
	
	/**
	 * 指定Arm连接的设备IAP通道
	 * 关闭指定的禁仿真Arm设备，不然会占用该HID设备通道，导致其他占用该HID通道的软件无法使用该设备资源
	 * @return success or fail
	 */
	public static int mcuCompiler_CloseArmLink() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_CloseArmLink();
	}
	
	/**
	 * 获取RVL的版本号。
	 * @return success or fail
	 */
	public static int mcuCompiler_GetArmLinkVersion() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_GetArmLinkVersion();
	}

	/**
	 * 将RVL的模式由IAP切换到RDP下载
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_ChangeArmToRvLink() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_ChangeArmToRvLink();
	}
	
	/**
	 * 比较RVL的版本号和内置版本号的大小。
	 * @return success or fail
	 */
	public static int mcuCompiler_CompareARMVersion(String versionFileName) {
		return IntfDownloadLinux.INSTANCE.McuCompiler_CompareARMVersion(versionFileName);
	}
	
	/**
	 * 切换HID仿真到IAP
	 * HID连接器件由RV模式切换为IAP下载模式(RDP-->IAP).注意：如果成功切换后，一定要首先完成IAP升级后才能再进行其它操作
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_ChangeHIDToIAP() {
		// After a successful switch, the IAP upgrade must finish before any other operation, per
		// the doc comment.
		return IntfDownloadLinux.INSTANCE.McuCompiler_ChangeHIDToIAP();
	}
	
	/**
	 * 说明：当首次切换为IAP成功后，建议调用该函数更改内部状态，完成后续连接！下次连接不需要调用该函数
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_SetArmFlag() {
		// Per the doc comment, call this once after the first successful switch to IAP; later
		// connections do not need it.
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetArmFlag();
	}
	
	/**
	 * 开启下载论证库，该版本为支持DAP下载模式
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_OpenDevice_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_OpenDevice_DAP();
	}
	
	/**
	 * 关闭下载论证库
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_CloseDevice_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_CloseDevice_DAP();
	}
	
	/**
	 * 获取RV仿真连机器件的版本信息和类型
	 * @param linkType 烧录器类型
	 * @param linkMode 烧录器模式
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_GetDeviceVersion_DAP(ByteByReference linkType, ByteByReference linkMode) {
		return IntfDownloadLinux.INSTANCE.McuCompiler_GetDeviceVersion_DAP(linkType, linkMode);
	}
	
	/**
	 * 切换为RV下载模式
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_SetDeviceToRV_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetDeviceToRV_DAP();
	}
	
	/**
	 * 切换为IAP下载模式
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_SetDeviceToIAP_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetDeviceToIAP_DAP();
	}
	
	/**
	 * 获取RV仿真连机器件的版本信息和指定版本文件的版本信息
	 * @param versionFileName 升级文件路径
	 * @param linkType 获取下载器类型
	 * @param linkMode 获取下载器链接模式，用户可针对此返回值执行相应操作，比如切换模式
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_CompareVersion_DAP(String versionFileName, ByteByReference linkType, ByteByReference linkMode) {
		// linkMode is written by the native side so the caller can decide on a follow-up step such
		// as a mode switch.
		return IntfDownloadLinux.INSTANCE.McuCompiler_CompareVersion_DAP(versionFileName, linkType, linkMode);
	}
	
	/**
	 * 设置片类型，用来确定程序是否要下载ROM还是RAM中
	 * @param chiptype 芯片型号
	 * @param clock 设置下载器烧录速率
	 * @param resave 是否重新保存
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_SetChipType_DAP(int chiptype, int clock, boolean resave) {
		// The clock value sets the programmer speed. The resave flag is passed as an int, 0 or 1.
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetChipType_DAP(chiptype, clock, resave);
	}
	
	/**
	 * 清除程序空间，由下载软件判断是所有芯片的所有Flash程序空间清除还是指定芯片的指定Flash程序空间清除
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_Clear_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_Clear_DAP();
	}
	
	/**
	 * 将指定二进制或Hex文件下载往ROM或RAM，同时烧写或校验特定芯片的可选字和装载值
	 * @param optionType 操作类型
	 * @param chipType 芯片类型
	 * @param addressSel 地址选择
	 * @param dataFilename Bin/Hex文件路径
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_Download_DAP(int optionType, int chipType, int addressSel, String dataFilename) {
		return IntfDownloadLinux.INSTANCE.McuCompiler_Download_DAP(optionType, chipType, addressSel, dataFilename);
	}
	
	/**
	 * 复位RISC-V仿真连接器件控制的芯片
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_Reset_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_Reset_DAP();
	}
	
	/**
	 * 检查读保护状态
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_CheckReadPro_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_CheckReadPro_DAP();
	}
	
	/**
	 * 取消读保护，以便在程序空间下载新的代码
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_DisableReadPro_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_DisableReadPro_DAP();
	}
	
	/**
	 * 设定读保护，此后往程序空间中下载的代码将不可读出
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_EnableReadPro_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_EnableReadPro_DAP();
	}
	
	/**
	 * 获取指定芯片信息接口
	 * @param chiptype 芯片类型
	 * @param memType 芯片存储器类型，即ROM or RAM
	 * @param bEnProtect 芯片读保护状态
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_GetChipInfo_DAP(int chiptype, ByteByReference memType, boolean bEnProtect) {
		// Here bEnProtect is an input passed by value, so the native side cannot report the
		// protect state through it. Only memType is written back.
		return IntfDownloadLinux.INSTANCE.McuCompiler_GetChipInfo_DAP(chiptype, memType, bEnProtect);
	}
	
	/**
	 * 设置对应芯片往ROM还是RAM下载
	 * @param chiptype 芯片类型
	 * @param memValue 设置往芯片的ROM还是RAM
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_SetROMRAM_DAP(int chiptype, int memValue) {
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetROMRAM_DAP(chiptype, memValue);
	}
	
	/**
	 * 获取ROM或RAM
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_GetROMRAM_DAP() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_GetROMRAM_DAP();
	}
	
	/**
	 * 清除Flash程序空间或数据空间
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_ClearCodeFlash_DAP(int chipType) {
		return IntfDownloadLinux.INSTANCE.McuCompiler_ClearCodeFlash_DAP(chipType);
	}
	
	/**
	 * 清除Flash程序空间或数据空间
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_ClearCodeFlashB_DAP(int chipType) {
		return IntfDownloadLinux.INSTANCE.McuCompiler_ClearCodeFlashB_DAP(chipType);
	}
	
	/**
	 * 查询IAP/DAP设备是哪个AIP
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_GetIAPType() {
		return IntfDownloadLinux.INSTANCE.McuCompiler_GetIAPType();
	}
	
	/**
	 * 完成升级后调用本接口,释放Arm连接对象,Hid设备的handle
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_OptEnd() {
		// Releases the Arm link object and the HID handle once an upgrade is finished.
		return IntfDownloadLinux.INSTANCE.McuCompiler_OptEnd();
	}

	/**
	 * Merges the hex files listed in hexFiles, each followed by ";", into the binary file outBin.
	 */
	public static int compiler_CombineHex(String outBin, String hexFiles) {
		return IntfDownloadLinux.INSTANCE.Compiler_CombineHex(outBin, hexFiles);
	}
	
	/**
	 * 二线模式下，设定RV连机器件以低速协议与芯片连接
	 * @return 0/1/2/3
	 */
	public static int mcuCompiler_SetTwolineLowSpeed(int chipType, int clkSpeed) {
		return IntfDownloadLinux.INSTANCE.McuCompiler_SetTwolineLowSpeed(chipType, clkSpeed);
	}
	
	/**
	 * 二线保护接口
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_QueryRProtect(int chipType, int clkSpeed) {
		return IntfDownloadLinux.INSTANCE.MRSFunc_QueryRProtect(chipType, clkSpeed);
	}

	/**
	 * 查询芯片读保护状态，DAP
	 * 四线保护接口
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_QueryRProtect_DAP(int chipType, int clkSpeed) {
		return IntfDownloadLinux.INSTANCE.MRSFunc_QueryRProtect_DAP(chipType, clkSpeed);
	}

	/**
	 * 设定芯片读保护
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_EnableRProtect(int chipType, int clkSpeed) {
		return IntfDownloadLinux.INSTANCE.MRSFunc_EnableRProtect(chipType, clkSpeed);
	}

	/**
	 * 设定芯片读保护
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_EnableRProtect_DAP(int chipType, int clkSpeed) {
		return IntfDownloadLinux.INSTANCE.MRSFunc_EnableRProtect_DAP(chipType, clkSpeed);
	}
	
	/**
	 * 取消芯片读保护
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_DisableRProtect(int chipType, int clkSpeed) {
		return IntfDownloadLinux.INSTANCE.MRSFunc_DisableRProtect(chipType, clkSpeed);
	}

	/**
	 * 取消芯片读保护
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_DisableRProtect_DAP(int chipType, int clkSpeed) {
		return IntfDownloadLinux.INSTANCE.MRSFunc_DisableRProtect_DAP(chipType, clkSpeed);
	}

	/**
	 * Flash读写操作（二线接口）
	 * @param dataFileName 路径，为\0结尾的UTF8编码的字符串，可为NULL
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_FlashOperation(int chipType, int clkSpeed, int optionType, int addressSel,
			String dataFileName) {
		// dataFileName may be null, per the doc comment. The native side expects a NUL-terminated
		// UTF-8 path, and JNA converts the String with its configured default encoding.
		return IntfDownloadLinux.INSTANCE.MRSFunc_FlashOperation(chipType, clkSpeed, optionType, addressSel,
				dataFileName);
	}

	/**
	 * Flash读写操作（四线接口）
	 * @param dataFileName 路径，为\0结尾的UTF8编码的字符串，可为NULL
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_FlashOperation_DAP(int chipType, int clkSpeed, int optionType, int addressSel,
			String dataFileName) {
		// This is the four-line counterpart of mrsFunc_FlashOperation, with the same rules for
		// dataFileName.
		return IntfDownloadLinux.INSTANCE.MRSFunc_FlashOperation_DAP(chipType, clkSpeed, optionType, addressSel,
				dataFileName);
	}

	/**
	 * 擦除芯片Flash（二线接口）
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_ClearCodeFlash(int chipType, int clkSpeed, int clearType) {
		// clearType is a bit mask: bit0 erases code flash and bit1 erases the bootloader or data
		// flash. For example, 3 (binary 11) requests both.
		return IntfDownloadLinux.INSTANCE.MRSFunc_ClearCodeFlash(chipType, clkSpeed, clearType);
	}

	/**
	 * 擦除芯片Flash（四线接口）
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_ClearCodeFlash_DAP(int chipType, int clkSpeed, int clearType) {
		// Takes the same clearType bit mask as the two-line version. For example, 1 erases code
		// flash only.
		return IntfDownloadLinux.INSTANCE.MRSFunc_ClearCodeFlash_DAP(chipType, clkSpeed, clearType);
	}

	/**
	 * 获取内存类型（二线接口）（ROM:0/SRAM:1）
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_GetMemType(int chipType, int clkSpeed) {
		return IntfDownloadLinux.INSTANCE.MRSFunc_GetMemType(chipType, clkSpeed);
	}

	/**
	 * 获取内存类型（四线接口）（ROM:0/SRAM:1）
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_GetMemType_DAP(int chipType, int clkSpeed) {
		return IntfDownloadLinux.INSTANCE.MRSFunc_GetMemType_DAP(chipType, clkSpeed);
	}

	/**
	 * 设置内存类型（二线接口）（ROM:0/SRAM:1）
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_SetMemType(int chipType, int clkSpeed, int memIndex) {
		// memIndex follows the doc comment's mapping, where 0 is ROM and 1 is SRAM.
		return IntfDownloadLinux.INSTANCE.MRSFunc_SetMemType(chipType, clkSpeed, memIndex);
	}

	/**
	 * 设置内存类型（四线接口）（ROM:0/SRAM:1）
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_SetMemType_DAP(int chipType, int clkSpeed, int memIndex) {
		return IntfDownloadLinux.INSTANCE.MRSFunc_SetMemType_DAP(chipType, clkSpeed, memIndex);
	}

	/**
	 * 禁止SDA仿真
	 * @return 0/1/2/3
	 */
	public static int mrsFunc_DisableDbgInterface(int chipType, int clkSpeed) {
		// Per the interface notes on McuCompiler_DisableDebug, once debugging is disabled the chip
		// must not be accessed again in DAP mode, or its program code may be lost permanently.
		return IntfDownloadLinux.INSTANCE.MRSFunc_DisableDbgInterface(chipType, clkSpeed);
	}
	
}
