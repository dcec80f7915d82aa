/*
 * Integer codes for authentication types, held as constants in a class that cannot be
 * instantiated.
 */
package com.lantarex.vncserver.core;

public class VncAuthType {
    public final static int VNC_AUTH_REV = 0;
    public final static int VNC_AUTH_NONE = 1;
    public final static int VNC_AUTH_PASS = 2;
    public final static int VNC_AUTH_USER_PASS = 3;

    private VncAuthType() {
    }
}
