package org.eclipse.wb.swt;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Stand-in for WindowBuilder's generated helper: images loaded from a bundle, created once and
 * kept for the session.
 */
public class ResourceManager {

	private static final Map<String, Image> images = new HashMap<>();

	/** The image at path in the bundle, or null when there is no such bundle or file. */
	public static Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + '|' + path;
		if (!images.containsKey(key)) {
			Bundle bundle = Platform.getBundle(symbolicName);
			URL url = bundle == null ? null : FileLocator.find(bundle, new org.eclipse.core.runtime.Path(path), null);
			images.put(key, url == null ? null : ImageDescriptor.createFromURL(url).createImage());
		}
		return images.get(key);
	}
}
