/*
 * Deferred task that logs and reports the connecting stage to the application listener. A
 * NullPointerException from the listener is caught and logged at SEVERE level.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class ConnectingCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;

    ConnectingCallback(AutomotiveVncServer server)
    {
        server.super();
        this.server = server;
    }

    @Override
    public void execute()
    {
        AutomotiveVncServer.LOGGER.info("connectingCb");
        try
        {
            server.listener.connectingCb(server);
        }
        catch (NullPointerException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
        }
    }
}
