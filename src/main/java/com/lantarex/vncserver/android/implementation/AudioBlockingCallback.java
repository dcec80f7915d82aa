/*
 * Deferred task that carries one audio blocking notification. When executed, it forwards the
 * notification unchanged to mirrorLinkListener, together with nothing else.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.mirrorlink.VNCAudioBlockingNotification;

class AudioBlockingCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final VNCAudioBlockingNotification blockingNotification;

    AudioBlockingCallback(AutomotiveVncServer server, VNCAudioBlockingNotification blockingNotification)
    {
        server.super();
        this.server = server;
        this.blockingNotification = blockingNotification;
    }

    @Override
    public void execute()
    {
        server.mirrorLinkListener.mlAudioBlockingNotificationReceivedCb(blockingNotification);
    }
}
