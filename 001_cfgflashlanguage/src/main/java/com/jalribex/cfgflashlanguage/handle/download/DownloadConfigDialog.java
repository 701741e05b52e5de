/*
 * Builds and drives a modal configuration dialog for flashing a microcontroller: the user picks an
 * MCU model and base address, assembles up to four target files, sets erase/program/verify/reset
 * options and can query or change the chip's read protection through the native calls in
 * DownloadCommand. The caller seeds the dialog through the setters, setTargetSet and setPartGrayed
 * before opening it, because createDialogArea and initWidget read those fields to build and preset
 * the widgets. On OK, okPressed copies the widget state back into the same fields, so the getters
 * and getTargetArr return the confirmed values after the dialog closes. The target list lives in
 * one TreeSet that the table viewer displays directly, and the path text field shows only the
 * project-relative entries of that set.
 */
package com.jalribex.cfgflashlanguage.handle.download;

import com.jalribex.cfgflashlanguage.download.DownloadCommand;
import com.jalribex.cfgflashlanguage.download.DownloadTargetSource;
import com.jalribex.cfgflashlanguage.download.FlashDialogMessageArea;
import com.sun.jna.ptr.ByteByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.cdt.ui.newui.CDTStatusInfo;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;
import org.eclipse.wb.swt.ResourceManager;

public class DownloadConfigDialog extends Dialog {
	/**
	 * Used for clearing the status label and message area and as the starting value when joining
	 * paths.
	 */
	private static final String EMPTY_STR = "";

	private Button btnQueryReadProt; // 芯片读保护查询按钮
	private Button btnDisableReadProt; // 芯片禁用读保护按钮
	private Button btnEnableReadProt; // 芯片使能读保护按钮
	private Button btnDisableTwoLineDebug; // RISC-V芯片禁用两线调试口配置按钮

	private Combo comboMcuType; // MCU型号下拉框
	private Combo comboAddress; // 下载基地址下拉框
	private Button btnEraserAll; // 全片擦除Checkbox
	private Button btnProgram; // 编程Checkbox
	private Button btnVerify; // 校验Checkbox
	private Button btnReset; // 复位Checkbox

	private Text textTargetPath; // 路径Text
	private String mcuType; // MCU类型
	private String address; // 基地址

	/**
	 * These four flags preset the option checkboxes in initWidget and receive the checkbox states
	 * in okPressed, so they are only meaningful to callers before open or after OK.
	 */
	private boolean bEraseAll = true; // 是否全片擦除
	private boolean bProgram = true; // 是否编程
	private boolean bVerify = true; // 是否校验
	private boolean bReset = true; // 是否复位

	/**
	 * The combo shows this list unless partGrayed is set, in which case it shows mcuGDArr instead;
	 * initWidget looks up the preset mcuType in whichever list is active.
	 */
	private String mcuWchArr[] = {"CH32V10x", "CH56x", "CH57x"}; // CH系列MCU型号
	private String mcuGDArr[] = {"GD32VF103"};  // GD系列MCU型号
	/**
	 * Maps each model name shown in the MCU combo to the base addresses offered for it; every name
	 * in mcuWchArr and mcuGDArr has an entry, which the combo listener and initWidget rely on when
	 * they pass the lookup to setItems.
	 */
	private HashMap<String,String[]> mcuAddressMap = new HashMap<String,String[]>(); //MCU基地址
	private FlashDialogMessageArea messageArea; //状态消息区

	private Label labelStatus; //查询状态
	private Button btnTargetSelect; //文件选择按钮
	private IProject project; //当前工程

	private TableViewer tableViewer; //下载文件列表
	/**
	 * Holds every download target, both project-relative (chosen via Browse) and external (chosen
	 * via Add); the table viewer uses this set itself as its input, so changes appear after
	 * tableViewer.refresh().
	 */
	private TreeSet<DownloadTargetSource> targetSet = new TreeSet<DownloadTargetSource>(); //文件通用队列
	
	private Button btnAddTarget, btnDeleteTarget; //添加、删除列表中的下载文件
	/**
	 * Must be set through setPartGrayed before the dialog is opened, since it is read while the
	 * widgets are created and initialized, not afterwards.
	 */
	private boolean partGrayed = false; //是否将部分控件置灰
	private Group groupStatus;
	/**
	 * Fills the model-to-address map before any widget exists, so the combos can be populated in
	 * createDialogArea; the SHEET style is added to the inherited shell style.
	 */
	protected DownloadConfigDialog(Shell parentShell, IProject project) {
		super(parentShell);
		mcuAddressMap.put("CH32V10x", new String[]{"0x08000000","0x20000000"});
		mcuAddressMap.put("CH56x", new String[]{"0x00008000"});
		mcuAddressMap.put("CH57x", new String[]{"0x00000000"});
		mcuAddressMap.put("GD32VF103", new String[]{"0x08000000"});
		this.project = project;
		setShellStyle(getShellStyle() | SWT.SHEET);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell shell) {
		// Fixes the shell at 450 by 560 pixels and sets its title.
		super.configureShell(shell);
		shell.setText(Messages.FlashDownloadDialog_0);
		shell.setSize(450, 560);
	}

	/**
	 * Creates three stacked groups (protection status, download target, options) plus the message
	 * area, then wires the listeners and finally calls initWidget; initWidget must run last
	 * because it selects combo items and sets button states on widgets created here.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite userComp = new Composite(parent, SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		userComp.setLayoutData(gd);
		userComp.setLayout(new GridLayout());

		// 芯片保护状态Group
		groupStatus = new Group(userComp, SWT.NONE);
		groupStatus.setText(Messages.FlashDownloadDialog_11);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 100;
		groupStatus.setLayoutData(gd);
		// Four equal columns hold the four protection buttons in one row; the status label below
		// spans all four.
		groupStatus.setLayout(new GridLayout(4, true));

		//-- 芯片读保护状态查询
		btnQueryReadProt = new Button(groupStatus, SWT.PUSH);
		gd = new GridData();
		gd.horizontalIndent = 20;
		btnQueryReadProt.setLayoutData(gd);
		btnQueryReadProt.setToolTipText(Messages.FlashDownloadDialog_1);
		btnQueryReadProt.setImage(ResourceManager.getPluginImage("com.jalribex.cfgflashlanguage", "icons/query.png"));

		//-- 芯片使能读保护操作
		btnEnableReadProt = new Button(groupStatus, SWT.PUSH);
		gd = new GridData();
		gd.horizontalIndent = 20;
		btnEnableReadProt.setLayoutData(gd);
		btnEnableReadProt.setToolTipText(Messages.FlashDownloadDialog_2);
		btnEnableReadProt.setImage(ResourceManager.getPluginImage("com.jalribex.cfgflashlanguage", "icons/lock.png"));

		//-- 芯片禁用读保护操作
		btnDisableReadProt = new Button(groupStatus, SWT.PUSH);
		gd = new GridData();
		gd.horizontalIndent = 20;
		btnDisableReadProt.setLayoutData(gd);
		btnDisableReadProt.setToolTipText(Messages.FlashDownloadDialog_3);
		btnDisableReadProt.setImage(ResourceManager.getPluginImage("com.jalribex.cfgflashlanguage", "icons/unlock.png"));

		//-- RISC-V禁用两线调试口操作
		btnDisableTwoLineDebug = new Button(groupStatus, SWT.PUSH);
		gd = new GridData();
		gd.horizontalIndent = 20;
		btnDisableTwoLineDebug.setLayoutData(gd);
		btnDisableTwoLineDebug.setToolTipText(Messages.FlashDownloadDialog_4);
		btnDisableTwoLineDebug.setImage(ResourceManager.getPluginImage("com.jalribex.cfgflashlanguage", "icons/closetwoline.png"));

		//-- 芯片保护状态信息
		labelStatus = new Label(groupStatus, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 4;
		labelStatus.setLayoutData(gd);
		labelStatus.setAlignment(SWT.CENTER);
		labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
		labelStatus.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		//设置下载目标Group
		Group groupTarget = new Group(userComp, SWT.NONE);
		groupTarget.setText(Messages.FlashDownloadDialog_5);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		groupTarget.setLayoutData(gd);
		groupTarget.setLayout(new GridLayout(3, false));

		//-- MCU型号选择
		Label textMcuType = new Label(groupTarget, SWT.NONE);
		textMcuType.setText(Messages.FlashDownloadDialog_6);
		gd = new GridData();
		gd.horizontalIndent = 10;
		textMcuType.setLayoutData(gd);
		comboMcuType = new Combo(groupTarget, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Which model list appears depends on partGrayed as it stands at creation time.
		comboMcuType.setItems(partGrayed?mcuGDArr:mcuWchArr);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		comboMcuType.setLayoutData(gd);
		// Changing the model reloads the address choices and selects the first one; unless
		// partGrayed is set, CH56x and CH57x enable only the two-line debug button while every
		// other model enables only the three read-protection buttons.
		comboMcuType.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				comboAddress.setItems(mcuAddressMap.get(comboMcuType.getText()));
				comboAddress.select(0);
				if (!partGrayed) {
					boolean flag = comboMcuType.getText().equals("CH56x") || comboMcuType.getText().equals("CH57x");
					btnQueryReadProt.setEnabled(!flag);
					btnEnableReadProt.setEnabled(!flag);
					btnDisableReadProt.setEnabled(!flag);
					btnDisableTwoLineDebug.setEnabled(flag);
				}
			}
		});

		Label empty = new Label(groupTarget, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		empty.setLayoutData(gd);

		//-- 基地址选择
		Label textAddress = new Label(groupTarget, SWT.NONE);
		gd = new GridData();
		gd.horizontalIndent = 10;
		textAddress.setText(Messages.FlashDownloadDialog_7);
		textAddress.setLayoutData(gd);
		comboAddress = new Combo(groupTarget, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Seeded from the first WCH model regardless of partGrayed; initWidget replaces these
		// items with the ones for the model it actually selects.
		comboAddress.setItems(mcuAddressMap.get(mcuWchArr[0]));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		comboAddress.setLayoutData(gd);

		Label empty2 = new Label(groupTarget, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		empty2.setLayoutData(gd);

		//-- 下载文件路径
		Label labelHexPath = new Label(groupTarget, SWT.NONE);
		labelHexPath.setText(Messages.FlashDownloadDialog_8);
		gd = new GridData();
		gd.horizontalIndent = 10;
		labelHexPath.setLayoutData(gd);

		//-- 文件路径输入Text
		textTargetPath = new Text(groupTarget, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		textTargetPath.setLayoutData(gd);

		//-- 文件路径选择按钮
		btnTargetSelect = new Button(groupTarget, SWT.PUSH);
		btnTargetSelect.setText(Messages.FlashDownloadDialog_9);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		btnTargetSelect.setLayoutData(gd);

		//-- 下载文件列表
		tableViewer = new TableViewer(groupTarget);
		// The table sits in the middle two columns of the three-column group with the Add/Delete
		// buttons in the third, and it takes targetSet as its input.
		Table table = tableViewer.getTable();
		gd = new GridData(SWT.FILL, SWT.FILL , true, true);
		gd.horizontalSpan = 2;
		gd.horizontalIndent = 10;
		gd.heightHint = 110;
		table.setLayoutData(gd);
		// 设置为true则会显示标题栏
		table.setHeaderVisible(false);
		// 设置为true则会显示表格线条
		table.setLinesVisible(true);
		addColumns();
		tableViewer.setContentProvider(new TargetContentProvider());
		tableViewer.setLabelProvider(new TargetLabelProvider());
		tableViewer.setInput(targetSet);

		Composite compButtons = new Composite(groupTarget, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		compButtons.setLayoutData(gd);
		compButtons.setLayout(new GridLayout());

		btnAddTarget = new Button(compButtons, SWT.PUSH);
		btnAddTarget.setText(Messages.DownloadConfigDialog_3);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		btnAddTarget.setLayoutData(gd);

		btnDeleteTarget = new Button(compButtons, SWT.PUSH);
		btnDeleteTarget.setText(Messages.DownloadConfigDialog_4);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		btnDeleteTarget.setLayoutData(gd);

		Group groupOption = new Group(userComp, SWT.NONE);
		groupOption.setText(Messages.FlashDownloadDialog_10);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		groupOption.setLayoutData(gd);
		groupOption.setLayout(new GridLayout(4, false));

		//-- 全片擦除Checkbox
		btnEraserAll = new Button(groupOption, SWT.CHECK);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		btnEraserAll.setLayoutData(gd);
		btnEraserAll.setText(Messages.FlashDownloadDialog_12);
		//-- 编程Checkbox
		btnProgram = new Button(groupOption, SWT.CHECK);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		btnProgram.setLayoutData(gd);
		btnProgram.setText(Messages.FlashDownloadDialog_13);
		//-- 校验Checkbox
		btnVerify = new Button(groupOption, SWT.CHECK);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		btnVerify.setLayoutData(gd);
		btnVerify.setText(Messages.FlashDownloadDialog_14);
		//-- 复位Checkbox
		btnReset = new Button(groupOption, SWT.CHECK);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		btnReset.setLayoutData(gd);
		btnReset.setText(Messages.FlashDownloadDialog_15);

		//-- 烧录消息输出
		messageArea = new FlashDialogMessageArea();
		// The message area starts empty and is the place where every device-command result and
		// error string is shown.
		messageArea.createContents(userComp);
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalAlignment = SWT.BEGINNING;
		gd.horizontalAlignment = SWT.BEGINNING;
		gd.widthHint = 400;
		messageArea.setMessageLayoutData(gd);
		//初始化输出内容为空
		messageArea.updateText(EMPTY_STR, IMessageProvider.NONE);

		addListeners();

		initWidget();

		return userComp;
	}

	/**
	 * Adds the single column whose text comes from TargetLabelProvider.getColumnText, which
	 * returns the target path for column 0.
	 */
	private void addColumns() {
		TableColumn column1 = new TableColumn(tableViewer.getTable(), SWT.NONE);
		column1.setText(Messages.DownloadConfigDialog_1);
		column1.setResizable(false);
		column1.setWidth(310);
	}

	/**
	 * This opens the device, sets the chip type from the selected model, reads the protection
	 * state and closes the device. On an open failure it returns early and does not call close.
	 */
	private void queryForReadProt(){
		// Every failure path writes the error string for the result code into the message area and
		// resets the status label to gray with no text; after OpenDevice fails there is nothing to
		// close, while after SetChipType fails the device is closed before returning.
		int result = 0;
		result = DownloadCommand.mcuCompiler_OpenDevice();
		if(result != 0) {
			messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
			labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
			labelStatus.setText(EMPTY_STR);
			return;
		}
		int chipType = getChipType();
		// The chip type passed here is derived from the currently selected model text, so the
		// query acts on whatever model the combo shows at the moment of the click.
		result = DownloadCommand.mcuCompiler_SetChipType(chipType, new ByteByReference(), false);
		if(result != 0) {
			messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
			labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
			labelStatus.setText(EMPTY_STR);
			DownloadCommand.mcuCompiler_CloseDevice();
			return;
		}
		result = DownloadCommand.mcuCompiler_CheckReadPro();
		// Result 3 shows a dark green label with FlashDownloadDialog_25 and result 4 a dark red
		// label with FlashDownloadDialog_24, both clearing the message area; result 2 shows
		// FlashDownloadDelegate_14 with any ">>" stripped, and any other value is shown as an
		// error string.
		switch(result) {
		case 0x2:
			messageArea.updateText(Messages.FlashDownloadDelegate_14.replace(">>", EMPTY_STR), IMessageProvider.WARNING);
			labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
			labelStatus.setText(EMPTY_STR);
			break;
		case 0x3:
			messageArea.updateText(EMPTY_STR, IMessageProvider.NONE);
			labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN));
			labelStatus.setText(Messages.FlashDownloadDialog_25);
			break;
		case 0x4:
			messageArea.updateText(EMPTY_STR, IMessageProvider.NONE);
			labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED));
			labelStatus.setText(Messages.FlashDownloadDialog_24);
			break;
		default:
			messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
			labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
			labelStatus.setText(EMPTY_STR);
			break;
		}
		// CloseDevice runs after every outcome of the check, and its own failure overwrites
		// whatever the switch wrote to the message area and label.
		result = DownloadCommand.mcuCompiler_CloseDevice();
		if(result != 0) {
			messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
			labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
			labelStatus.setText(EMPTY_STR);
			return;
		}
	}	
	
	/**
	 * Attaches all button handlers; it is called once from createDialogArea after every widget it
	 * touches has been created.
	 */
	private void addListeners() {
		//文件浏览选择
		btnTargetSelect.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Lets the user pick one .hex or .bin file from the workspace tree rooted at the
				// current project; the chosen file becomes the single project-relative target.
				ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(),
						new WorkbenchContentProvider());
				dialog.setAllowMultiple(false);
				// 设置显示的文件选项
				TargetExtensionFilter targetExtensionFilter = new TargetExtensionFilter();
				targetExtensionFilter.addFileExtension("hex");//$NON-NLS-1$
				targetExtensionFilter.addFileExtension("bin");//$NON-NLS-1$
				dialog.addFilter(targetExtensionFilter);

				dialog.setInput(project);
				// 已选择的文件默认选中
				String strTargetPath = textTargetPath.getText();
				if(strTargetPath != null && !strTargetPath.isEmpty()) {
					// The text field may hold several project-relative paths joined by ";" (as
					// built in initWidget); each one is turned into an IFile so the tree opens
					// with all of them preselected, while a single path is preselected on its own.
					String[] arrTargetPath = strTargetPath.split(";");
					int len = arrTargetPath.length;
					if(len > 1) {
						IFile[] fileArr = new IFile[len];
						for (int i = 0; i < len; i++) {
							fileArr[i] = project.getFile(arrTargetPath[i]);
						}
						dialog.setInitialSelection(fileArr);
					}else {
						IFile file = project.getFile(strTargetPath);
						if(file != null) {
							dialog.setInitialSelection(file);
						}
					}
				}
				// 按名称排序
				dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
				// 对选中的文件进行验证对话框
				dialog.setValidator(new ISelectionStatusValidator() {

					// The OK button of the picker is allowed only when every selected element is a
					// file whose extension after the last dot is hex or bin, compared
					// case-insensitively; a null selection passes.
					@Override
					public IStatus validate(Object[] selection) {
						if (selection != null) {
							for (Object sel : selection) {
								if (!(sel instanceof IFile)) {
									return new CDTStatusInfo(IStatus.ERROR, Messages.FlashDownloadDialog_21);
								}
								IFile ifile = (IFile) sel;
								// 验证文件类型
								String suffix = ifile.getName().substring(ifile.getName().lastIndexOf("."));
								if (suffix.equalsIgnoreCase(".hex") || suffix.equalsIgnoreCase(".bin")) {
									continue;
								} else {
									return new CDTStatusInfo(IStatus.ERROR, Messages.FlashDownloadDialog_20);
								}
							}
						}
						return new CDTStatusInfo();
					}
				});
				dialog.setTitle(Messages.FlashDownloadDialog_19);
				dialog.setMessage(Messages.FlashDownloadDialog_18);
				if (dialog.open() == Dialog.OK) {
					Object[] rs = dialog.getResult();
					// The limit check allows the pick when the set has fewer than four entries or
					// when at least one entry is project-relative, because all relative entries
					// are removed next and the new file replaces them; for example four external
					// files block the pick, but three external plus one relative leave four after
					// the swap.
					if (rs != null) {
						//添加的时候先查看列表中计数
						if(targetSet.size()>=4 && targetSet.stream().noneMatch(DownloadTargetSource::isRelative)) {
							MessageDialog.openWarning(getShell(), Messages.DownloadConfigDialog_5, Messages.DownloadConfigDialog_6);
							return;
						}
						//先清除相对路径内容
						Iterator<DownloadTargetSource> iterator = targetSet.iterator();
						// Removing every relative entry first keeps at most one project-relative
						// target in the set after a Browse.
						while (iterator.hasNext()) {
							DownloadTargetSource downloadTargetSource = iterator.next();
							if (downloadTargetSource.isRelative()) {
								iterator.remove();
							}
						}
						// 文本框只能显示一个文件路径
						Object object = rs[0];
						// Only the first result is used; the set stores the project-relative path
						// while the tooltip shows the absolute location on disk.
						IResource resource = (IResource) object;
						targetSet.add(new DownloadTargetSource(resource.getProjectRelativePath().toOSString(), true));
						textTargetPath.setText(resource.getProjectRelativePath().toOSString());
						textTargetPath.setToolTipText(resource.getLocation().toOSString());
						tableViewer.refresh();
					}
				}
			}
		});

		// Add accepts an external .hex file only while the set holds fewer than four targets and
		// does not consist of a single .bin file; a cancelled file dialog returns null and leaves
		// the set unchanged.
		btnAddTarget.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 先查看添加列表的个数
				if (targetSet.size() >= 4) {
					MessageDialog.openWarning(getShell(), Messages.DownloadConfigDialog_5, Messages.DownloadConfigDialog_6);
					return;
				}
				//如果通用列表中存在bin文件，则不允许添加多文件
				if(targetSet.size()==1 &&targetSet.first().getPath().endsWith(".bin")) {
					MessageDialog.openWarning(getShell(), Messages.DownloadConfigDialog_5, Messages.DownloadConfigDialog_8);
					return ;
				}
				FileDialog fileDialog = new FileDialog(getShell());
				fileDialog.setText(Messages.DownloadConfigDialog_2);
				fileDialog.setFilterExtensions(new String[]{"*.hex"});
				String path = fileDialog.open();
				if (path != null) {
					// Stored as not relative so Delete can remove it and Browse will not replace
					// it.
					targetSet.add(new DownloadTargetSource(path, false));
					tableViewer.refresh();
				}
			}

		});

		// Delete acts on the first selected row only and refuses project-relative targets, which
		// can be changed only through Browse.
		btnDeleteTarget.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(tableViewer.getTable().getSelectionCount() > 0) {
					TableItem tableItem = tableViewer.getTable().getSelection()[0];
					DownloadTargetSource downloadTargetSource = (DownloadTargetSource) tableItem.getData();
					if(downloadTargetSource.isRelative()) {
						MessageDialog.openWarning(getShell(), Messages.DownloadConfigDialog_5, Messages.DownloadConfigDialog_7);
						return;
					}
					// Every element with the same relative flag and an equal path is removed, so
					// the match is by value rather than by object identity.
					Iterator<DownloadTargetSource> iterator = targetSet.iterator();
					while (iterator.hasNext()) {
						DownloadTargetSource element = iterator.next();
						if(element.isRelative()==downloadTargetSource.isRelative() && element.getPath().equals(downloadTargetSource.getPath())) {
							iterator.remove();
						}
					}
					tableViewer.refresh();
				}
			}
		});

		//芯片读保护状态查询按钮监听
		btnQueryReadProt.addSelectionListener(new SelectionAdapter() {
			// The query does its own open and close, so it can be triggered at any time without
			// other device state.
			public void widgetSelected(SelectionEvent e) {
				queryForReadProt();
			}
		});

		//芯片使能读保护按钮监听
		btnEnableReadProt.addSelectionListener(new SelectionAdapter() {
			// Follows the same open, set chip type, command, close sequence as the query; on a
			// zero result it calls queryForReadProt to refresh the status label before this
			// handler closes the device.
			public void widgetSelected(SelectionEvent e) {
				boolean isSuccess = false;
				int result = 0;
				result = DownloadCommand.mcuCompiler_OpenDevice();
				if(result != 0) {
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					return;
				}
				int chipType = getChipType();
				result = DownloadCommand.mcuCompiler_SetChipType(chipType, new ByteByReference(), false);
				if(result != 0) {
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					DownloadCommand.mcuCompiler_CloseDevice();
					return;
				}
				result = DownloadCommand.mcuCompiler_EnableReadPro();
				switch(result) {
				case 0x0:
					//使能读保护后需要重新查询保护状态
					queryForReadProt();
					isSuccess = true;
					break;
				default :
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					break;
				}
				result = DownloadCommand.mcuCompiler_CloseDevice();
				if(result != 0) {
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					return;
				}
				// The success text is written only if the final close also succeeded, and it
				// replaces whatever message the nested query left in the message area.
				if(isSuccess) {
					messageArea.updateText(Messages.FlashDownloadDelegate_2, IMessageProvider.INFORMATION);
				}
			}
		});

		//芯片禁用读保护按钮监听
		btnDisableReadProt.addSelectionListener(new SelectionAdapter() {
			// Mirrors the enable handler but sends the disable command; a zero result again
			// refreshes the status through queryForReadProt and then shows FlashDownloadDelegate_3
			// if the close succeeds.
			public void widgetSelected(SelectionEvent e) {
				boolean isSuccess = false;
				int result = 0;
				result = DownloadCommand.mcuCompiler_OpenDevice();
				if(result != 0) {
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					return;
				}
				int chipType = getChipType();
				result = DownloadCommand.mcuCompiler_SetChipType(chipType, new ByteByReference(), false);
				if(result != 0) {
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					DownloadCommand.mcuCompiler_CloseDevice();
					return;
				}
				result = DownloadCommand.mcuCompiler_DisableReadPro();
				switch(result) {
				case 0x0:
					//禁用读保护后需要重新查询保护状态
					queryForReadProt();
					isSuccess = true;
					break;
				default :
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					break;
				}
				result = DownloadCommand.mcuCompiler_CloseDevice();
				if(result != 0) {
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					return;
				}
				if(isSuccess) {
					messageArea.updateText(Messages.FlashDownloadDelegate_3, IMessageProvider.INFORMATION);
				}
			}
		});

		//芯片禁用两线调试口监听
		btnDisableTwoLineDebug.addSelectionListener(new SelectionAdapter() {
			// Same open, set chip type and close sequence, sending the debug-disable command; this
			// button is enabled only for CH56x and CH57x, and no status query follows because the
			// label shows read-protection state.
			public void widgetSelected(SelectionEvent e) {
				boolean isSuccess = false;
				int result = 0;
				result = DownloadCommand.mcuCompiler_OpenDevice();
				if(result != 0) {
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					return;
				}
				int chipType = getChipType();
				result = DownloadCommand.mcuCompiler_SetChipType(chipType, new ByteByReference(), false);
				if(result != 0) {
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					DownloadCommand.mcuCompiler_CloseDevice();
					return;
				}
				result = DownloadCommand.mcuCompiler_DisableDebug();
				switch(result) {
				case 0x0:
					isSuccess = true;
					break;
				default :
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					break;
				}
				result = DownloadCommand.mcuCompiler_CloseDevice();
				if(result != 0) {
					messageArea.updateText(TargetDownloadHandler.getErrorString(result), IMessageProvider.WARNING);
					labelStatus.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
					labelStatus.setText(EMPTY_STR);
					return;
				}
				if(isSuccess) {
					messageArea.updateText(Messages.FlashDownloadDelegate_4, IMessageProvider.INFORMATION);
				}
			}
		});
	}
	
	//获取芯片类型
	private int getChipType() {
		// Any model starting with "CH32V10" yields 1, CH56x yields 3, CH57x yields 2, and every
		// other text, including GD32VF103, keeps the default 0.
		int chipType = 0;
		String str = comboMcuType.getText();
		if(str.startsWith("CH32V10")) {
			chipType = 1;  //CH32V10/103芯片
		}else if(str.equals("CH56x")){
			chipType = 3;
		}else if(str.equals("CH57x")){
			chipType = 2;
		}
		return chipType;
	}

	//初始化
	private void initWidget() {
		// 初始化控件状态
		if (partGrayed) {
			//是否只读限制，是则锁定该控件
			btnQueryReadProt.setEnabled(false);
			// In grayed mode the four device buttons, the target table and the Add/Delete buttons
			// stay disabled; the final block of this method is skipped, so nothing enables them
			// again here.
			btnEnableReadProt.setEnabled(false);
			btnDisableReadProt.setEnabled(false);
			btnDisableTwoLineDebug.setEnabled(false);
			tableViewer.getControl().setEnabled(false);
			btnAddTarget.setEnabled(false);
			btnDeleteTarget.setEnabled(false);
		}
		// A preset mcuType that is missing from the active model list, or is null or empty, falls
		// back to the first model.
		if (mcuType != null && !mcuType.isEmpty()) {
			ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(partGrayed?mcuGDArr:mcuWchArr));
			int index = arrayList.indexOf(mcuType);
			if (index != -1) {
				comboMcuType.select(index);
			}else {
				comboMcuType.select(0);
			}
		} else {
			comboMcuType.select(0);
		}
		//基地址选择初始化
		String[] addressArr = mcuAddressMap.get(comboMcuType.getText());
		comboAddress.setItems(addressArr);
		// Searches the preset address among this model's choices; if the loop runs to the end, i
		// equals the array length and the first entry is selected, e.g. a preset of "0x20000000"
		// with model CH56x falls back to "0x00008000".
		if(address != null && !address.isEmpty()) {
			int i = 0;
			for (; i < addressArr.length; i++) {
				if(addressArr[i].equals(address)) {
					break;
				}
			}
			comboAddress.select(i < addressArr.length ? i : 0);
		}else {
			comboAddress.select(0);
		}

		// Checkbox states come from the fields, which default to true unless a setter changed them
		// before open.
		btnEraserAll.setSelection(bEraseAll);
		btnProgram.setSelection(bProgram);
		btnVerify.setSelection(bVerify);
		btnReset.setSelection(bReset);
		
		//更新列表数据
		tableViewer.refresh();
		//工程内文件显示到路径文本框
		Iterator<DownloadTargetSource> iterator = targetSet.iterator();
		// Joins the project-relative entries with ";" for the text field and builds matching
		// absolute paths for the tooltip from the project location; for example an entry
		// "Debug\a.hex" appends that text and the project's location plus the separator plus
		// "Debug\a.hex" to the tooltip.
		String text = EMPTY_STR;
		String tooltip = EMPTY_STR;
		while (iterator.hasNext()) {
			DownloadTargetSource downloadTargetSource = iterator.next();
			if (downloadTargetSource.isRelative()) {
				if(!text.isEmpty()) {
					text+=";";
					tooltip+=";";
				}
				text+=downloadTargetSource.getPath();
				tooltip+=project.getLocation().toOSString()+File.separator+downloadTargetSource.getPath();
			}
		}
		// With no relative entry the text field keeps its empty initial content.
		if(!text.isEmpty()) {
			textTargetPath.setText(text);
			textTargetPath.setToolTipText(tooltip);
		}

		// Applies the same model-dependent button rule as the model combo listener, for the model
		// selected above.
		if (!partGrayed) {
			boolean flag = comboMcuType.getText().equals("CH56x") || comboMcuType.getText().equals("CH57x");
			btnQueryReadProt.setEnabled(!flag);
			btnEnableReadProt.setEnabled(!flag);
			btnDisableReadProt.setEnabled(!flag);
			btnDisableTwoLineDebug.setEnabled(flag);
		}
	}

	/**
	 * An empty target set shows a warning and keeps the dialog open; otherwise the widget state is
	 * copied into the fields before super.okPressed closes the dialog, after which the getters
	 * return those values.
	 */
	protected void okPressed() {
		if(targetSet.isEmpty()) {
			MessageDialog.openWarning(getShell(), Messages.FlashDownloadDelegate_8, Messages.DownloadConfigDialog_0);
			return;
		}
		mcuType = comboMcuType.getText();
		address = comboAddress.getText();
		bEraseAll = btnEraserAll.getSelection();
		bProgram = btnProgram.getSelection();
		bVerify = btnVerify.getSelection();
		bReset = btnReset.getSelection();

		super.okPressed();
	}

	/**
	 * Returns the preset value before open and the confirmed combo text after OK; after Cancel it
	 * keeps the preset.
	 */
	public String getMcuType() {
		return mcuType;
	}

	public void setMcuType(String mcuType) {
		this.mcuType = mcuType;
	}

	/**
	 * Holds the base address selected when OK was pressed, or the value passed to setAddress if
	 * the dialog was cancelled.
	 */
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	/**
	 * Setters of these flags take effect only if called before open, since initWidget reads them
	 * once.
	 */
	public boolean isbEraseAll() {
		return bEraseAll;
	}

	public void setbEraseAll(boolean bEraseAll) {
		this.bEraseAll = bEraseAll;
	}

	public boolean isbProgram() {
		return bProgram;
	}

	public void setbProgram(boolean bProgram) {
		this.bProgram = bProgram;
	}

	public boolean isbVerify() {
		return bVerify;
	}

	public void setbVerify(boolean bVerify) {
		this.bVerify = bVerify;
	}

	public boolean isbReset() {
		return bReset;
	}

	public void setbReset(boolean bReset) {
		this.bReset = bReset;
	}

	//下载文件数组
	public String[] getTargetArr() {
		// Returns the paths in the set's iteration order without the relative flag, so callers
		// receive project-relative and absolute paths mixed in one array.
		String[] arr = new String[targetSet.size()];
		Iterator<DownloadTargetSource> iterator = targetSet.iterator();
		int count = 0;
		while (iterator.hasNext()) {
			DownloadTargetSource downloadTargetSource = iterator.next();
			arr[count] = downloadTargetSource.getPath();
			count++;
		}
		return arr;
	}

	/**
	 * Classifies each path by its second character: a ":" there, as in "C:\fw\app.hex", marks an
	 * absolute external target, while "Debug\app.hex" is stored as project-relative; call it
	 * before open so initWidget can fill the text field.
	 */
	public void setTargetSet(String[] arr){
		for(String str : arr) {
			if(str.length()>1 && str.charAt(1) == ':') {
				targetSet.add(new DownloadTargetSource(str, false));
			}else {
				targetSet.add(new DownloadTargetSource(str, true));
			}
		}
	}

	/**
	 * Replaces the default labels with this dialog's own texts, with OK as the default button.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, Messages.FlashDownloadDialog_16, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.FlashDownloadDialog_17, false);
	}

	//下载文件列表内容提供器
	class TargetContentProvider implements ITreeContentProvider {

		/**
		 * Works only with the TreeSet input given in createDialogArea; the other methods report a
		 * flat list with no children or parents.
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			// The array is copied from the set each time the viewer asks for elements, so the
			// table follows the set after each refresh.
			if (inputElement instanceof TreeSet) {
				return ((TreeSet<?>) inputElement).toArray();
			}
			return null;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return null;
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return false;
		}

	}

	//下载文件列表标签提供器
	class TargetLabelProvider implements ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Only the single column 0 receives text, namely the stored path; other indices or
			// element types get an empty string.
			if (columnIndex == 0 && element instanceof DownloadTargetSource) {
				DownloadTargetSource downloadTargetSource = (DownloadTargetSource) element;
				return downloadTargetSource.getPath();
			}
			return EMPTY_STR;
		}

	}

	//设置部分控件置灰标志
	public void setPartGrayed(boolean partGrayed) {
		// Takes effect only when called before the dialog is opened, since it is read while the
		// widgets are being created and initialized.
		this.partGrayed = partGrayed;
	}
}
