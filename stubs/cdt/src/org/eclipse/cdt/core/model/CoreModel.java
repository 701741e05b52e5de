package org.eclipse.cdt.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for CDT's C model entry point. A project's build configurations are the
 * &lt;configuration name artifactName artifactExtension crossPrefix&gt; elements of its .cproject,
 * the first one active; without them it has one, "obj", building ${ProjName}.elf. The toolchain
 * prefix is riscv-none-embed- when crossPrefix is not given.
 */
public class CoreModel {

	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	/**
	 * Unlike CDT, which gives null for a project without C/C++ data, this stub always returns a
	 * description; an unreadable or empty .cproject yields the single "obj" configuration.
	 */
	public ICProjectDescription getProjectDescription(IProject project) {
		List<Configuration> configurations = new ArrayList<>();
		File cproject = new File(project.getLocation().toFile(), ".cproject"); //$NON-NLS-1$
		if (cproject.exists()) {
			try {
				NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cproject)
						.getElementsByTagName("configuration"); //$NON-NLS-1$
				for (int i = 0; i < elements.getLength(); i++) {
					Element element = (Element) elements.item(i);
					configurations.add(new Configuration(project, element.getAttribute("name"), //$NON-NLS-1$
							element.getAttribute("artifactName"), element.getAttribute("artifactExtension"), //$NON-NLS-1$ //$NON-NLS-2$
							element.getAttribute("crossPrefix"))); //$NON-NLS-1$
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (configurations.isEmpty()) {
			configurations.add(new Configuration(project, "obj", "${ProjName}", "elf", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return new ICProjectDescription() {
			@Override
			public ICConfigurationDescription[] getConfigurations() {
				return configurations.toArray(new ICConfigurationDescription[0]);
			}

			@Override
			public ICConfigurationDescription getActiveConfiguration() {
				return configurations.get(0);
			}
		};
	}

	/** One build configuration, as its description and as its managed build configuration. */
	public static class Configuration implements ICConfigurationDescription, IConfiguration {

		private final IProject project;

		private final String name, artifactName, artifactExtension, crossPrefix;

		Configuration(IProject project, String name, String artifactName, String artifactExtension,
				String crossPrefix) {
			this.project = project;
			this.name = name;
			this.artifactName = artifactName;
			this.artifactExtension = artifactExtension;
			this.crossPrefix = crossPrefix.isEmpty() ? "riscv-none-embed-" : crossPrefix; //$NON-NLS-1$
		}

		/** The value with ${ProjName} and ${cross_prefix} resolved. */
		public String resolve(String value) {
			return value.replace("${ProjName}", project.getName()).replace("${cross_prefix}", crossPrefix); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getArtifactName() {
			return artifactName;
		}

		@Override
		public String getArtifactExtension() {
			return artifactExtension;
		}
	}
}
