package autoStart;

import org.eclipse.core.resources.IContainer;
import org.eclipse.debug.internal.core.LaunchConfiguration;

/**
 * A launch configuration that is never saved, so that an external tool's process can be shown in
 * a process console.
 */
@SuppressWarnings("restriction")
public class MRSLaunchConfiguration extends LaunchConfiguration {

	public MRSLaunchConfiguration(String name, IContainer container) {
		super(name, container);
	}
}
