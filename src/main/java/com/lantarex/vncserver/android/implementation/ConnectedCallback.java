/*
 * Deferred task that logs the connected stage and hands the remote address to the application
 * listener. A NullPointerException thrown by the listener is caught and logged at SEVERE level.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class ConnectedCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final String remoteAddress;

    ConnectedCallback(AutomotiveVncServer server, String remoteAddress)
    {
        server.super();
        this.server = server;
        this.remoteAddress = remoteAddress;
    }

    @Override
    public void execute()
    {
        AutomotiveVncServer.LOGGER.info("connectedCb");
        try
        {
            server.listener.connectedCb(server, remoteAddress);
        }
        catch (NullPointerException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
        }
    }
}
