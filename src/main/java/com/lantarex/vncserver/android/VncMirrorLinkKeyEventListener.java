/*
 * Offered each MirrorLink key event before it is injected; returning true marks the event as
 * handled so it goes no further.
 */
package com.lantarex.vncserver.android;

public interface VncMirrorLinkKeyEventListener {
    public boolean mlKeyEventReceived(int keysym, int modifiers);
}
