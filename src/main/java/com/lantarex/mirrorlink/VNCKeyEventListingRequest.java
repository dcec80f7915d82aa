/*
 * Wraps the flags int of a key event listing request, built from the FLAG_ bits.
 */
package com.lantarex.mirrorlink;

/**
 * Represents a VDR Key Event Listing Request.
 */
public class VNCKeyEventListingRequest 
{
    /**
     * The flags are single bits 0x1, 0x2 and 0x4 and can be combined; FLAG_ENABLED |
     * FLAG_INCREMENTAL = 0x3, which toString prints as 0x3.
     */
    public static final int FLAG_ENABLED = 1 << 0;
    public static final int FLAG_INCREMENTAL = 1 << 1;
    public static final int FLAG_RESET_COUNTER = 1 << 2;

    /**
     * Returns a string representation of this class instance.
     */
    public String toString()
    {
        StringBuffer string = new StringBuffer();
        string.append("VNCKeyEventListingRequest\n");
        string.append("  - flags          = 0x" + Integer.toHexString(flags) + "\n");
        return string.toString();
    }

    public VNCKeyEventListingRequest(int flags) {
        // Stores flags as given; bits outside the three defined ones are kept.
        this.flags = flags;
    }
    
    private int flags;
    
    
    /**
     * Returns the flags
     */
    public int getFlags()
    {
        return this.flags;
    }
}
