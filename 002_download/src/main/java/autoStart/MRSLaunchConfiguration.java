package autoStart;

import org.eclipse.core.resources.IContainer;
import org.eclipse.debug.internal.core.LaunchConfiguration;

/**
 * A launch configuration that is never saved, so that an external tool's process can be shown in
 * a process console; RuntimeProcess and ProcessConsole read their settings from it.
 */
@SuppressWarnings("restriction")
public class MRSLaunchConfiguration extends LaunchConfiguration {

	public MRSLaunchConfiguration(String name, IContainer container) {
		super(name, container);
	}

	/** Not saved, so every attribute read has its default value. */
	@Override
	public boolean getAttribute(String attributeName, boolean defaultValue) {
		// Every boolean read gives its default, even for attributes that were set.
		return defaultValue;
	}

	/**
	 * Only boolean and String reads are overridden. The other typed reads go to
	 * LaunchConfiguration.
	 */
	@Override
	public String getAttribute(String attributeName, String defaultValue) {
		return defaultValue;
	}
}
