package mrsdebugger;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One vendor of the vendor data file: its OpenOCD build, its MCUs and its flash families.
 */
public class VendorComponent {

	private final Element element;

	private final ArrayList<MCU> mcuList = new ArrayList<>();

	private final ArrayList<FlashDescription> flashDescriptionList = new ArrayList<>();

	public VendorComponent(Element element) {
		this.element = element;
		// Matches descendants at any depth, so an mcu element anywhere under the vendor is listed,
		// in document order.
		NodeList mcus = element.getElementsByTagName("mcu");
		for (int i = 0; i < mcus.getLength(); i++) {
			mcuList.add(new MCU((Element) mcus.item(i)));
		}
		// Also matched at any depth, so a flash element nested inside an mcu element lands in this
		// list too.
		NodeList flashes = element.getElementsByTagName("flash");
		for (int i = 0; i < flashes.getLength(); i++) {
			flashDescriptionList.add(new FlashDescription((Element) flashes.item(i)));
		}
	}

	public String getVendor() {
		return element.getAttribute("name");
	}

	/** The suffix of the vendor's OpenOCD folder (toolchain/OpenOCD-&lt;suffix&gt;), "" for the default one. */
	public String getOpenocdVendor() {
		return element.getAttribute("openocdVendor");
	}

	/** The vendor's OpenOCD executable name, "" for openocd.exe. */
	public String getOpenocdExeName() {
		return element.getAttribute("openocdExe");
	}

	public ArrayList<MCU> getMcuList() {
		return mcuList;
	}

	public ArrayList<FlashDescription> getFlashDescriptionList() {
		return flashDescriptionList;
	}
}
