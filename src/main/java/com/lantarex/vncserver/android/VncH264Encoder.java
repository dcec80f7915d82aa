/*
 * An H.264 encoder supplied by the application through VncServer.setH264Encoder. The server asks
 * whether a resolution is supported (or for the nearest supported one), starts the encoder and
 * draws each frame into the input Surface it returns, then asks for the encoded frame: the
 * encoder hands its output to the BufferOwner (a direct buffer with the given number of bytes
 * reserved ahead of the data) and reports the frame type. ScreenGrabHelper draws an extra frame
 * into the input surface when the encoder needs one.
 */
package com.lantarex.vncserver.android;

import android.view.Surface;

import java.nio.ByteBuffer;

public interface VncH264Encoder {
    public boolean queryResolutionSupport(int width, int height, int flags, int mode);

    public Surface startEncoder(int width, int height, int flags, int mode);

    public void stopEncoder();

    /**
     * Returns whether the next frame will be an I-frame with parameter sets.
     */
    public boolean onIFrameRequired();

    public FrameType encodeFrame(BufferOwner owner, ScreenGrabHelper helper, int reservedBytes);

    public int getCurrentPipelineLag();

    public VncSizeInt getNearestSupportedResolution(int width, int height, int flags, int mode);

    public enum FrameType {
        /**
         * SPS and PPS followed by an IDR slice.
         */
        FRAME_TYPE_IFRAME_AND_PS,
        /**
         * A single non-IDR slice.
         */
        FRAME_TYPE_PFRAME
    }

    public interface BufferOwner {
        public void giveBuffer(ByteBuffer buffer);
    }

    public interface ScreenGrabHelper {
        public boolean forceScreenGrab();
    }
}
