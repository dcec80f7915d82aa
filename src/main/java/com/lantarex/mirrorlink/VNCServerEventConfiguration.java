/*
 * Holds the input settings a MirrorLink server reports: keyboard and UI language and country
 * strings, plus bitmaps of supported knob, device, multimedia, miscellaneous key and pointer
 * input. The constructor fills every field. The is... helpers decode single bits, and the function
 * key count, from miscKeySupport so callers need not know the bit layout.
 */
package com.lantarex.mirrorlink;

/**
 * Contains information reported by the remote MirrorLink server about its
 * configuration.
 * 
 * @see EventConfiguration
 */
public class VNCServerEventConfiguration extends EventConfiguration {
	/**
	 * The fields are protected, so a subclass can change them after construction; the getters
	 * return whatever value the fields hold at call time.
	 */
	protected String keyboardLanguage;
	protected String keyboardCountry;
	protected String uiLanguage;
	protected String uiCountry;
	protected int knobKeySupport;
	protected int deviceKeySupport;
	protected int multimediaKeySupport;
	protected int miscKeySupport;
	protected int pointerSupport;

	/**
	 * @return the language of the current keyboard.
	 */
	public String getKeyboardLanguage() {
		return keyboardLanguage;
	}

	/**
	 * @return the country of the current keyboard.
	 */
	public String getKeyboardCountry() {
		return keyboardCountry;
	}

	/**
	 * @return the UI language to be used.
	 */
	public String getUiLanguage() {
		return uiLanguage;
	}

	/**
	 * @return the UI country to be used.
	 */
	public String getUiCountry() {
		return uiCountry;
	}

	/**
	 * @return bitfield indicating which knob events are supported by the
	 * MirrorLink server.
	 */
	public int getKnobKeySupport() {
		return knobKeySupport;
	}

	/**
	 * @return bitmap indicating which device keys are supported.
	 */
	public int getDeviceKeySupport() {
		return deviceKeySupport;
	}

	/**
	 * @return bitmap indicating which multimedia keys are supported.
	 */
	public int getMultimediaKeySupport() {
		return multimediaKeySupport;
	}

	/**
	 * <i>Miscellaneous key support on the MirrorLink server</i> indicates
	 * whether <i>ITU keys</i>, <i>function keys</i>, <i>event mapping</i>,
	 * <i>key event listing</i> and <i>trigger virtual keyboard</i> are
	 * supported or not.
	 * 
	 * @return bitmap indicating support for miscellaneous keys on the MirrorLink server.
	 */
	public int getMiscKeySupport() {
		return miscKeySupport;
	}

	/**
	 * @return true if ITU keys are supported, otherwise false.
	 */
	public boolean isITUKeySupported() {
		// Reads bit 0 of miscKeySupport. The four flag bits are not in name order: ITU keys at bit
		// 0, virtual keyboard trigger at bit 1, key event listing at bit 2 and event mapping at
		// bit 3.
		return (miscKeySupport & MISC_KEY_SUPPORT_ITU) != 0;
	}

	/**
	 * @return true if event mapping is supported, otherwise false.
	 */
	public boolean isEventMappingSupported() {
		return (miscKeySupport & MISC_KEY_SUPPORT_EVENT_MAPPING) != 0;
	}

	/**
	 * @return true if virtual keyboard triggering is supported, otherwise false.
	 */
	public boolean isVirtualKeyboardTriggerSupported() {
		return (miscKeySupport & MISC_KEY_SUPPORT_VIRTUAL_KEYBOARD_TRIGGER) != 0;
	}

	/**
	 * @return true if keyboard event listing is supported, otherwise false.
	 */
	public boolean isKeyEventListingSupported() {
		return (miscKeySupport & MISC_KEY_SUPPORT_KEY_EVENT_LISTING) != 0;
	}

	/**
	 * @return the number of function keys supported by the MirrorLink server.
	 */
	public int getNumFunctionKeysSupported() {
		// Bits 8 to 11 hold the function key count, so the result is always 0 to 15. For
		// miscKeySupport 0x0C05 this gives 12, while bits 0 and 2 make isITUKeySupported and
		// isKeyEventListingSupported true and the other two flags false.
		return (miscKeySupport >> 8) & 0xF;
	}

	/**
	 * <i>Pointer support on the MirrorLink server</i> indicates the kind of
	 * pointer input supported by the MirrorLink server's remote session.
	 * 
	 * @return a bitmap that indicates whether MirrorLink server supports pointing or not.
	 */
	public int getPointerSupport() {
		return pointerSupport;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("VNCServerEventConfiguration\n");
		// String concatenation prints a null language or country as the text null rather than
		// throwing.
		buf.append("    - keyboardLanguage     = " + keyboardLanguage + "\n");
		buf.append("    - keyboardCountry      = " + keyboardCountry + "\n");
		buf.append("    - uiLanguage           = " + uiLanguage + "\n");
		buf.append("    - uiCountry            = " + uiCountry + "\n");
		buf.append("    - knobKeySupport       = 0x" + Integer.toHexString(knobKeySupport) + "\n");
		buf.append("    - deviceKeySupport     = 0x" + Integer.toHexString(deviceKeySupport) + "\n");
		buf.append("    - multimediaKeySupport = 0x" + Integer.toHexString(multimediaKeySupport) + "\n");
		buf.append("    - miscKeySupport       = 0x" + Integer.toHexString(miscKeySupport) + "\n");
		buf.append("    - pointerSupport       = 0x" + Integer.toHexString(pointerSupport) + "\n");
		return buf.toString();
	}

	public VNCServerEventConfiguration(
			String keyboardLanguage, String keyboardCountry,
			String uiLanguage, String uiCountry, int knobKeySupport,
			int deviceKeySupport, int multimediaKeySupport,
			int miscKeySupport, int pointerSupport) {
		// Arguments are stored as given, with no checks on the strings or bitmaps; of the int
		// fields, only miscKeySupport has decoding helpers in this class.
		this.keyboardLanguage = keyboardLanguage;
		this.keyboardCountry = keyboardCountry;
		this.uiLanguage = uiLanguage;
		this.uiCountry = uiCountry;
		this.knobKeySupport = knobKeySupport;
		this.deviceKeySupport = deviceKeySupport;
		this.multimediaKeySupport = multimediaKeySupport;
		this.miscKeySupport = miscKeySupport;
		this.pointerSupport = pointerSupport;

	}
}
