/*
 * Told when the viewer enables or disables a registered extension and when a message for it
 * arrives; both run on the server's Handler thread.
 */
package com.lantarex.vncserver.android;

public interface VncExtensionListener {
    public void extensionEnabled(VncServer server, VncExtension extension, boolean enabled);

    public void extensionMessageReceived(VncServer server, VncExtension extension,
            byte[] data, int offset, int length);
}
