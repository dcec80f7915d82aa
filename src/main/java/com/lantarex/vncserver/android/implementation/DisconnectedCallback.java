/*
 * Deferred task that logs and reports the disconnection to the application listener, then clears
 * connectionTearingDown. A runtime exception from the listener is logged and does not prevent the
 * flag from being cleared.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class DisconnectedCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;

    DisconnectedCallback(AutomotiveVncServer server)
    {
        server.super();
        this.server = server;
    }

    @Override
    public void execute()
    {
        AutomotiveVncServer.LOGGER.info("disconnectedCb");
        try
        {
            server.listener.disconnectedCb(server);
        }
        catch (RuntimeException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
        }
        // The connection is no longer being torn down.
        server.connectionTearingDown.set(false);
    }
}
