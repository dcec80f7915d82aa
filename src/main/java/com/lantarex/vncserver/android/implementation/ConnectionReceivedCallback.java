/*
 * Deferred task that sets the server's connectionState to 50 and then hands the received server
 * display configuration to mirrorLinkListener. Because the state is set first, code run inside the
 * listener already reads the new value.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.mirrorlink.VNCServerDisplayConfiguration;

class ConnectionReceivedCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final VNCServerDisplayConfiguration configuration;

    ConnectionReceivedCallback(AutomotiveVncServer server, VNCServerDisplayConfiguration configuration)
    {
        server.super();
        this.server = server;
        this.configuration = configuration;
    }

    @Override
    public void execute()
    {
        server.connectionState = 50;
        server.mirrorLinkListener.mlConnectionReceivedCb(configuration);
    }
}
