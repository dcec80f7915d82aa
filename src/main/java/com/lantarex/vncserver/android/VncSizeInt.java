/*
 * A width and a height in pixels. The application's VncH264Encoder returns one from
 * getNearestSupportedResolution to propose a resolution it can encode.
 */
package com.lantarex.vncserver.android;

public class VncSizeInt {
    private final int width;
    private final int height;

    public VncSizeInt(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
