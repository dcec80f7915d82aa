/*
 * Value object that pairs an application's unique id with a reason bit mask. The constructor sets
 * both fields, and only getters are exposed, so an instance never changes after it is built.
 */
package com.lantarex.mirrorlink;

/**
 * The audio blocking notification is used to inform the client of why 
 * a certain application can't have audio.
 */
public class VNCAudioBlockingNotification {

    private int applicationUniqueId;
    private int reason;

    /**
     * Reasons are single bits and can be combined with OR. REASON_UNBLOCK is zero, meaning no
     * reason bit is set, so it has to be checked with == and not with AND.
     */
    public static final int REASON_UNBLOCK = 0x00000000;
    public static final int REASON_APPLICATION_CATEGORY_NOT_ALLOWED   = 0x00000001;
    public static final int REASON_APPLICATION_NOT_TRUSTED            = 0x00000002;
    public static final int REASON_APPLICATION_UNIQUE_ID_NOT_ALLOWED  = 0x00000004;
    public static final int REASON_GLOBALLY_MUTED                     = 0x00000008;
    public static final int REASON_STREAM_MUTED                       = 0x00000010;

    public int getApplicationUniqueId() {
     return applicationUniqueId;
    }

    public int getReason() {
     return reason;
    }

    @Override
    public String toString() {
     // Writes both fields in hex on one line; a reason of 0x3, for example, means category not
     // allowed plus not trusted.
     StringBuffer sb = new StringBuffer();
     sb.append("VNCAudioBlockingNotification");
     sb.append("    - applicationUniqueId = 0x" + Integer.toHexString(this.applicationUniqueId));
     sb.append("    - reason              = 0x" + Integer.toHexString(this.reason));
     return sb.toString();
    }


    public VNCAudioBlockingNotification(int applicationUniqueId,
                      int reason) {

     this.applicationUniqueId = applicationUniqueId;
     this.reason = reason;
    }
}
