package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;

/**
 * Stand-in for CDT's managed build manager. The macro provider resolves ${ProjName} and
 * ${cross_prefix} of a configuration and keeps other text as it is.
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
				// Ignores nonexistentMacrosValue, which CDT substitutes for undefined macros, or
				// throws when it is null.
				return contextData instanceof CoreModel.Configuration
						? ((CoreModel.Configuration) contextData).resolve(value)
						: value;
			}
		};
	}
}
