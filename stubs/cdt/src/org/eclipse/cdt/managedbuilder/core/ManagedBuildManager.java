package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;

/**
 * Stand-in for CDT's managed build manager. Configurations build with the riscv-none-embed-
 * toolchain; the macro provider resolves ${ProjName}, ${ConfigName} and ${cross_prefix} and keeps
 * other text as it is.
 */
public class ManagedBuildManager {

	/** The stand-in's configuration descriptions are their managed build configurations too. */
	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription description) {
		return (IConfiguration) description;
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
