/*
 * Deferred task for a framebuffer blocking notification. It records the block in the server's
 * eventMappingState and then passes the rectangle and notification to mirrorLinkListener.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;

import com.lantarex.mirrorlink.VNCFramebufferBlockingNotification;

class FramebufferBlockingCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final Rect rect;
    final VNCFramebufferBlockingNotification notification;

    FramebufferBlockingCallback(AutomotiveVncServer server,
                                Rect rect,
                                VNCFramebufferBlockingNotification notification)
    {
        server.super();
        this.server = server;
        this.rect = rect;
        this.notification = notification;
    }

    @Override
    public void execute()
    {
        // The blocked state is recorded before the listener runs, so anything the listener does
        // already sees the framebuffer as blocked.
        server.eventMappingState.markBlockingReceived();
        server.mirrorLinkListener.mlFramebufferBlockingNotificationReceivedCb(rect, notification);
    }
}
