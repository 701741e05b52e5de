/*
 * Lets the user edit a project's flash-download settings and run one-off commands against an
 * attached debug adapter. The constructor builds the MCU display lists and the name-to-address map
 * from the vendor component descriptions. createDialogArea builds the widgets, then calls
 * addListeners, and then initWidget fills them from the project template. drawWidgetEnableStatus
 * turns controls on or off according to the FlashDescription of the chosen family. The command
 * buttons call TargetDownloadHandler and DownloadCommand, usually ending with removeJNABinding.
 * okPressed writes the widget values back into the template and saves them.
 */
package com.jalribex.cfgflashlanguage.download;

import autoStart.AutoStartAction;
import autoStart.MRSTemplate;
import autoStart.MRSUtils;

import com.sun.jna.ptr.ByteByReference;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

import mrsdebugger.FlashDescription;
import mrsdebugger.VendorComponent;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * 配置目标板
 */
@SuppressWarnings("restriction")
public class DownloadConfigDialog extends Dialog {
	/**
	 * Passed to clearControlMsg and to the string replace in the handlers to blank the message
	 * area, the status label and the " >> " marker.
	 */
	private static final String EMPTY_STR = "";
	/**
	 * The four icons are static, so they are loaded once per class load and shared by every dialog
	 * instance; each needs the named plugin to resolve the icon path.
	 */
	private static final Image IMAGE_QUERY = AbstractUIPlugin.imageDescriptorFromPlugin("com.jalribex.cfgflashlanguage", "icons/query.png").createImage();
	private static final Image IMAGE_LOCK = AbstractUIPlugin.imageDescriptorFromPlugin("com.jalribex.cfgflashlanguage", "icons/lock.png").createImage();
	private static final Image IMAGE_UNLOCK = AbstractUIPlugin.imageDescriptorFromPlugin("com.jalribex.cfgflashlanguage", "icons/unlock.png").createImage();
	private static final Image IMAGE_CLOSETWOLINE = AbstractUIPlugin.imageDescriptorFromPlugin("com.jalribex.cfgflashlanguage", "icons/closetwoline.png").createImage();

	private Button btnQueryCodeProt;
	private Button btnDisableCodeProt;
	private Button btnEnableCodeProt;
	private Button btnDisableTwoLineDebug;
	private Button btnQueryTargetMode;
	private Button btnConfigTargetMode;

	private Button btnQueryMemoryAlloc;
	private Button btnConfigMemoryAlloc;
	private Button btnClearCodeFlash;

	private Combo comboMcuType;
	private Combo comboAddress;
	private Combo comboTargetMode;
	private Combo comboMemoryAlloc;
	private Combo comboClearCodeFlash;
	private Combo comboClkSpeed;
	private Combo comboDebugInterfaceMode;
	private Button btnEraseAll;
	private Button btnProgram;
	private Button btnVerify;
	private Button btnResetAndRun;
	private Button btnSDIPrintf;
	private Text textTargetPath;
	private FlashDialogMessageArea messageArea;
	private Label labelStatus;
	private Button btnTargetSelect;
	/**
	 * Holds either the ARM or the non-ARM display names, chosen in the constructor by project
	 * kind; combo lists and fallback lookups index into it.
	 */
	private String[] mcuWchArr;
	private String[] mcuGdArr;
	private String[] mcuSstarArr;
	/**
	 * Keys are display names (for example "CH32V003", not the family "CH32V00x"), so every lookup
	 * uses comboMcuType text, never the stored family type.
	 */
	private HashMap<String, String[]> mcuAddressMap;

	private IProject project;
	/**
	 * Read once by initWidget to fill the widgets and written back in okPressed before saving;
	 * drawWidgetEnableStatus reads its link and debug interface mode.
	 */
	private MRSTemplate projectTemplate;
	private Group groupOperations;

	/**
	 * The sequence number consumed by addTimeStamp; it grows for each message shown by this dialog
	 * instance and is never reset.
	 */
	private int count = 0;

	/**
	 * Chooses the combo list by name prefix. Any name that matches none of the prefixes, including
	 * an empty or missing one, gets the WCH list.
	 */
	private String[] getAllMcuTypesInVendor(String mcuType) {
		if (mcuType == null || mcuType.startsWith("CH")) {
			return this.mcuWchArr;
		}
		if (mcuType.startsWith("GD")) {
			return this.mcuGdArr;
		}
		if (mcuType.startsWith("SSU")) {
			return this.mcuSstarArr;
		}
		return this.mcuWchArr;
	}

	/**
	 * Converts a display name back to the stored family type, reversing the mapping in the
	 * constructor.
	 */
	private static String getMcuTypeOf(String shownMcuType) {
		if (shownMcuType.equals("CH32V003")) {
			return "CH32V00x";
		} else if (shownMcuType.equals("CH565/9")) {
			return "CH56x";
		}
		return shownMcuType;
	}

	protected DownloadConfigDialog(Shell parentShell, IProject project) {
		super(parentShell);
		this.mcuAddressMap = new HashMap<>();
		this.project = project;
		this.projectTemplate = MRSTemplate.getTemplateFromProject(project);
		// Adding SWT.SHEET to the inherited style asks for a sheet-style shell where the platform
		// supports one.
		setShellStyle(getShellStyle() | SWT.SHEET);

		// TreeSet keeps the names sorted and drops duplicates; a repeated type name also
		// overwrites its address array in the map, so the last description read wins.
		TreeSet<String> treeSetRV = new TreeSet<String>();
		TreeSet<String> treeSetArm = new TreeSet<String>();
		for (VendorComponent vendorComponent : AutoStartAction.getVendorComponentList()) {
			if (vendorComponent.getVendor().equals("WCH")) {
				for (FlashDescription flashDescription : vendorComponent.getFlashDescriptionList()) {
					// ARM descriptions keep their raw type name and never go through the
					// display-name renaming below.
					if (flashDescription.isbArm()) {
						treeSetArm.add(flashDescription.getMcuType());
						this.mcuAddressMap.put(flashDescription.getMcuType(), flashDescription.getAddressArr());
						continue;
					}
					// 部分系列在界面上以具体型号显示
					if (flashDescription.getMcuType().equals("CH32V00x")) {
						treeSetRV.add("CH32V003");
						this.mcuAddressMap.put("CH32V003", flashDescription.getAddressArr());
						continue;
					}
					if (flashDescription.getMcuType().equals("CH56x")) {
						treeSetRV.add("CH565/9");
						this.mcuAddressMap.put("CH565/9", flashDescription.getAddressArr());
						continue;
					}
					treeSetRV.add(flashDescription.getMcuType());
					this.mcuAddressMap.put(flashDescription.getMcuType(), flashDescription.getAddressArr());
				}
			}
		}

		// Only one of the two sets is kept, so an ARM project lists ARM types only and any other
		// project lists RISC-V types only.
		this.mcuWchArr = MRSUtils.isARM(project) ? treeSetArm.toArray(new String[0]) : treeSetRV.toArray(new String[0]);
		this.mcuGdArr = new String[] { "GD32VF103" };
		this.mcuSstarArr = new String[] { "SSU" };
		// These two vendors have no descriptions in the loop, so each gets a single fixed address
		// entry to keep combo lookups from returning null.
		this.mcuAddressMap.put("GD32VF103", new String[] { "0x08000000" });
		this.mcuAddressMap.put("SSU", new String[] { "0x08000000" });
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(NLS.bind(Messages.FlashDownloadDialog_0, this.project.getName()));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite parentComposite = (Composite) super.createDialogArea(parent);

		Composite userComp = new Composite(parentComposite, 4);
		GridLayout layout = new GridLayout();
		layout.marginHeight = convertVerticalDLUsToPixels(7);
		layout.marginWidth = convertHorizontalDLUsToPixels(7);
		layout.verticalSpacing = convertVerticalDLUsToPixels(4);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		userComp.setLayout(layout);

		GridData gd = new GridData(GridData.FILL_BOTH);
		userComp.setLayoutData(gd);
		userComp.setFont(parentComposite.getFont());

		this.groupOperations = new Group(userComp, SWT.NONE);
		this.groupOperations.setText(Messages.FlashDownloadDialog_11);
		gd = new GridData(GridData.FILL_BOTH);
		this.groupOperations.setLayoutData(gd);
		// Four equal columns hold the four icon buttons on one row; the status label below spans
		// all four.
		GridLayout gridLayout = new GridLayout(4, true);
		gridLayout.marginWidth = 10;
		this.groupOperations.setLayout(gridLayout);

		this.btnQueryCodeProt = new Button(this.groupOperations, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.btnQueryCodeProt.setLayoutData(gd);
		this.btnQueryCodeProt.setToolTipText(Messages.FlashDownloadDialog_1);
		this.btnQueryCodeProt.setImage(IMAGE_QUERY);

		this.btnEnableCodeProt = new Button(this.groupOperations, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.btnEnableCodeProt.setLayoutData(gd);
		this.btnEnableCodeProt.setToolTipText(Messages.FlashDownloadDialog_2);
		this.btnEnableCodeProt.setImage(IMAGE_LOCK);

		this.btnDisableCodeProt = new Button(this.groupOperations, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.btnDisableCodeProt.setLayoutData(gd);
		this.btnDisableCodeProt.setToolTipText(Messages.FlashDownloadDialog_3);
		this.btnDisableCodeProt.setImage(IMAGE_UNLOCK);

		this.btnDisableTwoLineDebug = new Button(this.groupOperations, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.btnDisableTwoLineDebug.setLayoutData(gd);
		this.btnDisableTwoLineDebug.setToolTipText(Messages.FlashDownloadDialog_4);
		this.btnDisableTwoLineDebug.setImage(IMAGE_CLOSETWOLINE);

		this.labelStatus = new Label(this.groupOperations, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 4;
		gd.minimumHeight = 20;
		this.labelStatus.setLayoutData(gd);
		this.labelStatus.setAlignment(SWT.CENTER);
		this.labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
		this.labelStatus.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		Composite compTargeMode = new Composite(this.groupOperations, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 4;
		compTargeMode.setLayoutData(gd);

		// Each row here is label, combo, query button, configure button; the clear-flash row has
		// no query button, so its button spans two columns to fill the row.
		compTargeMode.setLayout(new GridLayout(4, false));

		Label labelTargetMode = new Label(compTargeMode, SWT.NONE);
		labelTargetMode.setText(Messages.FlashDownloadDialog_30);
		gd = new GridData();
		gd.widthHint = 114;
		labelTargetMode.setLayoutData(gd);

		this.comboTargetMode = new Combo(compTargeMode, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.comboTargetMode.setItems(new String[] {});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 114;
		this.comboTargetMode.setLayoutData(gd);

		this.btnQueryTargetMode = new Button(compTargeMode, SWT.PUSH);
		this.btnQueryTargetMode.setText(Messages.FlashDownloadDialog_31);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.btnQueryTargetMode.setLayoutData(gd);

		this.btnConfigTargetMode = new Button(compTargeMode, SWT.PUSH);
		this.btnConfigTargetMode.setText(Messages.FlashDownloadDialog_32);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.btnConfigTargetMode.setLayoutData(gd);

		// 内存分配方式
		Label labelMemoryAlloc = new Label(compTargeMode, SWT.NONE);
		labelMemoryAlloc.setText(Messages.FlashDownloadDialog_33);
		gd = new GridData();
		labelMemoryAlloc.setLayoutData(gd);

		this.comboMemoryAlloc = new Combo(compTargeMode, SWT.DROP_DOWN | SWT.READ_ONLY);
		this.comboMemoryAlloc.setItems(new String[] {});
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.comboMemoryAlloc.setLayoutData(gd);

		this.btnQueryMemoryAlloc = new Button(compTargeMode, SWT.PUSH);
		this.btnQueryMemoryAlloc.setText(Messages.FlashDownloadDialog_31);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.btnQueryMemoryAlloc.setLayoutData(gd);

		this.btnConfigMemoryAlloc = new Button(compTargeMode, SWT.PUSH);
		this.btnConfigMemoryAlloc.setText(Messages.FlashDownloadDialog_32);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.btnConfigMemoryAlloc.setLayoutData(gd);

		// 清除代码闪存
		Label labelClearAllCodeFlash = new Label(compTargeMode, SWT.NONE);
		labelClearAllCodeFlash.setText(Messages.FlashDownloadDialog_34);
		gd = new GridData();
		labelClearAllCodeFlash.setLayoutData(gd);

		this.comboClearCodeFlash = new Combo(compTargeMode, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The two-item choice's index is passed unchanged as the clear mode to the native
		// clear-flash call.
		this.comboClearCodeFlash.setItems(new String[] { Messages.FlashDownloadDialog_35, Messages.FlashDownloadDialog_36 });
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.comboClearCodeFlash.setLayoutData(gd);

		this.btnClearCodeFlash = new Button(compTargeMode, SWT.PUSH);
		this.btnClearCodeFlash.setText(Messages.FlashDownloadDialog_32);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		this.btnClearCodeFlash.setLayoutData(gd);

		// Target
		Group groupTarget = new Group(userComp, SWT.NONE);
		groupTarget.setText(Messages.FlashDownloadDialog_5);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		groupTarget.setLayoutData(gd);
		// Three columns: label, control, and an empty filler label, so every row of the target
		// group lines up with the file row that has a button in the third column.
		gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 15;
		groupTarget.setLayout(gridLayout);

		Label textMcuType = new Label(groupTarget, SWT.NONE);
		textMcuType.setText(Messages.FlashDownloadDialog_6);
		gd = new GridData();
		gd.widthHint = 114;
		textMcuType.setLayoutData(gd);

		this.comboMcuType = new Combo(groupTarget, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The list comes from the template's stored family prefix, so the user can only switch
		// within that vendor's list.
		this.comboMcuType.setItems(getAllMcuTypesInVendor(this.projectTemplate.getMcuType()));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 114;
		this.comboMcuType.setLayoutData(gd);
		// Selecting another MCU reloads the address list for that display name, picks its first
		// address, and recomputes which controls are enabled.
		this.comboMcuType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 切换MCU名称
				DownloadConfigDialog.this.comboAddress.setItems(DownloadConfigDialog.this.mcuAddressMap.get(DownloadConfigDialog.this.comboMcuType.getText()));
				DownloadConfigDialog.this.comboAddress.select(0);

				drawWidgetEnableStatus();
			}
		});

		Label empty = new Label(groupTarget, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		empty.setLayoutData(gd);

		Label labelAddress = new Label(groupTarget, SWT.NONE);
		gd = new GridData();
		labelAddress.setText(Messages.FlashDownloadDialog_7);
		labelAddress.setLayoutData(gd);

		this.comboAddress = new Combo(groupTarget, SWT.DROP_DOWN | SWT.READ_ONLY);
		// A starting address list picked by link; initWidget replaces these items right after,
		// using the selected MCU name.
		this.comboAddress.setItems(this.mcuAddressMap.get(this.projectTemplate.getLink().equals("WCH-Link") ? this.mcuWchArr[0] : this.mcuGdArr[0]));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.comboAddress.setLayoutData(gd);

		Label empty2 = new Label(groupTarget, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		empty2.setLayoutData(gd);

		Label labelClkSpeed = new Label(groupTarget, SWT.NONE);
		gd = new GridData();
		labelClkSpeed.setLayoutData(gd);
		labelClkSpeed.setText(Messages.FlashDownloadDialog_37);

		this.comboClkSpeed = new Combo(groupTarget, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.comboClkSpeed.setLayoutData(gd);
		// Three speed choices; handlers and okPressed use index + 1, so the first entry is 1 and
		// no selection gives 0.
		this.comboClkSpeed.setItems(new String[] { Messages.FlashDownloadDialog_38, Messages.FlashDownloadDialog_39, Messages.FlashDownloadDialog_40 });

		Label empty3 = new Label(groupTarget, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		empty3.setLayoutData(gd);

		// JTAG/SWD选择
		Label labelDebugInterfaceMode = new Label(groupTarget, SWT.NONE);
		gd = new GridData();
		labelDebugInterfaceMode.setLayoutData(gd);
		labelDebugInterfaceMode.setText(Messages.FlashDownloadDialog_43);

		this.comboDebugInterfaceMode = new Combo(groupTarget, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.comboDebugInterfaceMode.setLayoutData(gd);
		// The selection index is passed directly as the debug interface mode to the native calls
		// and saved as-is, so an empty selection passes -1.
		this.comboDebugInterfaceMode.setItems(new String[] { Messages.FlashDownloadDialog_41, Messages.FlashDownloadDialog_42 });

		Label empty4 = new Label(groupTarget, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		empty4.setLayoutData(gd);

		Label labelHexPath = new Label(groupTarget, SWT.NONE);
		labelHexPath.setText(Messages.FlashDownloadDialog_8);
		gd = new GridData();
		labelHexPath.setLayoutData(gd);

		this.textTargetPath = new Text(groupTarget, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.textTargetPath.setLayoutData(gd);

		this.btnTargetSelect = new Button(groupTarget, SWT.PUSH);
		this.btnTargetSelect.setText(Messages.FlashDownloadDialog_9);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.btnTargetSelect.setLayoutData(gd);

		Group groupOption = new Group(userComp, SWT.NONE);
		groupOption.setText(Messages.FlashDownloadDialog_10);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		groupOption.setLayoutData(gd);
		// Five columns put the five option check boxes on a single row.
		gridLayout = new GridLayout(5, false);
		groupOption.setLayout(gridLayout);

		this.btnEraseAll = new Button(groupOption, SWT.CHECK);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		this.btnEraseAll.setLayoutData(gd);
		this.btnEraseAll.setText(Messages.FlashDownloadDialog_12);

		this.btnProgram = new Button(groupOption, SWT.CHECK);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		this.btnProgram.setLayoutData(gd);
		this.btnProgram.setText(Messages.FlashDownloadDialog_13);

		this.btnVerify = new Button(groupOption, SWT.CHECK);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		this.btnVerify.setLayoutData(gd);
		this.btnVerify.setText(Messages.FlashDownloadDialog_14);

		this.btnResetAndRun = new Button(groupOption, SWT.CHECK);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		this.btnResetAndRun.setLayoutData(gd);
		this.btnResetAndRun.setText(Messages.FlashDownloadDialog_15);

		this.btnSDIPrintf = new Button(groupOption, SWT.CHECK);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		this.btnSDIPrintf.setLayoutData(gd);
		this.btnSDIPrintf.setText(Messages.FlashDownloadDialog_151);

		this.messageArea = new FlashDialogMessageArea();
		this.messageArea.createContents(userComp);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.messageArea.setMessageLayoutData(gd);

		// Listeners go on before initWidget, but SWT's programmatic select() fires no selection
		// events, which is why initWidget sets the address list itself. initWidget calls
		// drawWidgetEnableStatus, so it must run after every widget exists.
		addListeners();
		initWidget();

		applyDialogFont(parentComposite);
		return parentComposite;
	}

	/**
	 * 绘制widget的enable状态
	 *
	 * 根据调试器类型及所选MCU的支持情况，绘制需要disable的控件为灰色
	 */
	protected void drawWidgetEnableStatus() {
		// With any other link, the protection, target-mode, memory and clear-flash controls are
		// disabled. The option check boxes and the debug interface combo keep whatever state they
		// had.
		if (this.projectTemplate.getLink().equals("WCH-Link")) {
			this.comboTargetMode.setEnabled(true);
			this.btnQueryTargetMode.setEnabled(true);
			this.btnConfigTargetMode.setEnabled(true);

			for (VendorComponent vendorComponent : AutoStartAction.getVendorComponentList()) {
				if (vendorComponent.getVendor().equals("WCH")) {
					for (FlashDescription flashDescription : vendorComponent.getFlashDescriptionList()) {
						// Matches the family of the shown name, case-insensitively. Controls are
						// changed only when a description matches; if none matches, they keep
						// their previous state.
						if (getMcuTypeOf(this.comboMcuType.getText()).toUpperCase().equals(flashDescription.getMcuType().toUpperCase())) {

							this.btnQueryCodeProt.setEnabled(flashDescription.isbSupportReadProtectOpts());
							this.btnEnableCodeProt.setEnabled(flashDescription.isbSupportReadProtectOpts());
							this.btnDisableCodeProt.setEnabled(flashDescription.isbSupportReadProtectOpts());
							// This one family always gets the two-line button disabled, even when
							// it lacks read-protect support.
							if (flashDescription.getMcuType().equals("CH857x")) {
								this.btnDisableTwoLineDebug.setEnabled(false);
							} else {
								// 和查询保护互斥
								this.btnDisableTwoLineDebug.setEnabled(!flashDescription.isbSupportReadProtectOpts());
							}
							this.comboMemoryAlloc.setEnabled(flashDescription.isbSupportMemoryAssign());
							this.btnQueryMemoryAlloc.setEnabled(flashDescription.isbSupportMemoryAssign());
							this.btnConfigMemoryAlloc.setEnabled(flashDescription.isbSupportMemoryAssign());
							boolean bSupportDebugInterfaceMode = flashDescription.isbSupportDebugInterfaceMode();
							if (bSupportDebugInterfaceMode) {
								this.comboDebugInterfaceMode.setEnabled(true);
								// The template's saved mode index is restored each time the MCU
								// changes, discarding a choice made in the combo before that.
								this.comboDebugInterfaceMode.select(this.projectTemplate.getDebugInterfaceMode());
							} else {
								this.comboDebugInterfaceMode.setEnabled(false);
								// Clearing the selection makes getSelectionIndex return -1, which
								// then goes to the native calls and is saved by okPressed.
								this.comboDebugInterfaceMode.select(-1);
							}
							this.comboClearCodeFlash.setEnabled(flashDescription.isbSupportEraseCodeFlash());
							this.btnClearCodeFlash.setEnabled(flashDescription.isbSupportEraseCodeFlash());
							this.btnEraseAll.setEnabled(flashDescription.isbSupportEraseAll());
							this.btnProgram.setEnabled(flashDescription.isbSupportProgram());
							this.btnVerify.setEnabled(flashDescription.isbSupportVerify());
							this.btnResetAndRun.setEnabled(flashDescription.isbSupportResetRun());
							this.btnSDIPrintf.setEnabled(flashDescription.isbSupportSDIPrintf());
						}
					}
				}
			}
		} else {
			this.btnQueryCodeProt.setEnabled(false);
			this.btnEnableCodeProt.setEnabled(false);
			this.btnDisableCodeProt.setEnabled(false);
			this.btnDisableTwoLineDebug.setEnabled(false);

			this.comboTargetMode.setEnabled(false);
			this.btnQueryTargetMode.setEnabled(false);
			this.btnConfigTargetMode.setEnabled(false);

			this.comboMemoryAlloc.setEnabled(false);
			this.btnQueryMemoryAlloc.setEnabled(false);
			this.btnConfigMemoryAlloc.setEnabled(false);

			this.comboClearCodeFlash.setEnabled(false);
			this.btnClearCodeFlash.setEnabled(false);
		}
	}

	private void addListeners() {
		// Reacts only for an MCU whose erase-all is forbidden: checking the box shows the warning
		// and unchecking it clears the message area. For other MCUs the box toggles silently.
		this.btnEraseAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (MRSUtils.isEraseAllForbidden(DownloadConfigDialog.this.projectTemplate.getMcu())) {
					if (DownloadConfigDialog.this.btnEraseAll.getSelection()) {
						clearControlMsg();
						DownloadConfigDialog.this.messageArea.updateText(NLS.bind(Messages.TargetDownloadHandler_463, DownloadConfigDialog.this.projectTemplate.getMcu()), 2);
					} else {
						clearControlMsg();
					}
				}
			}
		});

		// Opens a workspace tree filtered to hex and bin files and stores the chosen file's
		// project-relative path, with its absolute location as the tooltip.
		this.btnTargetSelect.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("restriction")
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 打开选取文件对话框
				ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(),
						new WorkbenchLabelProvider(), new WorkbenchContentProvider());
				dialog.setAllowMultiple(false);

				TargetExtensionFilter targetExtensionFilter = new TargetExtensionFilter();
				targetExtensionFilter.addFileExtension("hex");
				targetExtensionFilter.addFileExtension("bin");
				dialog.addFilter(targetExtensionFilter);
				dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());

				String strTargetPath = DownloadConfigDialog.this.textTargetPath.getText();
				if (strTargetPath != null && !strTargetPath.isEmpty()) {
					// The text may hold several paths joined by ';'. Each is resolved against this
					// project so the tree opens with those files preselected.
					String[] arrTargetPath = strTargetPath.split(";");
					int len = arrTargetPath.length;
					if (len > 1) {
						IFile[] fileArr = new IFile[len];
						for (int i = 0; i < len; ++i) {
							fileArr[i] = DownloadConfigDialog.this.project.getFile(arrTargetPath[i]);
						}
						dialog.setInitialSelection(fileArr);
					} else {
						IFile file = DownloadConfigDialog.this.project.getFile(strTargetPath);
						if (null != file) {
							dialog.setInitialSelection(file);
						}
					}
				}

				dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
				dialog.setTitle(Messages.FlashDownloadDialog_19);
				dialog.setMessage(Messages.FlashDownloadDialog_18);

				// Multiple selection is off, so only the first result is used; the text shows the
				// path relative to the file's project, and okPressed saves that text.
				if (dialog.open() == Window.OK) {
					Object[] rs = dialog.getResult();

					if (null != rs) {
						Object object = rs[0];
						IResource resource = (IResource) object;
						String abs = resource.getLocation().toOSString();
						DownloadConfigDialog.this.project.getLocation().toOSString();
						DownloadConfigDialog.this.textTargetPath.setText(resource.getProjectRelativePath().toOSString());
						DownloadConfigDialog.this.textTargetPath.setToolTipText(abs);
						return;
					}
				}
			}
		});

		// 查询代码保护
		this.btnQueryCodeProt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// rvProj picks between the RISC-V native call and the _DAP variant. mcuID comes
				// from the display name, and clkIndex is the 1-based speed. doUpdate returns an
				// array whose first element chooses the branch below, and only 0 goes on to talk
				// to the target.
				boolean rvProj = !MRSUtils.isARM(DownloadConfigDialog.this.project);
				int mcuID = TargetDownloadHandler.getMCUID(DownloadConfigDialog.this.comboMcuType.getText());
				int clkIndex = DownloadConfigDialog.this.comboClkSpeed.getSelectionIndex() + 1;
				int debugInterfaceMode = DownloadConfigDialog.this.comboDebugInterfaceMode.getSelectionIndex();
				int[] retCode = TargetDownloadHandler.doUpdate(getShell(), mcuID, clkIndex, debugInterfaceMode);

				switch (retCode[0]) {
				case -1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_36.replace(" >> ", EMPTY_STR)), 2);
					break;
				case 0:
					int result = 0;
					// The query returns 3 or 4 for the two protection states; any other value is
					// treated as an error code and turned into text.
					result = rvProj ? DownloadCommand.mrsFunc_QueryRProtect(mcuID, clkIndex) : DownloadCommand.mrsFunc_QueryRProtect_DAP(mcuID, clkIndex);

					switch (result) {
					case 3:
						clearControlMsg();
						// Dark green with one text for result 3, dark red with the other for
						// result 4; clearControlMsg runs first, so the label starts from gray and
						// blank.
						DownloadConfigDialog.this.labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
						DownloadConfigDialog.this.labelStatus.setText(Messages.FlashDownloadDialog_25);
						messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_141), 4);
						break;
					case 4:
						clearControlMsg();
						DownloadConfigDialog.this.labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED));
						DownloadConfigDialog.this.labelStatus.setText(Messages.FlashDownloadDialog_24);
						messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_141), 4);
						break;

					default:
						clearControlMsg();
						messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCodeMRSFunc2String(result)), 3);
						break;
					}

					break;

				case 1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_361), 4);
					break;

				default:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(retCode[0])), 3);
					break;
				}

				// The native binding is released after every outcome of the switch, so the next
				// button press starts a fresh binding.
				DownloadCommand.removeJNABinding();
			}
		});

		// 添加代码保护
		this.btnEnableCodeProt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean rvProj = !MRSUtils.isARM(DownloadConfigDialog.this.project);
				int mcuID = TargetDownloadHandler.getMCUID(DownloadConfigDialog.this.comboMcuType.getText());
				int clkIndex = DownloadConfigDialog.this.comboClkSpeed.getSelectionIndex() + 1;
				int debugInterfaceMode = DownloadConfigDialog.this.comboDebugInterfaceMode.getSelectionIndex();
				int[] retCode = TargetDownloadHandler.doUpdate(getShell(), mcuID, clkIndex, debugInterfaceMode);

				switch (retCode[0]) {
				case -1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_36.replace(" >> ", EMPTY_STR)), 2);
					break;
				case 0:
					int result = 0;
					// On a successful enable the state is queried again so the status label shows
					// what the chip now reports. A nonzero enable result is reported without
					// querying.
					result = rvProj ? DownloadCommand.mrsFunc_EnableRProtect(mcuID, clkIndex) : DownloadCommand.mrsFunc_EnableRProtect_DAP(mcuID, clkIndex);

					if (result == 0) {
						result = rvProj ? DownloadCommand.mrsFunc_QueryRProtect(mcuID, clkIndex) : DownloadCommand.mrsFunc_QueryRProtect_DAP(mcuID, clkIndex);

						switch (result) {
						case 3:
							clearControlMsg();
							DownloadConfigDialog.this.labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
							DownloadConfigDialog.this.labelStatus.setText(Messages.FlashDownloadDialog_25);
							break;

						case 4:
							clearControlMsg();
							DownloadConfigDialog.this.labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED));
							DownloadConfigDialog.this.labelStatus.setText(Messages.FlashDownloadDialog_24);
							break;

						default:
							clearControlMsg();
							messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCodeMRSFunc2String(result)), 3);
							break;
						}
					} else {
						clearControlMsg();
						messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCodeMRSFunc2String(result)), 3);
					}

					break;

				case 1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_361), 4);
					break;

				default:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(retCode[0])), 3);
					break;
				}

				DownloadCommand.removeJNABinding();
			}
		});

		// 解除代码保护
		this.btnDisableCodeProt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean rvProj = !MRSUtils.isARM(DownloadConfigDialog.this.project);
				int mcuID = TargetDownloadHandler.getMCUID(DownloadConfigDialog.this.comboMcuType.getText());
				int clkIndex = DownloadConfigDialog.this.comboClkSpeed.getSelectionIndex() + 1;
				int debugInterfaceMode = DownloadConfigDialog.this.comboDebugInterfaceMode.getSelectionIndex();
				int[] retCode = TargetDownloadHandler.doUpdate(getShell(), mcuID, clkIndex, debugInterfaceMode);

				switch (retCode[0]) {
				case -1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_36.replace(" >> ", EMPTY_STR)), 2);
					break;
				case 0:
					int result = 0;
					// Mirrors the enable handler with the disable call; the follow-up query
					// refreshes the label, and a nonzero disable result is reported directly.
					result = rvProj ? DownloadCommand.mrsFunc_DisableRProtect(mcuID, clkIndex) : DownloadCommand.mrsFunc_DisableRProtect_DAP(mcuID, clkIndex);

					if (result == 0) {
						result = rvProj ? DownloadCommand.mrsFunc_QueryRProtect(mcuID, clkIndex) : DownloadCommand.mrsFunc_QueryRProtect_DAP(mcuID, clkIndex);

						switch (result) {
						case 3:
							clearControlMsg();
							DownloadConfigDialog.this.labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
							DownloadConfigDialog.this.labelStatus.setText(Messages.FlashDownloadDialog_25);
							break;

						case 4:
							clearControlMsg();
							DownloadConfigDialog.this.labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED));
							DownloadConfigDialog.this.labelStatus.setText(Messages.FlashDownloadDialog_24);
							break;

						default:
							clearControlMsg();
							messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCodeMRSFunc2String(result)), 3);
							break;
						}
					} else {
						clearControlMsg();
						messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCodeMRSFunc2String(result)), 3);
					}

					break;

				case 1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_361), 4);
					break;

				default:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(retCode[0])), 3);
					break;
				}

				DownloadCommand.removeJNABinding();
			}
		});

		// 关闭双线调试口
		this.btnDisableTwoLineDebug.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean rvProj = !MRSUtils.isARM(DownloadConfigDialog.this.project);

				// ARM projects return before any adapter contact, so no message appears and
				// removeJNABinding is not called.
				if (!rvProj) {
					return;
				}

				int mcuID = TargetDownloadHandler.getMCUID(DownloadConfigDialog.this.comboMcuType.getText());
				int clkIndex = DownloadConfigDialog.this.comboClkSpeed.getSelectionIndex() + 1;
				int debugInterfaceMode = DownloadConfigDialog.this.comboDebugInterfaceMode.getSelectionIndex();
				int[] retCode = TargetDownloadHandler.doUpdate(getShell(), mcuID, clkIndex, debugInterfaceMode);

				switch (retCode[0]) {
				case -1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_36.replace(" >> ", EMPTY_STR)), 2);
					break;
				case 0:
					// There is no _DAP variant here; the RISC-V call is the only path. Success
					// writes its message without clearControlMsg, so the status label keeps its
					// earlier text.
					int result = DownloadCommand.mrsFunc_DisableDbgInterface(mcuID, clkIndex);
					switch (result) {
					case 0:
						DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_4), 4);
						break;

					default:
						clearControlMsg();
						messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCodeMRSFunc2String(result)), 3);
						break;
					}
					break;

				case 1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_361), 4);
					break;

				default:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(retCode[0])), 3);
					break;
				}

				DownloadCommand.removeJNABinding();
			}
		});

		// 查询调试模式
		this.btnQueryTargetMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// queryTargetMode fills the target mode combo itself; this handler only reports
				// the outcome, using error code 2's text when no adapter was found.
				boolean result = queryTargetMode();
				clearControlMsg();
				if (result) {
					DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_141), 4);
				} else {
					DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(2)), 3);
				}

				DownloadCommand.removeJNABinding();
			}
		});

		// 设置调试模式
		this.btnConfigTargetMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With nothing chosen in the target mode combo, the handler does nothing. Unlike
				// the other commands it skips doUpdate and probes adapters directly: the RISC-V
				// open, then an ARM link search, then the DAP open, then the IAP update path.
				int selectIndex = DownloadConfigDialog.this.comboTargetMode.getSelectionIndex();

				if (selectIndex == -1) {
					return;
				}

				int mcuID = TargetDownloadHandler.getMCUID(DownloadConfigDialog.this.comboMcuType.getText());
				int debugInterfaceMode = DownloadConfigDialog.this.comboDebugInterfaceMode.getSelectionIndex();
				DownloadCommand.mcuCompiler_SetTargetChip(mcuID, debugInterfaceMode);
				int result = DownloadCommand.mcuCompiler_OpenDevice();

				if (result == 0) {
					// Index 0 on an adapter that already opened in RISC-V mode needs no switch, so
					// the device is closed and the handler returns here, skipping removeJNABinding
					// at the end.
					if (selectIndex == 0) {
						clearControlMsg();
						DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_142), 4);
						DownloadCommand.mcuCompiler_CloseDevice();
						return;
					} else if (selectIndex == 1) {
						ByteByReference byteByReference_uLinkType = new ByteByReference();
						ByteByReference byteByReference_uLinkMode = new ByteByReference();
						int linkVersion = DownloadCommand.mcuCompiler_GetDeviceVersion(byteByReference_uLinkType, byteByReference_uLinkMode);
						// Masking with 0xFF turns the signed JNA byte into 0..255, so a reported
						// 0x81 reads as 129 and not -127.
						int linkId = byteByReference_uLinkType.getValue() & 0x00FF;
						// Link id 0 asks the user before flashing the firmware found by
						// getWCHLinkFirm. Id 1 flashes without asking, and any higher id only sets
						// the ARM flag.
						if (linkId == 0) {
							if (MessageDialog.openQuestion(DownloadConfigDialog.this.getShell(), Messages.TargetDownloadHandler_29,
									NLS.bind(Messages.TargetDownloadHandler_301, LinkType.getByLinkID(linkId).getName(), "RISC-V") + NLS.bind(Messages.TargetDownloadHandler_30, TargetDownloadHandler.getVersionFromDllResult(linkVersion), TargetDownloadHandler.getLocalFirmVerison(linkId, false)))) {
								/* 开始升级 */
								result = TargetDownloadHandler.updateInProgress(DownloadConfigDialog.this.getShell(), TargetDownloadHandler.getWCHLinkFirm(linkId, true).getAbsolutePath(), 0);
								clearControlMsg();
								if (result == 0) {
									DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_361), 4);
								} else {
									DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(result)), 3);
								}
							} else {
								DownloadCommand.mcuCompiler_CloseDevice();
							}
						} else if (linkId == 1) {
							result = TargetDownloadHandler.updateInProgress(DownloadConfigDialog.this.getShell(), TargetDownloadHandler.getWCHLinkFirm(linkId, true).getAbsolutePath(), 0);
							if (result == 0) {
								clearControlMsg();
								DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_144), 4);
							} else {
								clearControlMsg();
								DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(result)), 3);
							}
						} else if (linkId > 1) {
							result = DownloadCommand.mcuCompiler_SetArmFlag();
							if (result == 0) {
								DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_144), 4);
							} else {
								DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(result)), 3);
							}
						} else {
							clearControlMsg();
							DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_147), 3);
							DownloadCommand.mcuCompiler_CloseDevice();
						}
					}
				} else {
					// Reached when the RISC-V open fails; a found ARM link means the adapter is in
					// ARM mode, so index 0 asks to switch it and index 1 just reports and closes.
					result = DownloadCommand.mcuCompiler_SearchArmLink();
					if (result == 0) {
						if (selectIndex == 0) {
							boolean bQuestion = MessageDialog.openQuestion(DownloadConfigDialog.this.getShell(), Messages.TargetDownloadHandler_29,
									NLS.bind(Messages.TargetDownloadHandler_301, "WCH-Link", "ARM") + NLS.bind(Messages.TargetDownloadHandler_300, TargetDownloadHandler.getLocalFirmVerison(1, true)));
							if (bQuestion) {
								// After switching the link the code waits 1.5 s before reopening
								// the device and flashing firmware; every failure branch closes
								// whichever handle it last touched.
								result = DownloadCommand.mcuCompiler_SearchAndSetArmLink();
								if (result == 0) {
									try {
										Thread.sleep(1500);
									} catch (InterruptedException ex) {
										ex.printStackTrace();
									}
									result = DownloadCommand.mcuCompiler_OpenDevice();
									if (result == 0) {
										result = TargetDownloadHandler.updateInProgress(DownloadConfigDialog.this.getShell(),
												TargetDownloadHandler.getWCHLinkFirm(1, false).getAbsolutePath(), 0);
										if (result == 0) {
											DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_145), 4);
											DownloadCommand.mcuCompiler_CloseArmLink();
										} else {
											DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(result)), 3);
											DownloadCommand.mcuCompiler_CloseDevice();
										}
									} else {
										DownloadCommand.mcuCompiler_CloseDevice();
									}
								} else {
									DownloadCommand.mcuCompiler_CloseArmLink();
								}
							} else {
								DownloadCommand.mcuCompiler_CloseArmLink();
							}
						} else if (selectIndex == 1) {
							clearControlMsg();
							DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_146), 4);
							DownloadCommand.mcuCompiler_CloseArmLink();
						}
					} else {
						// Neither RISC-V open nor ARM link search succeeded, so the DAP interface
						// is tried; link type 1 gets a firmware update in mode 1, higher types are
						// switched back with SetDeviceToRV_DAP.
						result = DownloadCommand.mcuCompiler_OpenDevice_DAP();
						if (result == 0) {
							if (selectIndex == 0) {
								ByteByReference byteLinkType = new ByteByReference();
								ByteByReference byteLinkMode = new ByteByReference();
								DownloadCommand.mcuCompiler_GetDeviceVersion_DAP(byteLinkType, byteLinkMode);
								int linkType = byteLinkType.getValue() & 0x00FF;
								if (linkType == 1) {
									result = TargetDownloadHandler.updateInProgress(DownloadConfigDialog.this.getShell(), TargetDownloadHandler.getWCHLinkFirm(1, false).getAbsolutePath(), 1);
									if (result == 0) {
										clearControlMsg();
										DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_145), 4);
									} else {
										clearControlMsg();
										DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(result)), 3);
									}
								} else if (linkType > 1) {
									result = DownloadCommand.mcuCompiler_SetDeviceToRV_DAP();
									if (result == 0) {
										clearControlMsg();
										DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_145), 4);
									} else {
										clearControlMsg();
										DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(result)), 3);
									}
								} else {
									clearControlMsg();
									DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_147), 3);
									DownloadCommand.mcuCompiler_CloseDevice_DAP();
								}
							} else if (selectIndex == 1) {
								clearControlMsg();
								DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_146), 4);
								DownloadCommand.mcuCompiler_CloseDevice_DAP();
							}
						} else {
							// No adapter answered any probe, so the IAP update routine runs;
							// success only resets the status label to gray and shows no message.
							result = TargetDownloadHandler.updateInIAPProgress();
							if (result == 0) {
								clearControlMsg();
								DownloadConfigDialog.this.labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
							} else {
								clearControlMsg();
								DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(result)), 3);
							}
						}
					}
				}

				DownloadCommand.removeJNABinding();
			}
		});

		// 查询内存分配方式
		this.btnQueryMemoryAlloc.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean rvProj = !MRSUtils.isARM(DownloadConfigDialog.this.project);
				int mcuID = TargetDownloadHandler.getMCUID(DownloadConfigDialog.this.comboMcuType.getText());
				int clkIndex = DownloadConfigDialog.this.comboClkSpeed.getSelectionIndex() + 1;
				int debugInterfaceMode = DownloadConfigDialog.this.comboDebugInterfaceMode.getSelectionIndex();
				int[] retCode = TargetDownloadHandler.doUpdate(getShell(), mcuID, clkIndex, debugInterfaceMode);

				switch (retCode[0]) {
				case -1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_36.replace(" >> ", EMPTY_STR)), 2);
					break;
				case 0:
					// The same 1-based clock and rvProj choice as the other commands; the returned
					// number carries both the layout group and the current choice.
					int result = rvProj ? DownloadCommand.mrsFunc_GetMemType(mcuID, clkIndex) : DownloadCommand.mrsFunc_GetMemType_DAP(mcuID, clkIndex);

					// 十位为分配方案组，个位为当前选项
					int memGroup = result / 10;
					// For example, a result of 21 gives memGroup 2 and memOption 1, so the
					// three-entry list loads and "144K+48K" is selected.
					int memOption = result % 10;

					switch (memGroup) {
					case 1:
						DownloadConfigDialog.this.comboMemoryAlloc.setItems(new String[] { "192K+128K", "224K+96K", "256K+64K", "288K+32K" });
						DownloadConfigDialog.this.comboMemoryAlloc.select(memOption);
						DownloadConfigDialog.this.btnConfigMemoryAlloc.setEnabled(true);
						break;

					case 2:
						DownloadConfigDialog.this.comboMemoryAlloc.setItems(new String[] { "128K+64K", "144K+48K", "160K+32K" });
						DownloadConfigDialog.this.comboMemoryAlloc.select(memOption);
						DownloadConfigDialog.this.btnConfigMemoryAlloc.setEnabled(true);
						break;

					case 3:
						DownloadConfigDialog.this.comboMemoryAlloc.setItems(new String[] { "192K+128K", "224K+96K" });
						DownloadConfigDialog.this.comboMemoryAlloc.select(memOption);
						DownloadConfigDialog.this.btnConfigMemoryAlloc.setEnabled(true);
						break;

					case 4:
						DownloadConfigDialog.this.comboMemoryAlloc.setItems(new String[] { "192K+128K", "224K+96K", "256K+64K", "288K+32K", "128K+192K" });
						DownloadConfigDialog.this.comboMemoryAlloc.select(memOption);
						DownloadConfigDialog.this.btnConfigMemoryAlloc.setEnabled(true);
						break;
					case 5:
						DownloadConfigDialog.this.comboMemoryAlloc.setItems(new String[] { "192K+128K", "224K+96K", "128K+192K" });
						DownloadConfigDialog.this.comboMemoryAlloc.select(memOption);
						DownloadConfigDialog.this.btnConfigMemoryAlloc.setEnabled(true);
						break;

					// A group outside 1..5 (a negative error result such as -5 divides to 0)
					// empties the combo and disables the configure button, with no message shown.
					default:
						DownloadConfigDialog.this.comboMemoryAlloc.setItems(new String[] {});
						DownloadConfigDialog.this.comboMemoryAlloc.select(-1);
						DownloadConfigDialog.this.btnConfigMemoryAlloc.setEnabled(false);
						break;
					}

					break;

				case 1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_361), 4);
					break;

				default:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(retCode[0])), 3);
					break;
				}

				DownloadCommand.removeJNABinding();
			}
		});

		// 配置内存分配方式
		this.btnConfigMemoryAlloc.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index refers to whatever list the last memory query loaded and is sent
				// unchanged; with no selection the handler returns without contacting the adapter.
				int ui_memoryAlloc = DownloadConfigDialog.this.comboMemoryAlloc.getSelectionIndex();

				if (ui_memoryAlloc == -1) {
					return;
				}

				boolean rvProj = !MRSUtils.isARM(DownloadConfigDialog.this.project);
				int mcuID = TargetDownloadHandler.getMCUID(DownloadConfigDialog.this.comboMcuType.getText());
				int clkIndex = DownloadConfigDialog.this.comboClkSpeed.getSelectionIndex() + 1;
				int debugInterfaceMode = DownloadConfigDialog.this.comboDebugInterfaceMode.getSelectionIndex();
				int[] retCode = TargetDownloadHandler.doUpdate(getShell(), mcuID, clkIndex, debugInterfaceMode);

				switch (retCode[0]) {
				case -1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_36.replace(" >> ", EMPTY_STR)), 2);
					break;
				case 0:
					int result = rvProj ? DownloadCommand.mrsFunc_SetMemType(mcuID, clkIndex, ui_memoryAlloc) : DownloadCommand.mrsFunc_SetMemType_DAP(mcuID, clkIndex, ui_memoryAlloc);

					if (result == 0) {
						clearControlMsg();
						DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.FlashDownloadDelegate_143), 4);
					} else {
						clearControlMsg();
						messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCodeMRSFunc2String(result)), 3);
					}

					break;

				case 1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_361), 4);
					break;

				default:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(retCode[0])), 3);
					break;
				}

				DownloadCommand.removeJNABinding();
			}
		});

		// 清除代码flash
		this.btnClearCodeFlash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getMCUID gives -1 for a name it cannot map; that case and an empty clear-mode
				// choice are both rejected with a message before any adapter contact.
				int mcuID = TargetDownloadHandler.getMCUID(DownloadConfigDialog.this.comboMcuType.getText());

				if (mcuID == -1) {
					clearControlMsg();
					DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_49), 3);
					return;
				}

				int ui_clearCodeFlash = DownloadConfigDialog.this.comboClearCodeFlash.getSelectionIndex();

				if (ui_clearCodeFlash == -1) {
					clearControlMsg();
					DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_50), 3);
					return;
				}

				boolean rvProj = !MRSUtils.isARM(DownloadConfigDialog.this.project);
				int clkIndex = DownloadConfigDialog.this.comboClkSpeed.getSelectionIndex() + 1;
				int debugInterfaceMode = DownloadConfigDialog.this.comboDebugInterfaceMode.getSelectionIndex();
				int[] retCode = TargetDownloadHandler.doUpdate(getShell(), mcuID, clkIndex, debugInterfaceMode);

				switch (retCode[0]) {
				case -1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_36.replace(" >> ", EMPTY_STR)), 2);
					break;
				case 0:
					/* 调试器版本标识不在支持范围内时，阻止擦除操作 */
					if ((retCode[1] == 2) || (retCode[1] == 18) || (retCode[1] == 5) || (retCode[1] == 133)) {
						int result = rvProj ? DownloadCommand.mrsFunc_ClearCodeFlash(mcuID, clkIndex, ui_clearCodeFlash) : DownloadCommand.mrsFunc_ClearCodeFlash_DAP(mcuID, clkIndex, ui_clearCodeFlash);
						if (result == 0) {
							clearControlMsg();
							DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_48), 4);
						} else {
							clearControlMsg();
							// On failure the clear-mode choice is cleared, so the user must pick a
							// mode again before retrying.
							DownloadConfigDialog.this.comboClearCodeFlash.select(-1);
							DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCodeMRSFunc2String(result)), 3);
						}
					} else {
						DownloadConfigDialog.this.messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_462), 3);
					}
					break;

				case 1:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(Messages.TargetDownloadHandler_361), 4);
					break;

				default:
					clearControlMsg();
					messageArea.updateText(addTimeStamp(TargetDownloadHandler.errorCode2String(retCode[0])), 3);
					break;
				}

				DownloadCommand.removeJNABinding();
			}
		});
	}

	/**
	 * 枚举调试器类型
	 *
	 * @return 是否找到调试器
	 */
	protected boolean queryTargetMode() {
		// Probes in a fixed order and closes whatever it opened, leaving no device open on return.
		// The caller is expected to call removeJNABinding.
		int mcuID = TargetDownloadHandler.getMCUID(DownloadConfigDialog.this.comboMcuType.getText());

		int debugInterfaceMode = DownloadConfigDialog.this.comboDebugInterfaceMode.getSelectionIndex();
		DownloadCommand.mcuCompiler_SetTargetChip(mcuID, debugInterfaceMode);

		int result = DownloadCommand.mcuCompiler_OpenDevice();

		if (result == 0) {
			// Both entries are always listed, and only the selection says which mode was found: 0
			// for a RISC-V open, 1 for an ARM link or a DAP open.
			comboTargetMode.setItems(new String[] { "WCH-LinkRV", "WCH-DAPLink" });
			comboTargetMode.select(0);
			DownloadCommand.mcuCompiler_CloseDevice();
			return true;
		} else {
			result = DownloadCommand.mcuCompiler_SearchArmLink();

			if (result == 0) {
				comboTargetMode.setItems(new String[] { "WCH-LinkRV", "WCH-DAPLink" });
				comboTargetMode.select(1);
				DownloadCommand.mcuCompiler_CloseArmLink();
				return true;
			} else {
				result = DownloadCommand.mcuCompiler_OpenDevice_DAP();

				if (result == 0) {
					comboTargetMode.setItems(new String[] { "WCH-LinkRV", "WCH-DAPLink" });
					comboTargetMode.select(1);
					DownloadCommand.mcuCompiler_CloseDevice_DAP();
					return true;
				} else {
					// With no adapter found, both the target mode and memory layout lists are
					// emptied, so their configure buttons have nothing to send until a later query
					// succeeds.
					comboTargetMode.setItems(new String[] {});
					comboTargetMode.select(-1);
					comboMemoryAlloc.setItems(new String[] {});
					comboMemoryAlloc.select(-1);

					return false;
				}
			}
		}
	}

	private void initWidget() {

		// The stored family is renamed to its display form before lookup, so a template holding
		// "CH56x" searches the list for "CH565/9". A name not in the list, or no stored type,
		// falls back to the first entry.
		if (this.projectTemplate.getMcuType() != null && !this.projectTemplate.getMcuType().isEmpty()) {
			String shownMcuType = this.projectTemplate.getMcuType();
			if (this.projectTemplate.getMcuType().equals("CH32V00x")) {
				shownMcuType = "CH32V003";
			} else if (this.projectTemplate.getMcuType().equals("CH56x")) {
				shownMcuType = "CH565/9";
			}
			// Uses the same family prefix as createDialogArea did, so the index found matches the
			// items already loaded into comboMcuType.
			String[] mcuTypesInVendor = getAllMcuTypesInVendor(this.projectTemplate.getMcuType());
			int index = Arrays.asList(mcuTypesInVendor).indexOf(shownMcuType);
			if (index != -1) {
				this.comboMcuType.select(index);
			} else {
				this.comboMcuType.select(0);
			}
		} else {
			this.comboMcuType.select(0);
		}

		// Looked up by the selected display text, which is why the display renaming in the
		// constructor and above must agree.
		String[] addressArr = this.mcuAddressMap.get(this.comboMcuType.getText());
		this.comboAddress.setItems(addressArr);

		if (this.projectTemplate.getAddress() != null && !this.projectTemplate.getAddress().isEmpty()) {
			int i = 0;
			// Linear search for the saved address; if the loop runs to the end without a match, i
			// equals the array length and the first address is selected.
			for (i = 0; i < addressArr.length; ++i) {
				if (addressArr[i].equals(this.projectTemplate.getAddress())) {
					break;
				}
			}
			if (i == addressArr.length) {
				this.comboAddress.select(0);
			} else {
				this.comboAddress.select(i);
			}
		} else {
			this.comboAddress.select(0);
		}

		// clkSpeed is stored 1-based by okPressed, so a saved 2 selects index 1; 0 or below,
		// including a never-saved value, selects the first entry.
		if (this.projectTemplate.getClkSpeed() > 0) {
			this.comboClkSpeed.select(this.projectTemplate.getClkSpeed() - 1);
		} else {
			this.comboClkSpeed.select(0);
		}

		if (this.projectTemplate.getTargetPath() != null && !this.projectTemplate.getTargetPath().isEmpty()) {
			this.textTargetPath.setText(this.projectTemplate.getTargetPath());
		}

		this.btnEraseAll.setSelection(this.projectTemplate.isbEraseAll());
		this.btnProgram.setSelection(this.projectTemplate.isbProgram());
		this.btnVerify.setSelection(this.projectTemplate.isbVerify());
		this.btnResetAndRun.setSelection(this.projectTemplate.isbReset());
		this.btnSDIPrintf.setSelection(this.projectTemplate.isbSDIPrintf());

		// Runs after the MCU is selected so the enabled state matches it; it may also reselect the
		// debug interface mode from the template.
		drawWidgetEnableStatus();

		clearControlMsg();
		// The same warning the erase-all listener shows, so a forbidden erase-all that was already
		// saved is flagged as soon as the dialog opens.
		if (MRSUtils.isEraseAllForbidden(this.projectTemplate.getMcu()) && this.projectTemplate.isbEraseAll()) {
			this.messageArea.updateText(NLS.bind(Messages.TargetDownloadHandler_463, this.projectTemplate.getMcu()), 2);
		}
	}

	@Override
	protected void okPressed() {
		// bFound becomes true when any vendor description of the chosen family lacks read-protect
		// support; break only leaves the inner loop, but one match is enough.
		String str = this.comboMcuType.getText();
		boolean bFound = false;
		for (VendorComponent vendorComponent : AutoStartAction.getVendorComponentList()) {
			if (vendorComponent.getVendor().equals("WCH")) {
				for (FlashDescription flashDescription : vendorComponent.getFlashDescriptionList()) {
					if (flashDescription.getMcuType().toUpperCase().equals(getMcuTypeOf(str).toUpperCase()) && !flashDescription.isbSupportReadProtectOpts()) {
						bFound = true;
						break;
					}
				}
			}
		}

		if (bFound) {
			// Only button index 0 confirms; cancel returns 1 and closing the box returns -1, and
			// either keeps the dialog open with nothing saved.
			boolean result = MessageDialog.open(MessageDialog.WARNING, getShell(), Messages.TargetDownloadHandler_29, Messages.FlashDownloadDialog_28, SWT.NONE, Messages.TargetDownloadHandler_47,
					IDialogConstants.CANCEL_LABEL) == 0;

			if (!result) {
				return;
			}
		}

		// The family type, not the display name, is stored, so "CH32V003" is saved as "CH32V00x"
		// and initWidget maps it back.
		this.projectTemplate.setMcuType(getMcuTypeOf(this.comboMcuType.getText()));
		this.projectTemplate.setAddress(this.comboAddress.getText());
		this.projectTemplate.setTargetPath(this.textTargetPath.getText());
		this.projectTemplate.setbEraseAll(this.btnEraseAll.getSelection());
		this.projectTemplate.setbProgram(this.btnProgram.getSelection());
		this.projectTemplate.setbVerify(this.btnVerify.getSelection());
		this.projectTemplate.setbReset(this.btnResetAndRun.getSelection());
		this.projectTemplate.setbSDIPrintf(this.btnSDIPrintf.getSelection());
		// No clock selection stores 0, which initWidget reads back as the first entry; a disabled
		// debug interface combo stores -1.
		this.projectTemplate.setClkSpeed(this.comboClkSpeed.getSelectionIndex() + 1);
		this.projectTemplate.setDebugInterfaceMode(this.comboDebugInterfaceMode.getSelectionIndex());

		// A save failure is shown in the dialog, which stays open.
		try {
			MRSTemplate.saveDownloadSettings(this.project, this.projectTemplate);
		} catch (IOException e) {
			e.printStackTrace();
			clearControlMsg();
			this.messageArea.updateText(addTimeStamp(e.getMessage()), 3);
			return;
		}
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter runs okPressed with its warning and save.
		createButton(parent, IDialogConstants.OK_ID, Messages.FlashDownloadDialog_16, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.FlashDownloadDialog_17, false);
	}

	/**
	 * Resets the message area and returns the status label to blank gray; handlers call it before
	 * writing a new message so earlier results do not linger.
	 */
	private void clearControlMsg() {
		this.messageArea.updateText(EMPTY_STR, 0);
		this.labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
		this.labelStatus.setText(EMPTY_STR);
	}

	/**
	 * The prefix is the sequence count as four digits: count 7 gives 0.0007 and "0007", and count
	 * 12345 gives 1.2345 and "2345", so it wraps every 10000. count is bumped after use, and the
	 * current time follows after '#'.
	 */
	private String addTimeStamp(String str) {
		Double time = 0.0001 * count;
		count++;
		return String.format("%.4f", time).substring(2, 6) + '#' + MRSUtils.simpleDateFormat.format(new Date()) + ">> " + str;
	}
}
