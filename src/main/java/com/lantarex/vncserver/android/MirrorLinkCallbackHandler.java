/*
 * Told when the viewer's framebuffer is no longer blocked.
 */
package com.lantarex.vncserver.android;

public interface MirrorLinkCallbackHandler {
    public void mlFramebufferUnblockedCb();
}
