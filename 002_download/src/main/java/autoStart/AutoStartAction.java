package autoStart;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import mrsdebugger.VendorComponent;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The vendors, MCUs and debuggers the IDE knows, read once from the data file vendors.xml beside
 * this class.
 */
public class AutoStartAction {

	private static ArrayList<VendorComponent> vendorComponentList;

	/** The vendor list, empty when the data file cannot be read; never null. */
	public static synchronized ArrayList<VendorComponent> getVendorComponentList() {
		// Loaded only once. After a failed load the empty list stays cached and the file is not
		// read again.
		if (vendorComponentList == null) {
			vendorComponentList = new ArrayList<>();
			try {
				// A missing vendors.xml ends in the catch below, just like a parse error.
				NodeList vendors = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(AutoStartAction.class.getResource("vendors.xml").toString()) //$NON-NLS-1$
						.getDocumentElement().getElementsByTagName("vendor"); //$NON-NLS-1$
				for (int i = 0; i < vendors.getLength(); i++) {
					// Takes vendor elements at any depth under the root, in document order.
					vendorComponentList.add(new VendorComponent((Element) vendors.item(i)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vendorComponentList;
	}
}
