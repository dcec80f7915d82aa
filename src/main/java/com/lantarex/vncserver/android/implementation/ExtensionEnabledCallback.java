/*
 * Deferred task that tells an extension listener whether the given extension has been enabled or
 * disabled. The listener here is the one passed in, not server.listener.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncExtensionListener;

class ExtensionEnabledCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final VncExtensionListener listener;
    final ExtensionImpl extension;
    final boolean enabled;

    ExtensionEnabledCallback(AutomotiveVncServer server, VncExtensionListener listener, ExtensionImpl extension, boolean enabled)
    {
        server.super();
        this.server = server;
        this.listener = listener;
        this.extension = extension;
        this.enabled = enabled;
    }

    @Override
    public void execute()
    {
        listener.extensionEnabled(server, extension, enabled);
    }
}
