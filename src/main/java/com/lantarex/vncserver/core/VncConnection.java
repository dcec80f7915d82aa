/*
 * Declares a connection whose establish call reports success as a boolean, with byte streams and
 * local and remote address strings.
 */
package com.lantarex.vncserver.core;

import java.io.InputStream;
import java.io.OutputStream;

public interface VncConnection {
    public boolean establish() throws VncException;

    public void close();

    public InputStream getInputStream();

    public OutputStream getOutputStream();

    public String getLocalAddress();

    public String getRemoteAddress();
}
