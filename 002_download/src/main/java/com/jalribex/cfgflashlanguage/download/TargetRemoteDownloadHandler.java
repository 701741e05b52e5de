/*
 * Flashes a non-ARM project's built ELF through gdb. execute checks the active perspective, the
 * selected project and the artifact, then writes a temporary gdb script that connects to a remote
 * target on localhost port 3456, loads the ELF and quits. handleGdbLoad then runs gdb on that
 * script inside a cancellable progress dialog, while a poller watches for cancel or the monitor's
 * stop flag. The static tmpFile and exitCode fields are shared with the dialog runnable, which
 * deletes the script and records the gdb status that decides the final message. The command is
 * enabled only while the monitor's connection flag is set.
 */
package com.jalribex.cfgflashlanguage.download;

import autoStart.MRSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

import remote.MRSIOCOutputStreamMonitor;

public class TargetRemoteDownloadHandler extends AbstractHandler {
	protected Shell shell;
	private IWorkbenchWindow window;
	private IProject project;
	/**
	 * Set in execute and deleted by the progress runnable once gdb ends.
	 */
	private static File tmpFile;
	private static int exitCode = 0;
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		this.window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window.getActivePage().getPerspective().getId().equals("org.eclipse.debug.ui.DebugPerspective")) {
			return null;
		}
		this.shell = HandlerUtil.getActiveShell(event);
		project = MRSUtils.getSelectedProject();
		if (project == null) {
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.FlashDownloadDelegate_9);
			return null;
		}
		if (MRSUtils.isARM(project)) {
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.TargetRemoteDownloadHandler_3);
			return null;
		}
		// This is null when the first configuration has no artifact name. Only paths ending in
		// .elf go on, so a resolved extension such as hex is rejected here.
		String projArtifact = getProjectArtifactPath(project);
		if (projArtifact == null || !projArtifact.endsWith(".elf")) {
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.TargetRemoteDownloadHandler_1);
			return null;
		}
		if (!(new File(projArtifact)).exists()) {
			MessageDialog.openWarning(shell, Messages.FlashDownloadDelegate_8, Messages.TargetRemoteDownloadHandler_2);
			return null;
		}
		// This flag is cleared before each run because the poller destroys gdb as soon as it is
		// true; a leftover true would end the new run at once.
		MRSIOCOutputStreamMonitor.gdbServerStop = false;
		try {
			// The millisecond timestamp only prefixes the name; createTempFile still adds its own
			// unique part.
			tmpFile = File.createTempFile(new Long(System.currentTimeMillis()).toString(), ".remoteScript");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (tmpFile != null) {
			OutputStreamWriter writer = null;
			try {
				writer = new OutputStreamWriter(new FileOutputStream(tmpFile), "gbk");
				// Lines are separated by CRLF and the last command has no line ending. The same
				// quoted ELF path goes to both symbol-file and load, so the symbols and the
				// flashed image come from one file. kill stops the program under gdb before quit
				// exits.
				String strScript = "set mem inaccessible-by-default off" + "\r\n" //$NON-NLS-1$
						+ "set architecture riscv:rv32" + "\r\n"
						+ "set remotetimeout unlimited" + "\r\n"
						+ "target remote localhost:3456" + "\r\n"
						+ "symbol-file \"" + getProjectArtifactPath(project) + "\"\r\n"
						+ "load \"" + getProjectArtifactPath(project) + "\"\r\n"
						+ "kill" + "\r\n" //$NON-NLS-1$
						+ "quit";//$NON-NLS-1$
				writer.write(strScript);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			handleGdbLoad(tmpFile.getAbsolutePath(), getGdbExePath(project));
		}
		return null;
	}

	/**
	 * Resolves build macros in the first configuration's artifact name and extension, keeping the
	 * raw text when resolution fails or yields blank. The result is placed under the project's obj
	 * folder. Example: name "app", extension "elf", project at C:\w\p gives "C:/w/p/obj/app.elf".
	 */
	private String getProjectArtifactPath(IProject project) {
		IConfiguration fCfg = MRSUtils.getConfigurationsForProject(project)[0];
		
		String artifactName = fCfg.getArtifactName();
		// When no artifact name is set this returns null, which execute warns of as no ELF.
		if (artifactName == null || artifactName.trim().isEmpty())
			return null;
		
		try {
			String tmp = ManagedBuildManager.getBuildMacroProvider().resolveValue(artifactName, "", " ", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					IBuildMacroProvider.CONTEXT_CONFIGURATION, fCfg);
			tmp = tmp.trim();
			if (tmp.length() > 0)
				artifactName = tmp;
		} catch (BuildMacroException e) {
		}

		String artifactExt = fCfg.getArtifactExtension();
		try {
			String tmp = ManagedBuildManager.getBuildMacroProvider().resolveValue(artifactExt, "", " ", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					IBuildMacroProvider.CONTEXT_CONFIGURATION, fCfg);
			tmp = tmp.trim();
			if (tmp.length() > 0)
				artifactExt = tmp;
		} catch (BuildMacroException e) {
		}

		IPath path = new Path(artifactName);
		if (artifactExt != null && artifactExt.length() != 0)
			path = path.addFileExtension(artifactExt);
		String artifactPath = project.getLocation().toOSString() + File.separator + "obj" + File.separator + path.toString(); //$NON-NLS-1$
		// replaceAll takes a regex, so the four source backslashes match one backslash, and the
		// path written into the gdb script uses forward slashes.
		return artifactPath.replaceAll("\\\\", "/"); //$NON-NLS-1$
	}

	private void handleGdbLoad(final String gdbScriptPath, final String gdbExePath) {
		// --interpreter=mi2 selects gdb's machine interface, and --command runs the script at
		// startup. The script's quit ends the process, so waitFor returns.
		final String[] command = { gdbExePath, "--interpreter=mi2", "--command=" + gdbScriptPath }; //$NON-NLS-1$ //$NON-NLS-2$
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			private Process process = null;
			// Counts poll ticks. The check sees 40 down to 0 as false, so from the 42nd tick,
			// about 21 seconds in, every tick sets the task name to another message.
			int remainLoop = 40;
			ScheduledExecutorService service;
			@Override
			public void run(final IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
				try {
					Runnable taskThread = new Runnable() {
						@Override
						public void run() {
							if (remainLoop-- < 0) {
								pm.setTaskName(Messages.UpdateProgressDialog_3);
							}
							// Cancel or the stop flag destroys gdb, which makes waitFor return in
							// run. It also stops further polling; if gdb has not started yet, only
							// polling stops.
							if (pm.isCanceled() || MRSIOCOutputStreamMonitor.gdbServerStop) {
								if (process != null) {
									process.destroy();
								}
								service.shutdown();
							}
						}
					};
					service = Executors.newScheduledThreadPool(6);
					// The first poll runs after 500 ms, then each following one 500 ms after the
					// previous one ends.
					service.scheduleWithFixedDelay(taskThread, 500, 500, TimeUnit.MILLISECONDS);
					pm.beginTask(Messages.TargetRemoteDownloadHandler_4, IProgressMonitor.UNKNOWN);
					// gdb's output is discarded, so a full pipe cannot stall it.
					process = new ProcessBuilder(command).redirectErrorStream(true)
							.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
					process.waitFor();
					// The static exit code decides whether the success dialog appears; a failed
					// start sets it to -1 and is reported.
					exitCode = process.exitValue();
				} catch (Exception e) {
					e.printStackTrace();
					exitCode = -1;
					// dialog.run rethrows this, so the error dialog below shows the message.
					throw new InvocationTargetException(e, e.getMessage());
				} finally {
					// Runs on both paths: it stops polling, destroys gdb if it is still set, and
					// deletes the script so the temp file does not outlive the run.
					pm.done();
					if (!service.isShutdown()) {
						service.shutdown();
					}
					if (process != null) {
						process.destroy();
						process = null;
					}
					if (tmpFile != null && tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			}
		};

		try {
			// fork=true runs the runnable off the UI thread, and cancelable=true enables the
			// Cancel button the poller watches. run blocks until the runnable ends.
			dialog.run(true, true, runnable);
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			MessageDialog.openError(null, Messages.SWDDownloadDelegate_0, e.getMessage());
		}
		// After a failure exitCode is -1, so the success message appears only when gdb exited with
		// 0.
		if (exitCode == 0) {
			MessageDialog.openInformation(null, Messages.SWDDownloadDelegate_11, Messages.SWDDownloadDelegate_12);
		}
	}

	/**
	 * Builds the gdb path under the installation's toolchain folder. ARM projects get
	 * arm-none-eabi-gdb. For RISC-V, toolchain index 1 selects riscv-none-elf-gdb in the GCC12
	 * folder and every other index uses riscv-none-embed-gdb. execute rejects ARM projects first,
	 * so only the RISC-V branches are reached from there.
	 */
	private String getGdbExePath(IProject project) {
		String gdbExePath = null;
		IConfiguration configuration = MRSUtils.getConfigurationsForProject(project)[0];

		if (MRSUtils.isARM(project)) {
			gdbExePath = new File(
					Platform.getInstallLocation().getURL().getFile() +
					"toolchain" + File.separator +
					"arm-none-eabi-gcc" + File.separator +
					"bin" + File.separator +
					"arm-none-eabi-gdb.exe").getAbsolutePath();
		} else {
			int index = MRSUtils.getRVGccToolchainIndex(configuration);
			switch (index) {
			case 1:
				gdbExePath = new File(
						Platform.getInstallLocation().getURL().getFile() +
						"toolchain" + File.separator +
						"RISC-V Embedded GCC12" +  File.separator +
						"bin" + File.separator +
						"riscv-none-elf-gdb.exe").getAbsolutePath();
				break;
			default:
				gdbExePath = new File(
						Platform.getInstallLocation().getURL().getFile() +
						"toolchain" + File.separator +
						"RISC-V Embedded GCC" +  File.separator +
						"bin" + File.separator +
						"riscv-none-embed-gdb.exe").getAbsolutePath();
				break;
			}
		}
		return gdbExePath;
	}
	
	@Override
	public boolean isEnabled() {
		// The framework polls this for enablement, so the command stays disabled while the monitor
		// reports no connection.
		return MRSIOCOutputStreamMonitor.iocConnected;
	}
}
