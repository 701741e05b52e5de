package com.jalribex.cfgflashlanguage.download;

/**
 * The WCH-Link models by the link id the device library reports. The chip type names the model's
 * firmware file FIRMWARE_&lt;chip&gt;.BIN and its version key &lt;chip&gt;Ver in wchlink.wcfg.
 */
public enum LinkType {
	/**
	 * Ids are not contiguous, and several models share a name and chip. RV, DAP and ARM all use
	 * CH549 firmware.
	 */
	WCH_LINK_RV(0, "WCH-Link", "CH549"), //$NON-NLS-1$ //$NON-NLS-2$
	WCH_LINK_DAP(1, "WCH-Link", "CH549"), //$NON-NLS-1$ //$NON-NLS-2$
	WCH_LINKE(2, "WCH-LinkE", "CH32V305"), //$NON-NLS-1$ //$NON-NLS-2$
	WCH_LINK_ARM(4, "WCH-Link", "CH549"), //$NON-NLS-1$ //$NON-NLS-2$
	WCH_LINKW(5, "WCH-LinkW", "CH32V208"), //$NON-NLS-1$ //$NON-NLS-2$
	WCH_LINKE_V203(18, "WCH-LinkE", "CH32V203"), //$NON-NLS-1$ //$NON-NLS-2$
	WCH_LINKB(133, "WCH-LinkB", "CH32V208"), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * -1 also matches getByLinkID(-1).
	 */
	UNDEFINED(-1, "WCH-Link", "undefined"); //$NON-NLS-1$ //$NON-NLS-2$

	private final int linkID;

	private final String name;

	private final String chipType;

	LinkType(int linkID, String name, String chipType) {
		this.linkID = linkID;
		this.name = name;
		this.chipType = chipType;
	}

	/** The model with this id, UNDEFINED for an unknown id. */
	public static LinkType getByLinkID(int linkID) {
		// The first value with this id wins.
		for (LinkType linkType : values()) {
			if (linkType.linkID == linkID) {
				return linkType;
			}
		}
		return UNDEFINED;
	}

	public String getName() {
		return name;
	}

	public String getChipType() {
		return chipType;
	}
}
