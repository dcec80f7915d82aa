/*
 * Deferred task that hands the client event configuration and its key mappings to
 * mirrorLinkListener when it executes.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.mirrorlink.VNCClientEventConfiguration;

import java.util.Map;

class ClientEventCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final VNCClientEventConfiguration clientEventConfiguration;
    /**
     * Raw Map that is passed through exactly as received. This class neither checks nor copies its
     * entries, so later changes by the creator are visible to the listener.
     */
    final Map mappings;

    ClientEventCallback(AutomotiveVncServer server,
                        VNCClientEventConfiguration clientEventConfiguration,
                        Map mappings)
    {
        server.super();
        this.server = server;
        this.clientEventConfiguration = clientEventConfiguration;
        this.mappings = mappings;
    }

    @Override
    public void execute()
    {
        server.mirrorLinkListener.mlClientEventConfigurationReceivedCb(clientEventConfiguration, mappings);
    }
}
