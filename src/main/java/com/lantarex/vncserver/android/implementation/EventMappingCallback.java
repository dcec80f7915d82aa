/*
 * Deferred task that marks an event mapping request in eventMappingState. It then forwards the
 * event id and mapping index to mirrorLinkListener.
 */
package com.lantarex.vncserver.android.implementation;

class EventMappingCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final int eventId;
    final int mappingIndex;

    EventMappingCallback(AutomotiveVncServer server, int eventId, int mappingIndex)
    {
        server.super();
        this.server = server;
        this.eventId = eventId;
        this.mappingIndex = mappingIndex;
    }

    @Override
    public void execute()
    {
        server.eventMappingState.markEventMappingRequested();
        server.mirrorLinkListener.mlEventMappingRequestReceivedCb(eventId, mappingIndex);
    }
}
