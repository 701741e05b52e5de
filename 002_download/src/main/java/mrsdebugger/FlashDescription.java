/*
 * Wraps one XML element of the vendor data and reads each property from an attribute on every
 * call; nothing is cached, so a change to the element shows on the next call.
 */
package mrsdebugger;

import org.w3c.dom.Element;

/**
 * A flash family of the WCH-Link (for example CH32V30x): its chip id for the device library,
 * its start addresses and the operations it supports.
 */
public class FlashDescription {

	private final Element element;

	public FlashDescription(Element element) {
		this.element = element;
	}

	/**
	 * An absent attribute, or any text but 'true' in any letter case, reads as false.
	 */
	private boolean is(String attribute) {
		return Boolean.parseBoolean(element.getAttribute(attribute));
	}

	public String getMcuType() {
		return element.getAttribute("type");
	}

	public int getMcuID() {
		// Throws NumberFormatException when id is absent or is not a decimal int.
		return Integer.parseInt(element.getAttribute("id"));
	}

	public String[] getAddressArr() {
		// Splits on commas without trimming, so 'a, b' yields 'a' and ' b'.
		return element.getAttribute("addresses").split(",");
	}

	public boolean isbArm() {
		return is("arm");
	}

	public boolean isbSupportReadProtectOpts() {
		return is("readProtect");
	}

	public boolean isbSupportMemoryAssign() {
		return is("memoryAssign");
	}

	public boolean isbSupportDebugInterfaceMode() {
		return is("debugInterfaceMode");
	}

	public boolean isbSupportEraseCodeFlash() {
		return is("eraseCodeFlash");
	}

	public boolean isbSupportEraseAll() {
		return is("eraseAll");
	}

	public boolean isbSupportProgram() {
		return is("program");
	}

	public boolean isbSupportVerify() {
		return is("verify");
	}

	public boolean isbSupportResetRun() {
		return is("resetRun");
	}

	public boolean isbSupportSDIPrintf() {
		return is("sdiPrintf");
	}
}
