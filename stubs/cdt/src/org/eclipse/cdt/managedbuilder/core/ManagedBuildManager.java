package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IResource;

/**
 * Stand-in for CDT's managed build manager. A configuration builds the artifact "${ProjName}.elf"
 * with the riscv-none-embed- toolchain; the macro provider resolves ${ProjName}, ${ConfigName} and
 * ${cross_prefix} and keeps other text as it is.
 */
public class ManagedBuildManager {

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription description) {
		return new IConfiguration() {
			@Override
			public String getName() {
				return description.getName();
			}

			@Override
			public IResource getOwner() {
				return description.getProjectDescription().getProject();
			}

			@Override
			public String getArtifactName() {
				return "${ProjName}"; //$NON-NLS-1$
			}

			@Override
			public String getArtifactExtension() {
				return "elf"; //$NON-NLS-1$
			}
		};
	}

	public static IBuildMacroProvider getBuildMacroProvider() {
		return new IBuildMacroProvider() {
			@Override
			public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
					int contextType, Object contextData) throws BuildMacroException {
				if (!(contextData instanceof IConfiguration)) {
					return value;
				}
				IConfiguration configuration = (IConfiguration) contextData;
				return value.replace("${ProjName}", configuration.getOwner().getName()) //$NON-NLS-1$
						.replace("${ConfigName}", configuration.getName()) //$NON-NLS-1$
						.replace("${cross_prefix}", "riscv-none-embed-"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		};
	}
}
