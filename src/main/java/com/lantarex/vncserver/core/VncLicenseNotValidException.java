/*
 * Exception fixed to the license-not-valid code, optionally carrying a serial number; the array is
 * stored and returned as the same reference without copying, and it is null after the no-argument
 * constructor.
 */
package com.lantarex.vncserver.core;

public class VncLicenseNotValidException extends VncException {
    public static final long serialVersionUID = 1L;
    private byte[]            serialNumber     = null;

    public VncLicenseNotValidException() {
        super(VncServerCoreErrors.VNCSERVER_ERR_LICENSE_NOT_VALID);
    }

    public VncLicenseNotValidException(byte[] serialNumber) {
        super(VncServerCoreErrors.VNCSERVER_ERR_LICENSE_NOT_VALID);
        this.serialNumber = serialNumber;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }
}
