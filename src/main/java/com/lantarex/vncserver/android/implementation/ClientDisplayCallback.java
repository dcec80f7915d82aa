/*
 * Deferred task that passes the client display configuration and the server event configuration to
 * mirrorLinkListener.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.mirrorlink.VNCClientDisplayConfiguration;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;

class ClientDisplayCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final VNCServerEventConfiguration eventConfiguration;
    final VNCClientDisplayConfiguration clientDisplayConfiguration;

    ClientDisplayCallback(AutomotiveVncServer server,
                          VNCServerEventConfiguration eventConfiguration,
                          VNCClientDisplayConfiguration clientDisplayConfiguration)
    {
        server.super();
        this.server = server;
        this.eventConfiguration = eventConfiguration;
        this.clientDisplayConfiguration = clientDisplayConfiguration;
    }

    @Override
    public void execute()
    {
        // Only a non-null event configuration moves connectionState to 52. With null, the state is
        // left as it was, but the display configuration is still delivered and null is passed as
        // the second argument.
        if (eventConfiguration != null)
        {
            server.connectionState = 52;
        }
        server.mirrorLinkListener.mlClientDisplayConfigurationReceivedCb(clientDisplayConfiguration, eventConfiguration);
    }
}
