/*
 * Feeds screen frames into a hardware H.264 encoder and packages its output as rectangles with a
 * 16-byte header for the VNC session. Each updateRegion call makes sure the encoder matches the
 * framebuffer size, draws the current frame into the encoder's input surface through EGL, and asks
 * the encoder to encode. It then checks the frame type, and optionally the NALU structure, before
 * writing the header. The encoder hands its output back through giveBuffer and the session
 * collects it with getBuffer, so at most one rectangle is pending between those calls, and flush
 * demands that none is left. Frames come either from a direct-capture SurfaceTexture filled by the
 * remote control service, paced by a counter that requestFrame waits on, or from the session's
 * framebuffer drawn with the current rotation and flips. Any failure resets the session
 * asynchronously and still returns a well-formed empty rectangle.
 */
package com.lantarex.vncserver.android.implementation;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;

import com.lantarex.render.EglWindowSurface;
import com.lantarex.render.FrameException;
import com.lantarex.render.GlRenderer;
import com.lantarex.render.GrabException;
import com.lantarex.render.RenderException;
import com.lantarex.vncserver.android.VncH264Encoder;
import com.lantarex.vncserver.android.VncSizeInt;
import com.lantarex.vncserver.core.VncException;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

@TargetApi(21)
public class ExternalH264Encoder implements VncH264Encoder.BufferOwner, VncH264Encoder.ScreenGrabHelper,
        ExternalEncoder {
    private static final Logger LOG = Logger.getLogger("H264ExternalEncoder");

    private final ServerDelegate session;
    private final VncH264Encoder encoder;
    /**
     * True from the moment encoder.startEncoder returns a surface until stopEncoder has called
     * encoder.stopEncoder; ensureEncoderStarted restarts whenever it is false.
     */
    private boolean encoderRunning = false;
    /**
     * Set by startEncoder from whether the service accepted the null capture-surface request;
     * grabFrame uses it to choose between the SurfaceTexture path and the framebuffer path.
     */
    private boolean directCapture;
    private EglWindowSurface eglSurface;
    private GlRenderer glRenderer;
    private SurfaceTexture surfaceTexture;
    private Surface captureSurface;
    /**
     * Size the running encoder was started with; stopEncoder zeroes it, so any later size check
     * forces a fresh start.
     */
    private int width;
    private int height;
    /**
     * While true, every grabbed frame is drawn as solid black, and getBuffer asks the session to
     * check its orientation delay.
     */
    private boolean framebufferBlanked = false;
    /**
     * Bit flags used only on the framebuffer path: bit 0 rotates, bit 1 flips horizontally and bit
     * 2 flips vertically.
     */
    private int transformation = 0;
    private ByteBuffer frameBuffer;
    /**
     * Set through setTimeout; a rectangle whose size differs from these values gets an empty
     * rectangle instead of being encoded.
     */
    private int framebufferWidth;
    private int framebufferHeight;
    /**
     * Fixed 16-byte direct buffer used only for empty rectangles, where the header is the whole
     * output.
     */
    private final ByteBuffer headerBuffer;
    /**
     * Non-null only between giveBuffer and getBuffer; renderFrame rejects a new rectangle while
     * one is still held here.
     */
    private ByteBuffer outputBuffer;
    /**
     * Starts true, and every encoder start or stop sets it again, so the first frame from each
     * encoder must be an I-frame with parameter sets.
     */
    private boolean iFrameRequired = true;
    /**
     * True from a successful start until the first accepted frame; during that time the new
     * encoder is relied on to produce an I-frame without a restart.
     */
    private boolean startPending;
    private final boolean naluCheckEnabled;
    private boolean encodingSelected;

    public ExternalH264Encoder(ServerDelegate session, VncH264Encoder encoder,
                               boolean naluCheckEnabled) {
        this.session = session;
        this.encoder = encoder;
        // Exactly one header in size, so beginEmptyRectangle ends up with a payload length of
        // zero.
        this.headerBuffer = ByteBuffer.allocateDirect(16);
        this.naluCheckEnabled = naluCheckEnabled;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public boolean isSupported(int fourcc) {
        // Packs the characters 'H', '2', '6' and '4' into one big-endian int, with 'H' in the top
        // byte.
        return fourcc == (('H' << 24) | ('2' << 16) | ('6' << 8) | '4');
    }

    @Override
    public ExternalEncoder.Priority getPriority(int fourcc) {
        return ExternalEncoder.Priority.HIGHEST;
    }

    @Override
    public ExternalEncoder.WindowMode getWindowMode(int fourcc) {
        return ExternalEncoder.WindowMode.FULLSCREEN;
    }

    @Override
    public boolean setMode(int fourcc, int width, int height) {
        LOG.info(String.format(Locale.US,
                "Querying support for encoding %d, resolution %dx%d",
                fourcc, width, height));

        if (!isSupported(fourcc)) {
            return false;
        }

        try {
            // Uses the same flags and mode value as startEncoder, so a resolution is queried under
            // the settings the encoder will later start with.
            int flags = session.isWideScreen() ? 41 : 31;

            return encoder.queryResolutionSupport(width, height, flags, 1);
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Resolution query caused exception", e);
            throw e;
        }
    }

    @Override
    public void setCursor(int fourcc) {
        LOG.info("Encoder selected (encoding " + fourcc + ")");
        // Only records the selection; the encoder itself is started lazily by the first rectangle
        // through ensureEncoderStarted.
        encodingSelected = true;
    }

    @Override
    public void release() {
        LOG.info("Encoder deselected");
        // Deselecting hands blanking back to the session (which blanks the core again while
        // portrait blanking holds) and stops the encoder, so a later selection starts a fresh
        // stream.
        session.reblank();
        encodingSelected = false;
        stopEncoder();
    }

    @Override
    public void setEnabled(boolean blanked) {
        LOG.info("Framebuffer blanking changed: " + blanked);
        // Read by grabFrame on the next frame; no encoder restart is involved.
        framebufferBlanked = blanked;
    }

    @Override
    public void setOrientation(int transformation) {
        LOG.info("Framebuffer transformation changed: " + transformation);
        // Takes effect on the next framebuffer-path draw; direct-capture frames ignore it.
        this.transformation = transformation;
    }

    @Override
    public int updateRegion(long w, long h, long x, long y, int bufferSize,
                            int rectsLeft) {
        try {
            // Only the width and height are used; position, buffer size and remaining-rectangle
            // count do not affect encoding, and the result is the byte count from writeHeader.
            return renderFrame(w, h);
        }
        catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Throwing exception into JNI layer", e);
            throw e;
        }
    }

    /**
     * Returns the total size of the pending rectangle, header included, and leaves the data in
     * outputBuffer for getBuffer.
     */
    private int renderFrame(long w, long h) {
        if (outputBuffer != null) {
            // Reached when renderFrame runs again before getBuffer has collected the previous
            // rectangle.
            throw new RuntimeException("Got duplicate rectangle start");
        }

        if (w != framebufferWidth || h != framebufferHeight) {
            LOG.severe(String.format(Locale.US,
                    "Rectangle size %dx%d doesn't match framebuffer size %dx%d",
                    w, h, framebufferWidth, framebufferHeight));
            // Example: a 1080x1920 rectangle after the framebuffer was resized to 1920x1080 yields
            // a 16-byte empty rectangle, not an encoded frame.
            return beginEmptyRectangle();
        }

        // May stop and restart the encoder, which resets iFrameRequired and startPending for the
        // new stream.
        ensureEncoderStarted((int)w, (int)h);

        // startEncoder logs and swallows its own exceptions after cleanUp, so a failed start shows
        // up here only as encoderRunning still being false.
        if (!encoderRunning) {
            LOG.severe("Encoder failed to start. Ending connection.");
            session.resetAsync();
            return beginEmptyRectangle();
        }

        try {
            // The frame must be in the encoder's input surface before encodeFrame is asked for
            // output.
            grabFrame();
        } catch (GrabException e) {
            // Abort the connection rather than have the encoder send
            // garbage.
            LOG.log(Level.SEVERE, "Got exception when grabbing frame");
            session.resetAsync();
            return beginEmptyRectangle();
        }

        VncH264Encoder.FrameType type;

        try  {
            // When an I-frame is required but the encoder does not provide
            // one on request, restart the encoder to get one.
            if (iFrameRequired && !encoder.onIFrameRequired() && !startPending) {
                LOG.info("Restart the H.264 encoder to generate an I-Frame.");
                stopEncoder();
                startEncoder((int)w, (int)h);
            }

            // This object serves both as buffer owner, receiving output through giveBuffer, and as
            // grab helper for forceScreenGrab; 16 matches the header bytes that giveBuffer
            // requires ahead of the data.
            type = encoder.encodeFrame(this, this, 16);
            // Stored atomically so that getPipelineLag and requestFrame read the latest value.
            pipelineLag.set(encoder.getCurrentPipelineLag());
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Got exception from H.264 encoder", e);
            session.resetAsync();
            return beginEmptyRectangle();
        }

        // giveBuffer is the only place that sets outputBuffer from the encoder, so null here means
        // encodeFrame never handed one over.
        if (outputBuffer == null) {
            LOG.severe("Encoder provided no data buffer");
            session.resetAsync();
            return beginEmptyRectangle();
        }

        // A P-frame where an I-frame was required would leave the client without a decodable
        // start, so the session is reset instead.
        if (iFrameRequired && type != VncH264Encoder.FrameType.FRAME_TYPE_IFRAME_AND_PS) {
            LOG.severe("Encoder did not provide an I-frame when requested");
            session.resetAsync();
            return beginEmptyRectangle();
        } else if (type != VncH264Encoder.FrameType.FRAME_TYPE_IFRAME_AND_PS &&
                   type != VncH264Encoder.FrameType.FRAME_TYPE_PFRAME) {
            LOG.severe("Got unknown frame type from encoder: " +
                       (type == null ? "NULL" : type));
            session.resetAsync();
            return beginEmptyRectangle();
        }

        // The validator starts 16 bytes past the buffer position, skipping the space where the
        // header will go.
        if (naluCheckEnabled && !NaluValidator.isValidFrame(outputBuffer, type)) {
            LOG.severe("NALUs from encoder failed check. Ending connection.");
            session.resetAsync();
            return beginEmptyRectangle();
        }

        // Cleared only after a frame has passed every check, so a failed frame leaves the next one
        // still required to be an I-frame.
        iFrameRequired = false;
        startPending = false;

        // Encoding value 0 marks a P-frame and 2 an I-frame with parameter sets; empty rectangles
        // also use 2, with a size of zero.
        return writeHeader(type == VncH264Encoder.FrameType.FRAME_TYPE_PFRAME ? 0 : 2,
                           (int)w, (int)h);
    }

    @Override
    public ByteBuffer getBuffer() {
        // Returns null when no rectangle is pending.
        if (outputBuffer == null)
            return null;

        if (framebufferBlanked) {
            session.onFrameWhileBlanked();
        }

        // The finally clears the field after the return value is taken, handing the buffer to the
        // caller and allowing the next renderFrame.
        try {
            return outputBuffer;
        } finally {
            outputBuffer = null;
        }
    }

    @Override
    public void flush() {
        // Every rectangle produced by renderFrame must have been collected with getBuffer before
        // flush.
        if (outputBuffer != null) {
            LOG.severe("Rectangle still pending at end");
            throw new RuntimeException("Rectangle still pending at end");
        }
    }

    @Override
    public void setTimeout(long width, long height) {
        LOG.info(String.format(Locale.US, "Framebuffer resized: %dx%d",
                width, height));
        // Both are narrowed to int.
        framebufferWidth = (int)width;
        framebufferHeight = (int)height;
    }

    /**
     * Asks the remote control service to use the given surface for direct capture; returns true
     * only when the reply bundle has "err" equal to 0, and false on a null reply, a non-zero code
     * or a VncException.
     */
    private boolean setDirectCaptureSurface(Surface surface) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("surface", surface);
        Bundle result;

        try {
            result = session.customRemoteControlServiceRequest(
                        "com.lantarex.setDirectCaptureSurface", bundle);
            if (result == null) {
                LOG.log(Level.WARNING, "Set direct capture failed: null result");
                return false;
            }

            int ret = result.getInt("err");
            if (ret == 0) {
                return true;
            }

            LOG.log(Level.WARNING, "Set direct capture failed: error " + ret);
            return false;
        } catch (VncException e) {
            LOG.log(Level.WARNING, "Set direct capture failed: exception", e);
            return false;
        }
    }

    private void startEncoder(int width, int height) {
        if (encoderRunning) {
            throw new RuntimeException("Encoder already running");
        }

        LOG.info(String.format(Locale.US, "Starting encoder: %dx%d", width, height));
        // Set before anything can fail, so the new stream always begins with a required I-frame.
        iFrameRequired = true;
        // Used by the framebuffer drawing path; stopEncoder drops it again.
        frameBuffer = session.getFramebufferBuffer();
        // Success of this null request decides whether direct capture is used; the real capture
        // surface is sent only later, and only when this succeeds.
        directCapture = setDirectCaptureSurface(null);
        LOG.info("Direct capture status: " + directCapture);

        int flags = session.isWideScreen() ? 41 : 31;

        try {
            // The encoder's input surface: everything drawn through the EGL surface below becomes
            // an encoder frame.
            Surface surface = encoder.startEncoder(width, height, flags, 1);
            // Set immediately after the encoder starts, so that if a later step throws, cleanUp
            // still stops it.
            encoderRunning = true;
            eglSurface = new EglWindowSurface(surface);
            // Makes the EGL context current on this thread, so the GlRenderer built next and the
            // drawing in grabFrame target the encoder surface.
            eglSurface.makeCurrent();
            glRenderer = new GlRenderer(directCapture);
            if (directCapture) {
                // The SurfaceTexture streams captured frames into the renderer's texture, and
                // captureSurface is the producer end that is given to the service.
                surfaceTexture = new SurfaceTexture(glRenderer.getTexture().getTextureId(), false);
                captureSurface = new Surface(surfaceTexture);
                // Each onFrameAvailable adds one and wakes waiters, and waitForFrame takes one per
                // captured frame; a new counter per start keeps counts from an old stream from
                // being consumed.
                final AtomicInteger counter = new AtomicInteger(0);
                frameCounter.set(counter);
                // Captured frames are sized to the encoder's resolution.
                surfaceTexture.setDefaultBufferSize(width, height);
                surfaceTexture.setOnFrameAvailableListener(
                    new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            synchronized (counter) {
                                counter.incrementAndGet();
                                counter.notifyAll();
                            }
                        }
                    });
                // The result is not checked; if the service refuses, no frames arrive and
                // waitForFrame keeps timing out.
                setDirectCaptureSurface(captureSurface);
            }
            // Read by isRunning; stays true until stopEncoder.
            encoderStarted.set(true);
            startPending = true;  // Pending until 1st i-frame
            // Any restart request made before this start counts as satisfied by it.
            restartRequested = false;
            this.width = width;
            this.height = height;
        } catch (GrabException e) {
            LOG.log(Level.SEVERE, "Got exception while starting encoder", e);
            // Releases whatever was built and also clears selection, blanking and transformation;
            // encoderRunning ends up false.
            cleanUp();
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Got exception while starting encoder", e);
            cleanUp();
        }

    }

    /**
     * Set through requestRestart and honoured by the next ensureEncoderStarted.
     */
    private boolean restartRequested;

    void requestRestart() {
        restartRequested = true;
    }

    private void ensureEncoderStarted(int width, int height) {
        // Example: after stopEncoder, width and height are 0, so the next 1920x1080 rectangle
        // fails the size check and starts a new encoder; a running encoder of unchanged size is
        // left alone.
        if (restartRequested ||
            !encoderRunning ||
            this.width != width || this.height != height) {
            stopEncoder();
            startEncoder(width, height);
            restartRequested = false;
        }
    }

    /**
     * Resets all per-stream state so the next ensureEncoderStarted starts cleanly; a second call
     * does nothing more, because each resource is null-checked and encoderRunning guards
     * encoder.stopEncoder.
     */
    private void stopEncoder() {
        LOG.info("Stopping encoder.");
        iFrameRequired = true;
        restartRequested = false;
        startPending = false;
        encoderStarted.set(false);
        frameBuffer = null;
        // Null makes waitForFrame return false at once and isDirectCaptureActive report false.
        frameCounter.set(null);
        directCapture = false;
        width = 0;
        height = 0;
        pipelineLag.set(0);
        // The capture surface and texture are released first, then the renderer and EGL surface,
        // and the encoder last.
        if (captureSurface != null) {
            captureSurface.release();
            captureSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (glRenderer != null) {
            glRenderer.release();
            glRenderer = null;
        }
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (encoderRunning) {
            // A failing stop is logged and swallowed, so encoderRunning is still cleared.
            try {
                encoder.stopEncoder();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Encoder threw exception while stopping", e);
            }
            encoderRunning = false;
        }
    }

    /**
     * Unlike stopEncoder, this also forgets the selection, blanking and transformation set by the
     * session.
     */
    private void cleanUp() {
        LOG.info("Cleaning up.");
        stopEncoder();
        encodingSelected = false;
        framebufferBlanked = false;
        transformation = 0;
    }

    void shutdown() {
        cleanUp();
    }

    private void grabFrame() throws RenderException, FrameException {
        if (directCapture) {
            // The newest captured image is latched before the blank check, so it is taken even
            // when black is drawn.
            surfaceTexture.updateTexImage();
            if (framebufferBlanked) {
                glRenderer.drawColor(0.0f, 0.0f, 0.0f);
            } else {
                glRenderer.drawTexture(surfaceTexture);
            }
        } else {
            if (framebufferBlanked) {
                glRenderer.drawColor(0.0f, 0.0f, 0.0f);
            } else {
                // Example: transformation 5 (bits 0 and 2) rotates and flips vertically, with no
                // horizontal flip.
                boolean rotate = ((transformation & 1) != 0);
                boolean flipx = ((transformation & 2) != 0);
                boolean flipy = ((transformation & 4) != 0);
                glRenderer.drawBuffer(frameBuffer,
                                       framebufferWidth, framebufferHeight,
                                       rotate, flipx, flipy);
            }
        }
        // Submits the drawn frame to the encoder's input surface; without the swap the encoder
        // receives nothing new.
        eglSurface.swapBuffers();
    }

    /**
     * Counts consecutive waits in requestFrame that found no captured frame; a success resets it
     * to 0.
     */
    private long missedFrames;

    public void requestFrame(boolean frameRequired) {
        if (!frameRequired) {
            return;
        }

        // Wait for a fresh captured frame; the timeout depends on how many
        // waits in a row found none.

        int observed = pipelineLag.get() + 5;

        int delay;
        // Example with a pipeline lag of 2: observed is 7, so misses 0 to 2 wait 20 ms, misses 3
        // to 6 only check without waiting, and from 7 on each wait lasts up to 1000 ms.
        if (missedFrames < 3)
            delay = 20;
        else if (missedFrames < observed)
            delay = 0;
        else
            delay = 1000;

        // On the framebuffer path frameCounter is null, so every call here counts as a miss.
        if (waitForFrame(delay)) {
            missedFrames = 0;
        } else {
            missedFrames++;
        }
    }

    /**
     * Consumes one captured frame if one is counted, and waits up to timeout milliseconds only
     * when none is counted yet; a timeout of 0 just checks.
     */
    private boolean waitForFrame(int timeout) {
        final AtomicInteger counter = frameCounter.get();
        if (counter == null) {
            return false;
        }
        synchronized (counter) {
            // Waiting on the counter releases its lock, letting onFrameAvailable increment it and
            // notify.
            if (counter.get() < 1 && timeout > 0) {
                try {
                    counter.wait(timeout);
                } catch (InterruptedException e) {
                    LOG.log(Level.SEVERE, "Interrupted during direct capture wait", e);
                }
            }
            // Checked again after waking, because the wait may end by timeout or interruption with
            // no frame.
            if (counter.get() < 1) {
                return false;
            }
            // One captured frame is used per successful wait; extra frames stay counted for later
            // calls.
            counter.decrementAndGet();
            return true;
        }
    }

    /**
     * Grabs an extra frame into the encoder surface.
     *
     * @return true if the grab succeeded, false otherwise.
     */
    @Override
    public boolean forceScreenGrab() {
        try {
            LOG.info("Extra screen grab triggered");
            // Draws and swaps into the encoder surface exactly as renderFrame does, using the
            // current blanking and transformation.
            grabFrame();
            return true;
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Extra screen grab failed", e);
            return false;
        } catch (GrabException e) {
            LOG.log(Level.SEVERE, "Extra screen grab failed", e);
            return false;
        }
    }

    /**
     * Points the output at headerBuffer; clear sets position 0 and limit 16, so writeHeader writes
     * a length of 0, encoding 2 and size 0x0, and returns 16.
     */
    private int beginEmptyRectangle() {
        outputBuffer = headerBuffer;
        outputBuffer.clear();
        return writeHeader(2, 0, 0);
    }

    /**
     * Writes four ints at the buffer's current position. Example: position 0 and limit 1016 give
     * rem 1000, so the header holds 1000, the encoding, the width and the height, and the method
     * returns 1016.
     */
    private int writeHeader(int encoding, int width, int height) {
        int pos = outputBuffer.position();
        int rem = outputBuffer.limit() - pos;

        // The length written excludes the 16-byte header
        rem = rem - 16;

        if (rem < 0) {
            throw new RuntimeException("Not enough space for header");
        }

        outputBuffer.putInt(rem);
        outputBuffer.putInt(encoding);
        outputBuffer.putInt(width);
        outputBuffer.putInt(height);
        // Restores the position so that getBuffer's caller reads from the header onward.
        outputBuffer.position(pos);

        return rem + 16;
    }

    @Override
    public void giveBuffer(ByteBuffer buffer) {
        if (!buffer.isDirect()) {
            LOG.severe("Non-direct ByteBuffer provided to SDK");
            throw new RuntimeException("Non-direct ByteBuffer provided to SDK");
        }
        // At least 16 bytes must lie between position and limit, because writeHeader puts the
        // header there and NaluValidator skips over it.
        if (buffer.limit() - buffer.position() < 16) {
            String error = "The provided buffer is smaller than " +
                           "the required number of reserved bytes";
            LOG.severe(error);
            throw new RuntimeException(error);
        }
        // Held until getBuffer hands it out; renderFrame checks for it after encodeFrame.
        outputBuffer = buffer;
    }

    public VncSizeInt getNearestResolution(int width, int height, int flags,
                                           int mode) {
        return encoder.getNearestSupportedResolution(width, height, flags, mode);
    }

    public boolean isDirectCaptureActive() {
        // Non-null only between a start that chose direct capture and the next stopEncoder.
        return frameCounter.get() != null;
    }

    public boolean isRunning() {
        return encoderStarted.get();
    }

    void requestIFrame() {
        // Honoured on the next renderFrame, which restarts the encoder if it does not accept the
        // I-frame request.
        iFrameRequired = true;
    }

    boolean isEncodingSelected() {
        return encodingSelected;
    }

    int getPipelineLag() {
        return pipelineLag.get();
    }

    /**
     * Set after each encode and zeroed on stop; requestFrame adds 5 to it to size its no-wait
     * window.
     */
    private final AtomicInteger pipelineLag = new AtomicInteger();

    /**
     * Holds the current stream's frame counter, or null when no direct-capture stream exists.
     */
    private final AtomicReference<AtomicInteger> frameCounter
        = new AtomicReference<AtomicInteger>();
    private final AtomicBoolean encoderStarted
        = new AtomicBoolean(false);
}
