/*
 * Fallback run when the display could not be switched to landscape. It reads the core's current
 * framebuffer size and publishes one context-information entry covering that whole rectangle
 * through the server, which also invalidates the screen. A failure in either step is logged as a
 * warning and ends the run, because run cannot throw checked exceptions.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;
import android.util.Pair;

import com.lantarex.mirrorlink.VNCContextInformation;
import com.lantarex.vncserver.core.VncException;

import java.util.ArrayList;
import java.util.List;

class ContextInformationFallback implements Runnable {

    final AutomotiveVncServer server;

    ContextInformationFallback(AutomotiveVncServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        AutomotiveVncServer.LOGGER.info("Failed to switch to landscape orientation, sending context information to the MirrorLink client");
        // The core fills this Rect in place. If the read throws, the method returns before
        // building the list, so no entry is sent without a known size.
        Rect frameBufferSize = new Rect();
        try {
            server.core.getCurrentFrameBufferSize(frameBufferSize);
        } catch (VncException e) {
            AutomotiveVncServer.LOGGER.warning("Failed to get current frame buffer size. Error: " + e);
            return;
        }
        // Holds a single pair, so the whole framebuffer gets one context value: every field is
        // zero except the fourth constant.
        List<Pair<Rect, VNCContextInformation>> contextInfoVector = new ArrayList<Pair<Rect, VNCContextInformation>>();
        contextInfoVector.add(new Pair<Rect, VNCContextInformation>(frameBufferSize, new VNCContextInformation(0,
                                                                                                              0,
                                                                                                              0,
                                                                                                              0xf000ffff,
                                                                                                              0,
                                                                                                              0)));
        try {
            server.mlSetContextInformationAndInvalidate(contextInfoVector);
        } catch (VncException e) {
            AutomotiveVncServer.LOGGER.warning("Failed to set context information. Error: " + e);
        }
    }
}
