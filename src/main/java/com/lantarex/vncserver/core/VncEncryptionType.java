/*
 * Integer codes for encryption types; the private constructor blocks instantiation.
 */
package com.lantarex.vncserver.core;

public class VncEncryptionType {
    public final static int VNC_ENCRYPTION_NONE = 0;
    public final static int VNC_ENCRYPTION_AES_128 = 1;

    private VncEncryptionType() {
    }
}
