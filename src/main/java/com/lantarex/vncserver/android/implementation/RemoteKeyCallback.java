/*
 * Deferred task for a remote key check. It logs the local server signature and the remote key as
 * dashed hex, then asks the application listener to handle the key and its id.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class RemoteKeyCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final byte[] remoteKey;
    final byte[] keyId;

    RemoteKeyCallback(AutomotiveVncServer server, byte[] remoteKey, byte[] keyId)
    {
        server.super();
        this.server = server;
        this.remoteKey = remoteKey;
        this.keyId = keyId;
    }

    @Override
    public void execute()
    {
        String hexRemoteKey = server.toHexDashed(remoteKey);
        byte[] serverSignature = server.getServerSignature();
        String hexLocalKey = server.toHexDashed(serverSignature);
        AutomotiveVncServer.LOGGER.info("Local key: " + hexLocalKey + " Remote key: " + hexRemoteKey);
        try
        {
            // The listener is given keyId first and remoteKey second, which is the reverse of the
            // constructor's order.
            server.listener.remoteKeyCb(server, keyId, remoteKey);
        }
        catch (RuntimeException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
            // When the listener call fails with a runtime exception, the core receives a
            // rejection so the key check still gets an answer.
            server.core.acceptRemoteKey(false);
        }
    }
}
