/*
 * Deferred task that marks an event mapping request in eventMappingState. It then forwards the
 * client and server key codes to mirrorLinkListener.
 */
package com.lantarex.vncserver.android.implementation;

class EventMappingCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final int clientKeyCode;
    final int serverKeyCode;

    EventMappingCallback(AutomotiveVncServer server, int clientKeyCode, int serverKeyCode)
    {
        server.super();
        this.server = server;
        this.clientKeyCode = clientKeyCode;
        this.serverKeyCode = serverKeyCode;
    }

    @Override
    public void execute()
    {
        server.eventMappingState.markEventMappingRequested();
        server.mirrorLinkListener.mlEventMappingRequestReceivedCb(clientKeyCode, serverKeyCode);
    }
}
