/*
 * Turns a parsed command string into a VncConnection, and describes itself through VncBearerInfo.
 */
package com.lantarex.vncserver.core;

public interface VncBearer {
    public VncBearerInfo getInfo();

    public VncConnection createConnection(
            VncCommandStringBase commandString,
            VncBearerCallbacks callbacks)
            throws VncException;
}
