/*
 * Wraps a single flags word for a keyboard trigger request, set in the constructor and read back
 * unchanged through getFlags.
 */
package com.lantarex.mirrorlink;

/**
 * Triggers the viewer's onscreen keyboard.
 * 
 * This event can trigger the viewer's onscreen keyboard on the viewer. If the
 * {@link #FLAG_ENABLE} flag is set, enable the keyboard trigger event,
 * otherwise disable it. If the {@link #FLAG_TEXT_ENTRY_EXCHANGE} flag is set,
 * use the text entry exchange protocol to transmit text to the server
 * edit box.
 */
public class VNCVirtualKeyboardTriggerRequest {
    /**
     * Enables the virtual keyboard trigger
     */
    public static final int FLAG_ENABLE = (1 << 0);
    public static final int FLAG_TEXT_ENTRY_EXCHANGE = (1 << 1); // Record future key events in the text entry exchange protocol format.
    /**
     * The character limit sits in bits 8 to 15 and is read as (flags & FLAG_MAX_CHARACTERS_MASK)
     * >> 8; flags 0x2003 means enabled, text entry exchange on and a limit of 32 characters.
     */
    public static final int FLAG_MAX_CHARACTERS_MASK = 0xff00; // This text input box can accept up to the given number of characters

    private int flags;


    public VNCVirtualKeyboardTriggerRequest(int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("VNCVirtualKeyboardTriggerRequest\n");
        buf.append("  - flags          = 0x" + Integer.toHexString(flags) + "\n");
        return buf.toString();
    }

    public int getFlags() {
        return flags;
    }
}
