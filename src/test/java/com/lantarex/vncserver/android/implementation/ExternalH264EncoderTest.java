/*
 * The H.264 path through AutomotiveVncServer and ExternalH264Encoder, with an app encoder that
 * emits SPS+PPS+IDR and then a P frame: setH264Encoder's guards, frames leaving the encoder with
 * their header on the framebuffer path, an invalid NALU stream resetting the session and stopping
 * the encoder, an encoder that fails to start ending the session, and the encoder's nearest size taken when it refuses a scaled size. The native
 * stand-in keeps the encoder but never drives it, so the tests call its ExternalEncoder methods
 * as the engine would.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

import com.lantarex.vncserver.android.VncH264Encoder;
import com.lantarex.vncserver.android.VncSizeInt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExternalH264EncoderTest {
    /**
     * Four ASCII characters packed into one int with 'H' in the top byte; it is the value passed
     * to setCursor before frames are pulled.
     */
    private static final int H264 = ('H' << 24) | ('2' << 16) | ('6' << 8) | '4';
    /**
     * An Annex B stream of three NALUs, the first after a four-byte start code and the others
     * after three-byte ones; it is 16 bytes, so assertFrame expects updateRegion to return 16 + 16
     * = 32.
     */
    private static final byte[] IFRAME = { 0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, (byte) 0xce,
            0, 0, 1, 0x65, (byte) 0x88 };
    private static final byte[] PFRAME = { 0, 0, 0, 1, 0x41, (byte) 0x9a };

    /** The app's encoder: sizes must be multiples of 16; an I-frame after each start or request. */
    static class AppEncoder implements VncH264Encoder {
        /**
         * Synchronized because the test thread reads it while the session may record starts and
         * stops from the threads that drive the encoder.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        byte[] iFrame = IFRAME;
        boolean failStart;
        /**
         * A successful start and onIFrameRequired set it, and every encodeFrame clears it, so one
         * I-frame follows each of them and P-frames follow after that.
         */
        private boolean iFrameNext;

        public boolean queryResolutionSupport(int width, int height, int flags, int mode) {
            return width % 16 == 0 && height % 16 == 0;
        }

        /**
         * Rounds each side down to a multiple of 16 by clearing the low four bits: 700 becomes 688
         * (43 × 16) and 420 becomes 416 (26 × 16).
         */
        public VncSizeInt getNearestSupportedResolution(int width, int height, int flags, int mode) {
            return new VncSizeInt(width & ~15, height & ~15);
        }

        public Surface startEncoder(int width, int height, int flags, int mode) {
            calls.add("start " + width + "x" + height);
            if (failStart) {
                throw new IllegalStateException("no codec");
            }
            iFrameNext = true;
            return new Surface(new SurfaceTexture(0));
        }

        public void stopEncoder() {
            calls.add("stop");
        }

        public boolean onIFrameRequired() {
            iFrameNext = true;
            return true;
        }

        public FrameType encodeFrame(BufferOwner owner, ScreenGrabHelper helper, int reserved) {
            byte[] nalus = iFrameNext ? iFrame : PFRAME;
            FrameType type = iFrameNext ? FrameType.FRAME_TYPE_IFRAME_AND_PS : FrameType.FRAME_TYPE_PFRAME;
            iFrameNext = false;
            // The first reserved bytes are left free for the caller's header and the NALUs go
            // after them; rewind then puts the position back at 0, so the owner gets the header
            // space and the payload together.
            ByteBuffer buffer = ByteBuffer.allocateDirect(reserved + nalus.length);
            buffer.position(reserved);
            buffer.put(nalus);
            buffer.rewind();
            owner.giveBuffer(buffer);
            return type;
        }

        public int getCurrentPipelineLag() {
            return 0;
        }
    }

    private final SessionSupport s = new SessionSupport();
    private final AppEncoder appEncoder = new AppEncoder();
    private AutomotiveVncServer server;

    @Before
    public void setUp() {
        server = s.start(null, null, false);
    }

    @After
    public void tearDown() throws Exception {
        s.close();
    }

    private static void setGlEsVersion(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    private void assertEncoderError(int code) throws Exception {
        SessionSupport.assertError(code, () -> server.setH264Encoder(appEncoder, false));
    }

    /** A viewer connects and the session maps the device's 800x480 framebuffer. */
    private ExternalH264Encoder startSession() throws Exception {
        // 0x20000 is OpenGL ES 2.0 in ConfigurationInfo's form, with the major version in the
        // upper 16 bits; without it setH264Encoder refuses with 131, as the guards test shows.
        setGlEsVersion(0x20000);
        server.setH264Encoder(appEncoder, true);
        s.connectViewer();
        SessionSupport.waitFor("framebuffer", () -> server.getFramebufferBuffer() != null);
        // The wrapper that the server built around appEncoder can only be reached through this
        // private field; the tests then call its ExternalEncoder methods themselves.
        AtomicReference<ExternalH264Encoder> ref = ReflectionHelpers.getField(server, "h264EncoderRef");
        return ref.get();
    }

    private static void assertFrame(ExternalH264Encoder encoder, int encoding, byte[] nalus) {
        // The 16-byte header holds four ints: the NALU byte count, the encoding, the width and the
        // height. For PFRAME that gives 16 + 6 = 22 bytes, and the encoding is 2 for an I-frame
        // with parameter sets and 0 for a P-frame.
        assertEquals(16 + nalus.length, encoder.updateRegion(800, 480, 0, 0, 0, 1));
        ByteBuffer buffer = encoder.getBuffer();
        assertArrayEquals(new int[] { nalus.length, encoding, 800, 480 }, new int[] {
                buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt() });
        byte[] data = new byte[nalus.length];
        buffer.get(data);
        assertArrayEquals(nalus, data);
    }

    @Test
    public void setH264EncoderGuards() throws Exception {
        assertEncoderError(131);
        setGlEsVersion(0x20000);
        // SDK_INT is forced to 20 to reach the API-level guard, and it is put back in finally so a
        // failed assertion does not leave later tests at level 20.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            assertEncoderError(130);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        server.setH264Encoder(appEncoder, false);
        server.listen(0);
        assertEncoderError(2);
    }

    @Test
    public void framesLeaveWithHeaderOnFramebufferPath() throws Exception {
        ExternalH264Encoder encoder = startSession();
        // These calls come in the order the engine would make them: setTimeout with the frame size
        // and setCursor with the packed code, both before any updateRegion.
        encoder.setTimeout(800, 480);
        encoder.setCursor(H264);
        assertFrame(encoder, 2, IFRAME);
        assertFrame(encoder, 0, PFRAME);
        encoder.flush();
        assertEquals("[start 800x480]", appEncoder.calls.toString());
    }

    @Test
    public void invalidNalusResetSessionAndStopEncoder() throws Exception {
        // The first frame then claims FRAME_TYPE_IFRAME_AND_PS but holds only a P-frame NALU, and
        // the validator refuses that.
        appEncoder.iFrame = PFRAME;
        ExternalH264Encoder encoder = startSession();
        encoder.setTimeout(800, 480);
        // A refused frame still returns the 16-byte header with a NALU count of 0; the session
        // then disconnects, and the encoder is stopped.
        assertEquals(16, encoder.updateRegion(800, 480, 0, 0, 0, 1));
        assertEquals(0, encoder.getBuffer().getInt());
        s.await("disconnectedCb");
        assertEquals("[start 800x480, stop]", appEncoder.calls.toString());
    }

    @Test
    public void failedStartEndsSession() throws Exception {
        appEncoder.failStart = true;
        ExternalH264Encoder encoder = startSession();
        encoder.setTimeout(800, 480);
        // startEncoder throws, so no frame is made: only the header comes back, with a zero NALU
        // count, and the session ends.
        assertEquals(16, encoder.updateRegion(800, 480, 0, 0, 0, 1));
        s.await("disconnectedCb");
        assertEquals(0, encoder.getBuffer().getInt());
    }

    @Test
    public void refusedSizeTakesEncodersNearest() throws Exception {
        startSession();
        // 700x420 fails queryResolutionSupport because 700 % 16 = 12, so the server takes the
        // encoder's nearest size, 688x416, as the frame size.
        server.requestScaling(700, 420, false);
        Rect frame = new Rect();
        server.core.getCurrentFrameBufferSize(frame);
        assertEquals(new Rect(0, 0, 688, 416), frame);
    }
}
