package autoStart;

import java.text.SimpleDateFormat;

import mrsdebugger.MCU;
import mrsdebugger.VendorComponent;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.ui.cview.IncludeRefContainer;
import org.eclipse.cdt.internal.ui.cview.IncludeReferenceProxy;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;

/**
 * Helpers shared by the download commands: the selected project, its settings and build
 * configurations, and the consoles.
 */
@SuppressWarnings("restriction")
public class MRSUtils {

	/** The time stamp in front of each download console line. */
	public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss:SSS"); //$NON-NLS-1$

	/** The project of the first element selected in the Project Explorer, or null. */
	public static IProject getSelectedProject() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// There is no active window off the UI thread or while the workbench shuts down.
		if (window == null) {
			return null;
		}
		// Uses the Project Explorer's selection, not the active part's.
		ISelection selection = window.getSelectionService().getSelection("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
		Object element = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		// Include nodes of the C/C++ view are not resources. Each is mapped to its container and
		// then to its C project.
		if (element instanceof IncludeReferenceProxy) {
			element = ((IncludeReferenceProxy) element).getIncludeRefContainer();
		}
		if (element instanceof IncludeRefContainer) {
			element = ((IncludeRefContainer) element).getAdapter(ICProject.class);
		}
		if (element instanceof ICElement) {
			return ((ICElement) element).getCProject().getProject();
		}
		// Anything else must adapt to IResource. Otherwise the result is null.
		IResource resource = Adapters.adapt(element, IResource.class);
		return resource == null ? null : resource.getProject();
	}

	/** An ARM project has Toolchain=ARM in its .template; any other is a RISC-V one. */
	public static boolean isARM(IProject project) {
		// A project without a .template counts as RISC-V.
		MRSTemplate template = MRSTemplate.getTemplateFromProject(project);
		return template != null && "ARM".equals(template.getToolchain()); //$NON-NLS-1$
	}

	/** Whether the vendor data forbids erasing the whole flash of this MCU. */
	public static boolean isEraseAllForbidden(String mcu) {
		for (VendorComponent vendorComponent : AutoStartAction.getVendorComponentList()) {
			// The first MCU with this name, across all vendors, decides. An unknown MCU may be
			// erased whole.
			for (MCU element : vendorComponent.getMcuList()) {
				if (element.getName().equals(mcu)) {
					return element.isEraseAllForbidden();
				}
			}
		}
		return false;
	}

	public static ICConfigurationDescription getActiveCConfigurationDescription(IProject project) {
		// The project must be a C/C++ project, or there is no project description to read.
		return CoreModel.getDefault().getProjectDescription(project).getActiveConfiguration();
	}

	public static IConfiguration[] getConfigurationsForProject(IProject project) {
		ICConfigurationDescription[] descriptions = CoreModel.getDefault().getProjectDescription(project).getConfigurations();
		IConfiguration[] configurations = new IConfiguration[descriptions.length];
		for (int i = 0; i < descriptions.length; i++) {
			// Same order as the project's configuration descriptions.
			configurations[i] = ManagedBuildManager.getConfigurationForDescription(descriptions[i]);
		}
		return configurations;
	}

	/** 1 when the configuration builds with the GCC12 toolchain (riscv-none-elf-), else 0. */
	public static int getRVGccToolchainIndex(IConfiguration configuration) {
		try {
			// An unresolved macro gives "". So "riscv-none-elf-" gives 1, and any other prefix
			// gives 0.
			String prefix = ManagedBuildManager.getBuildMacroProvider().resolveValue("${cross_prefix}", "", " ", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration);
			return prefix.startsWith("riscv-none-elf") ? 1 : 0; //$NON-NLS-1$
		} catch (BuildMacroException e) {
			return 0;
		}
	}

	/** Adds the console to the console view and shows it. */
	public static void addConsole(IConsole console) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		manager.addConsoles(new IConsole[] { console });
		// The console is shown as well as added.
		manager.showConsoleView(console);
	}
}
