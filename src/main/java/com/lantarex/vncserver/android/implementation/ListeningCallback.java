/*
 * Deferred task that tells the application listener the server is listening on the given endpoint
 * string. A NullPointerException from the listener is logged rather than propagated.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class ListeningCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final String endpoint;

    ListeningCallback(AutomotiveVncServer server, String endpoint)
    {
        server.super();
        this.server = server;
        this.endpoint = endpoint;
    }

    @Override
    public void execute()
    {
        try
        {
            server.listener.listeningCb(server, endpoint);
        }
        catch (NullPointerException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
        }
    }
}
