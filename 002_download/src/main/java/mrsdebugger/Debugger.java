package mrsdebugger;

import org.w3c.dom.Element;

/**
 * A debugger (link) that can flash an MCU, with the OpenOCD arguments of each download step.
 * The arguments hold the macros {DEBUGGER_CONFIG}, {MCU_CONFIG} and {TARGET}.
 */
public class Debugger {

	/**
	 * Each getter reads the element when called, so changes to the element show through.
	 */
	private final Element element;

	public Debugger(Element element) {
		this.element = element;
	}

	public String getName() {
		// An absent attribute gives "" (DOM getAttribute), as in every getter here.
		return element.getAttribute("name");
	}

	public String getCmdErase() {
		return element.getAttribute("erase");
	}

	public String getCmdPrgram() {
		return element.getAttribute("program");
	}

	public String getCmdVerify() {
		return element.getAttribute("verify");
	}

	public String getCmdReset() {
		return element.getAttribute("reset");
	}

	/** The link's OpenOCD configuration file for ARM projects. */
	public String getArmConfigName() {
		return element.getAttribute("armConfig");
	}

	/** The link's OpenOCD configuration file for RISC-V projects. */
	public String getRvConfigName() {
		return element.getAttribute("rvConfig");
	}
}
