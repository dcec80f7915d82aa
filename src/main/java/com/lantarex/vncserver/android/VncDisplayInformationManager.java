/*
 * Tells the app the size of the phone's screen and the pixel format of the session, once when a
 * Listener is added and again whenever either changes. AutomotiveVncServer's
 * getDisplayInformationManager hands out the implementation.
 */
package com.lantarex.vncserver.android;

import android.graphics.Rect;

import com.lantarex.vncserver.core.VncPixelFormat;

public abstract class VncDisplayInformationManager {

    /** Receives the screen size and the session pixel format. */
    public interface Listener {
        /** @param screenSize The screen rectangle; empty while not known. */
        void screenSizeChangedCb(Rect screenSize);

        /** @param pixelFormat The session pixel format; null while not known. */
        void sessionPixelFormatChangedCb(VncPixelFormat pixelFormat);
    }

    public abstract void addListener(Listener listener);

    public abstract void removeListener(Listener listener);
}
