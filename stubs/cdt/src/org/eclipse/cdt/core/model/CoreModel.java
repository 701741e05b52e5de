package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;

/**
 * Stand-in for CDT's C model entry point: every project has one build configuration, "obj", whose
 * output folder has that name.
 */
public class CoreModel {

	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		ICConfigurationDescription configuration = new ICConfigurationDescription() {
			@Override
			public String getName() {
				return "obj"; //$NON-NLS-1$
			}

			@Override
			public ICProjectDescription getProjectDescription() {
				return description(project, this);
			}
		};
		return description(project, configuration);
	}

	private static ICProjectDescription description(IProject project, ICConfigurationDescription configuration) {
		return new ICProjectDescription() {
			@Override
			public IProject getProject() {
				return project;
			}

			@Override
			public ICConfigurationDescription[] getConfigurations() {
				return new ICConfigurationDescription[] { configuration };
			}

			@Override
			public ICConfigurationDescription getActiveConfiguration() {
				return configuration;
			}
		};
	}
}
