/*
 * Deferred task that delivers generated key data to the application listener. A
 * NullPointerException from the listener is caught and logged, with no further response sent.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class KeygenCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final byte[] keyData;

    KeygenCallback(AutomotiveVncServer server, byte[] keyData)
    {
        server.super();
        this.server = server;
        this.keyData = keyData;
    }

    @Override
    public void execute()
    {
        try
        {
            server.listener.keygenCb(server, keyData);
        }
        catch (NullPointerException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
        }
    }
}
