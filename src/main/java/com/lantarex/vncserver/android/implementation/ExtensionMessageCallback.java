/*
 * Deferred task that delivers one received extension message to the given extension listener. The
 * listener gets the whole byte array, starting at offset 0 and running for its full length.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncExtensionListener;

class ExtensionMessageCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final VncExtensionListener listener;
    final ExtensionImpl extension;
    final byte[] data;

    ExtensionMessageCallback(AutomotiveVncServer server, VncExtensionListener listener, ExtensionImpl extension, final byte[] data)
    {
        server.super();
        this.server = server;
        this.listener = listener;
        this.extension = extension;
        this.data = data;
    }

    @Override
    public void execute()
    {
        // data.length is read here, so a null array throws a NullPointerException inside execute.
        listener.extensionMessageReceived(server, extension, data, 0, data.length);
    }
}
