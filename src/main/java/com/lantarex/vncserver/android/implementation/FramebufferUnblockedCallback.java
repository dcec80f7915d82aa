/*
 * Deferred task that signals an unblocked framebuffer through mirrorLinkCallbacks rather than
 * through mirrorLinkListener.
 */
package com.lantarex.vncserver.android.implementation;

class FramebufferUnblockedCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;

    FramebufferUnblockedCallback(AutomotiveVncServer server)
    {
        server.super();
        this.server = server;
    }

    @Override
    public void execute()
    {
        server.mirrorLinkCallbacks.mlFramebufferUnblockedCb();
    }
}
