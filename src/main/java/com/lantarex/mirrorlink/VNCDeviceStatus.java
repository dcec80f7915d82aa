/*
 * Wraps one int that packs several device feature states into separate bit fields, read and
 * replaced as a whole through getFeatures and setFeatures. Most features use a two-bit field: 0
 * means ignored, only the field's upper bit set means disabled, and both bits set means enabled,
 * so each MASK equals its ENABLED value. Framebuffer rotation uses a three-bit field whose top
 * bit, 0x04000000, is set for every listed angle. Orientation uses two bits, where landscape sets
 * only the upper one. The deprecated voice-input-rerouting constants have exactly the
 * microphone-input values, so a mask cannot tell the two apart.
 */
package com.lantarex.mirrorlink;

/**
 * Captures a device status as a feature bit mask.
 */
public class VNCDeviceStatus
{
    /** Feature key lock ignored flag */
    public final static int FEATURE_KEY_LOCK_IGNORED    = 0x00000000;
    /** Feature key lock disabled flag */
    public final static int FEATURE_KEY_LOCK_DISABLED   = 0x00000002;
    /** Feature key lock enabled flag */
    public final static int FEATURE_KEY_LOCK_ENABLED    = 0x00000003;
    /** Feature key lock bitmask */
    public final static int FEATURE_KEY_LOCK_MASK       = 0x00000003;

    
    /** Feature device lock ignored flag */
    public final static int FEATURE_DEVICE_LOCK_IGNORED  = 0x00000000;
    /** Feature device lock disabled flag */
    public final static int FEATURE_DEVICE_LOCK_DISABLED = 0x00000008;
    /** Feature device lock enabled flag */
    public final static int FEATURE_DEVICE_LOCK_ENABLED  = 0x0000000C;
    /** Feature device lock bitmask */
    public final static int FEATURE_DEVICE_LOCK_MASK     = 0x0000000C;

    
    /** Feature screensaver ignored flag */
    public final static int FEATURE_SCREENSAVER_IGNORED  = 0x00000000;
    /** Feature screensaver disabled flag */
    public final static int FEATURE_SCREENSAVER_DISABLED = 0x00000020;
    /** Feature screensaver enabled flag */
    public final static int FEATURE_SCREENSAVER_ENABLED  = 0x00000030;
    /** Feature screensaver bitmask */
    public final static int FEATURE_SCREENSAVER_MASK     = 0x00000030;

    
    /** Feature night mode ignored flag */
    public final static int FEATURE_NIGHT_MODE_IGNORED  = 0x00000000;
    /** Feature night mode disabled flag */
    public final static int FEATURE_NIGHT_MODE_DISABLED = 0x00000080;
    /** Feature night mode enabled flag */
    public final static int FEATURE_NIGHT_MODE_ENABLED  = 0x000000C0;
    /** Feature night mode bitmask */
    public final static int FEATURE_NIGHT_MODE_MASK     = 0x000000C0;

    
    /** Feature voice input ignored flag */
    public final static int FEATURE_VOICE_INPUT_IGNORED  = 0x00000000;
    /** Feature voice input disabled flag */
    public final static int FEATURE_VOICE_INPUT_DISABLED = 0x00000200;
    /** Feature voice input enabled flag */
    public final static int FEATURE_VOICE_INPUT_ENABLED  = 0x00000300;
    /** Feature voice input bitmask */
    public final static int FEATURE_VOICE_INPUT_MASK     = 0x00000300;

    
    /** Feature microphone input ignored flag */
    public final static int FEATURE_MICROPHONE_INPUT_IGNORED  = 0x00000000;
    /** Feature microphone input disabled flag */
    public final static int FEATURE_MICROPHONE_INPUT_DISABLED = 0x00000800;
    /** Feature microphone input enabled flag */
    public final static int FEATURE_MICROPHONE_INPUT_ENABLED  = 0x00000C00;
    /** Feature microphone input bitmask */
    public final static int FEATURE_MICROPHONE_INPUT_MASK     = 0x00000C00;

    
    /** <strong>Deprecated</strong>. Feature
     * voice input rerouting ignored flag */
    @Deprecated
    public final static int FEATURE_VOICE_INPUT_REROUTING_IGNORED  = 0x00000000;
    /** <strong>Deprecated</strong>. Feature
     * voice input rerouting disabled flag */
    @Deprecated
    public final static int FEATURE_VOICE_INPUT_REROUTING_DISABLED = 0x00000800;
    /** <strong>Deprecated</strong>. Feature
     * voice input rerouting enabled flag */
    @Deprecated
    public final static int FEATURE_VOICE_INPUT_REROUTING_ENABLED  = 0x00000C00;
    /** <strong>Deprecated</strong>. Feature
     * voice input rerouting bitmask */
    @Deprecated
    public final static int FEATURE_VOICE_INPUT_REROUTING_MASK     = 0x00000C00;

    
    /** Driver distraction avoidance ignored flag */
    public final static int FEATURE_DRIVER_DISTRACTION_AVOIDANCE_IGNORED  = 0x00000000;
    /** Driver distraction avoidance disabled flag */
    public final static int FEATURE_DRIVER_DISTRACTION_AVOIDANCE_DISABLED = 0x00020000;
    /** Driver distraction avoidance enabled flag */
    public final static int FEATURE_DRIVER_DISTRACTION_AVOIDANCE_ENABLED  = 0x00030000;
    /** Driver distraction avoidance bitmask */
    public final static int FEATURE_DRIVER_DISTRACTION_AVOIDANCE_MASK     = 0x00030000;

    
    /** Framebuffer rotation ignored flag */
    public final static int FEATURE_FRAMEBUFFER_ROTATION_IGNORED     = 0x00000000;
    /** Framebuffer rotation 0 degrees flag */
    public final static int FEATURE_FRAMEBUFFER_ROTATION_0_DEGREES   = 0x04000000;
    /** Framebuffer rotation 90 degrees flag */
    public final static int FEATURE_FRAMEBUFFER_ROTATION_90_DEGREES  = 0x05000000;
    /** Framebuffer rotation 180 degrees flag */
    public final static int FEATURE_FRAMEBUFFER_ROTATION_180_DEGREES = 0x06000000;
    /** Framebuffer rotation 270 degrees flag */
    public final static int FEATURE_FRAMEBUFFER_ROTATION_270_DEGREES = 0x07000000;
    /** Framebuffer rotation bitmask */
    public final static int FEATURE_FRAMEBUFFER_ROTATION_MASK        = 0x07000000;

    
    /** Feature orientation ignored flag */
    public final static int FEATURE_ORIENTATION_IGNORED   = 0x00000000;
    /** Feature orientation landscape flag */
    public final static int FEATURE_ORIENTATION_LANDSCAPE = 0x10000000;
    /** Feature orientation portrait flag */
    public final static int FEATURE_ORIENTATION_PORTRAIT  = 0x18000000;
    /** Feature orientation bitmask */
    public final static int FEATURE_ORIENTATION_MASK      = 0x18000000;


    /**
     * Example: 0x000000C2 decodes as key lock disabled (0xC2 & 0x03 = 0x02) and night mode enabled
     * (0xC2 & 0xC0 = 0xC0), with every other field ignored. Because IGNORED is always 0, a field
     * never set and one set to ignored look identical.
     */
    private int features;


    /**
     * Returns the current device features as an integer bit mask. The <code>FEATURE_</code>
     * constants defined in the class provide the actual bit mask values.
     */
    public int getFeatures()
    {
        // To read one feature, AND with its MASK and compare the result with that feature's
        // constants. A single-bit test cannot tell DISABLED from ENABLED, because both contain the
        // field's upper bit (0x02 and 0x03 for key lock).
        return features;
    }

    /**
     * Sets the new device features as an integer bit mask. These override the existing device
     * feature set. The <code>FEATURE_</code> constants defined in the class provide the actual
     * bit mask values.
     */
    public void setFeatures(int features)
    {
        // Replaces every field at once. To change only one feature, clear its field first:
        // setFeatures((getFeatures() & ~FEATURE_NIGHT_MODE_MASK) | FEATURE_NIGHT_MODE_DISABLED).
        // ORing alone can never move a field from ENABLED back to DISABLED.
        this.features = features;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer string = new StringBuffer();

        string.append("VNCDeviceStatus\n");
        // The whole mask prints in lower-case hex without leading zeros, so key lock enabled alone
        // shows as 0x3 and portrait orientation alone as 0x18000000.
        string.append("    - features = 0x" + Integer.toHexString(features) + "\n");
        return string.toString();
    }

    /**
     * Creates a device status object with a given feature set.
     *
     * @param features
     *            the feature set
     */
    public VNCDeviceStatus(int features)
    {
        // Any int is stored as given; nothing checks that each field holds one of the listed
        // states.
        this.features = features;
    }
}
