package mrsdebugger;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One MCU of a vendor with the debuggers that can flash it.
 */
public class MCU {

	/**
	 * The DOM element this MCU reads its attributes from.
	 */
	private final Element element;

	private final ArrayList<Debugger> debuggerList = new ArrayList<>();

	public MCU(Element element) {
		this.element = element;
		// getElementsByTagName matches descendants at any depth, not only direct children, so
		// nested debugger elements are listed too, in document order.
		NodeList debuggers = element.getElementsByTagName("debugger");
		for (int i = 0; i < debuggers.getLength(); i++) {
			debuggerList.add(new Debugger((Element) debuggers.item(i)));
		}
	}

	public String getName() {
		return element.getAttribute("name");
	}

	/** A user-defined MCU, matched by name prefix against a family type such as CH32V20x. */
	public boolean isCustomed() {
		// Only "true", in any case, gives true; a missing attribute gives false.
		return Boolean.parseBoolean(element.getAttribute("customed"));
	}

	public int getFlash_mcuID() {
		// A missing flashId gives 0; a value that is not a decimal integer throws
		// NumberFormatException.
		return element.hasAttribute("flashId") ? Integer.parseInt(element.getAttribute("flashId")) : 0;
	}

	/** The MCU's OpenOCD configuration file name, or null. */
	public String getMcuConfig() {
		// hasAttribute tells a missing attribute (null) apart from an empty one.
		return element.hasAttribute("config") ? element.getAttribute("config") : null;
	}

	/** Erasing the whole flash would remove code the chip needs, so a download must not do it. */
	public boolean isEraseAllForbidden() {
		return Boolean.parseBoolean(element.getAttribute("eraseAllForbidden"));
	}

	public ArrayList<Debugger> getDebuggerList() {
		return debuggerList;
	}
}
