/*
 * Holds a framebuffer blocking notification: the application ID it concerns, a reason mask and a
 * further unique ID. The reason combines REASON_ bit flags, so one notification can report several
 * causes at once. All values are fixed at construction and then only read through getters or
 * printed by toString.
 */
package com.lantarex.mirrorlink;

/**
 * Framebuffer blocked/unblocked notification.
 */
public class VNCFramebufferBlockingNotification
{
    /** Content category not allowed reason code */
    public final static int REASON_CONTENT_CATEGORY_NOT_ALLOWED    = 0x00000001;
    /** Application category not allowed reason code */
    public final static int REASON_APPLICATION_CATEGORY_NOT_ALLOWED = 0x00000002;
    /** Content is not trusted reason code */
    public final static int REASON_CONTENT_NOT_TRUSTED             = 0x00000004;
    /** Application is not trusted reason code */
    public final static int REASON_APPLICATION_NOT_TRUSTED         = 0x00000008;
    /** Content rules not followed reason code */
    public final static int REASON_CONTENT_RULES_NOT_FOLLOWED      = 0x00000010;
    /** Application unique id not allowed reason code */
    public final static int REASON_APPLICATION_UNIQUE_ID_NOT_ALLOWED = 0x00000020;
    /** UI not in focus reason code */
    public final static int REASON_UI_NOT_IN_FOCUS                = 0x00000100;
    /** UI not visible reason code */
    public final static int REASON_UI_NOT_VISIBLE                  = 0x00000200;
    /** UI layout not supported reason code */
    public final static int REASON_UI_LAYOUT_NOT_SUPPORTED        = 0x00000400;


    /**
     * uniqueId is 0 whenever the two-argument constructor is used, so a value of 0 does not show
     * whether an ID was supplied.
     */
    private int applicationUniqueId, reason, uniqueId;

    /**
     * Returns the application unique ID.
     */
    public int getApplicationUniqueId()
    {
        return applicationUniqueId;
    }

    /**
     * Returns the reason code as a bit mask. The <code>REASON_</code> constants defined in
     * the class provide the actual bit mask values.
     */
    public int getReason()
    {
        // Several reasons may be set together: 0x00000003 means both the content category and the
        // application category were not allowed. Test each one with (getReason() & REASON_x) != 0.
        return this.reason;
    }

    /**
     * Returns the unique ID.
     */
    public int getUniqueId()
    {
        return this.uniqueId;
    }

    /**
     * Returns a string representation of this class instance.
     */
    public String toString()
    {
        // All three values print in lower-case hex, e.g. REASON_UI_NOT_IN_FOCUS |
        // REASON_UI_NOT_VISIBLE prints as 0x300.
        StringBuffer string = new StringBuffer();
        string.append("VNCFramebufferBlockingNotification\n");
        string.append("    - applicationUniqueId = 0x" + Integer.toHexString(applicationUniqueId) + "\n");
        string.append("    - reason              = 0x" + Integer.toHexString(reason) + "\n");
        string.append("    - uniqueId            = 0x" + Integer.toHexString(uniqueId) + "\n");
        return string.toString();
    }


    /**
     * Constructor.
     *
     * @param applicationUniqueId the application unique ID
     * @param reason the reason code as a bit mask
     */
    public VNCFramebufferBlockingNotification(int applicationUniqueId, int reason)
    {
        this.applicationUniqueId = applicationUniqueId;
        this.reason = reason;
        // Defaults the unique ID to 0 so that it always has a defined value.
        this.uniqueId = 0;
    }

    /**
     * Constructor.
     *
     * @param applicationUniqueId the application unique ID
     * @param reason the reason code as a bit mask
     * @param uniqueId the unique ID
     */
    public VNCFramebufferBlockingNotification(int applicationUniqueId, int reason, int uniqueId)
    {
        this.applicationUniqueId = applicationUniqueId;
        this.reason = reason;
        this.uniqueId = uniqueId;
    }
}
