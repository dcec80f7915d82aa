/*
 * Stands in for the renderer's (com.lantarex.render) EGL window surface, which makes a Surface
 * (here the H.264 encoder's input surface) the target of GL drawing. Plain: no EGL is used; it
 * keeps the surface, refuses a missing one, and swaps only while current.
 */
package com.lantarex.render;

import android.view.Surface;

public class EglWindowSurface {
    private Surface surface;
    private boolean current;

    public EglWindowSurface(Surface surface) throws RenderException {
        if (surface == null) {
            throw new RenderException("No window surface");
        }
        this.surface = surface;
    }

    public void makeCurrent() throws RenderException {
        if (surface == null) {
            throw new RenderException("Surface released");
        }
        current = true;
    }

    public void swapBuffers() throws RenderException {
        if (!current) {
            throw new RenderException("Surface is not current");
        }
    }

    public void release() {
        surface = null;
        current = false;
    }
}
