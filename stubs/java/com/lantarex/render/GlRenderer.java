/*
 * Stands in for the renderer's (com.lantarex.render) GL renderer, which draws a solid colour, a
 * captured SurfaceTexture frame or a framebuffer (rotated and flipped) into the current EGL
 * surface. Plain: no GL is used; it hands out a texture id for the capture SurfaceTexture and
 * refuses a missing frame source.
 */
package com.lantarex.render;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class GlRenderer {
    private static final AtomicInteger nextTextureId = new AtomicInteger(1);

    private final Texture texture = new Texture(nextTextureId.getAndIncrement());

    public GlRenderer(boolean externalTexture) {
    }

    public Texture getTexture() {
        return texture;
    }

    public void drawColor(float red, float green, float blue) {
    }

    public void drawTexture(SurfaceTexture surfaceTexture) throws FrameException {
        if (surfaceTexture == null) {
            throw new FrameException("No texture to draw");
        }
    }

    public void drawBuffer(ByteBuffer buffer, int width, int height, boolean rotate,
                           boolean flipX, boolean flipY) throws FrameException {
        if (buffer == null) {
            throw new FrameException("No framebuffer to draw");
        }
    }

    public void release() {
    }

    public static class Texture {
        private final int textureId;

        Texture(int textureId) {
            this.textureId = textureId;
        }

        public int getTextureId() {
            return textureId;
        }
    }
}
