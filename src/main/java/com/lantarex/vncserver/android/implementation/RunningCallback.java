/*
 * Deferred task that logs the running stage and reports it to the application listener. A
 * NullPointerException thrown by the listener is caught and logged at SEVERE level.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class RunningCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;

    RunningCallback(AutomotiveVncServer server)
    {
        server.super();
        this.server = server;
    }

    @Override
    public void execute()
    {
        AutomotiveVncServer.LOGGER.info("runningCb");
        try
        {
            server.listener.runningCb(server);
        }
        catch (NullPointerException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
        }
    }
}
