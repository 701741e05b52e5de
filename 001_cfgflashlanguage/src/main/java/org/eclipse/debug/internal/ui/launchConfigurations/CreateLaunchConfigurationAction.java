package org.eclipse.debug.internal.ui.launchConfigurations;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The vendor images of the Project Explorer's "project.vendor" toolbar item.
 */
public class CreateLaunchConfigurationAction {

	/**
	 * Created once, when this class is first used, and shared, so callers must not dispose them.
	 */
	public static final Image IMG_WCH = image("icons/wch.png"); //$NON-NLS-1$

	public static final Image IMG_GD = image("icons/gd.png"); //$NON-NLS-1$

	public static final Image IMG_OTHERS = image("icons/others.png"); //$NON-NLS-1$

	/**
	 * Loads the icon from this plug-in's bundle; path is relative to the bundle root.
	 */
	private static Image image(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.jalribex.cfgflashlanguage", path).createImage(); //$NON-NLS-1$
	}
}
