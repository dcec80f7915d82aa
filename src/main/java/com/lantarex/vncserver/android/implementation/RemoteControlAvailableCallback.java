/*
 * Queued task that, when executed, tells the application listener that the remote control with the
 * stored id is now available.
 */
package com.lantarex.vncserver.android.implementation;

class RemoteControlAvailableCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final int remoteControlId;

    RemoteControlAvailableCallback(AutomotiveVncServer server, int remoteControlId)
    {
        // CallbackTask is an inner class of AutomotiveVncServer, so each constructor must bind the
        // new task to this server instance.
        server.super();
        this.server = server;
        this.remoteControlId = remoteControlId;
    }

    @Override
    public void execute()
    {
        server.listener.remoteControlAvailableCb(server, remoteControlId);
    }
}
