/*
 * A whole session through the native stand-in: a viewer written here speaks plain RFB 3.8 to
 * AutomotiveVncServer.listen and gets the desktop name and the device's size and pixels; its key
 * reaches the device, and a bell and the Android clipboard's text reach it. The session runs with
 * a key made by generateKey and given back with setKey. After a scaling change the viewer still
 * sees what the device shows, and its pointer reaches the device as touch in device coordinates;
 * its SetDesktopSize reaches the application. addLicense and addLicenseFeature are always refused.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteControl;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lantarex.vncserver.core.VncLicenseNotValidException;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSessionTest {
    /** The device stand-in's colour as the viewer gets it: 32-bit pixels, red in the low byte. */
    private static final byte[] BLUE = { 0x20, 0x40, (byte) 0x80, 0 };
    private final SessionSupport s = new SessionSupport();
    private AutomotiveVncServer server;
    /** The frame size the last DesktopSize rectangle gave. */
    private int[] size = { 800, 480 };

    @Before
    public void setUp() {
        server = s.start(null, null, false);
    }

    @After
    public void tearDown() throws Exception {
        s.close();
    }

    /** Reads server messages until one of the given type; returns its payload as read. */
    private byte[] readUntil(DataInputStream in, int wanted, int bytesPerPixel)
            throws Exception {
        while (true) {
            int type = in.readUnsignedByte();
            byte[] payload;
            if (type == 0) { // FramebufferUpdate: the first raw rectangle's pixels
                in.readUnsignedByte();
                int rects = in.readUnsignedShort();
                payload = null;
                for (int i = 0; i < rects; i++) {
                    in.skipBytes(4);
                    int w = in.readUnsignedShort();
                    int h = in.readUnsignedShort();
                    int encoding = in.readInt();
                    if (encoding == -223) { // DesktopSize
                        size = new int[] { w, h };
                        continue;
                    }
                    assertEquals(0, encoding); // Raw
                    byte[] pixels = new byte[w * h * bytesPerPixel];
                    in.readFully(pixels);
                    payload = payload == null ? pixels : payload;
                }
            } else if (type == 2) { // Bell
                payload = new byte[0];
            } else if (type == 3) { // ServerCutText
                in.skipBytes(3);
                payload = new byte[in.readInt()];
                in.readFully(payload);
            } else {
                throw new AssertionError("unexpected message " + type);
            }
            if (type == wanted) {
                return payload;
            }
        }
    }

    @Test
    public void viewerSessionCarriesScreenKeysBellAndCutText() throws Exception {
        server.generateKey(1024);
        server.setKey((byte[]) s.await("keygenCb")[2]);
        server.setDesktopName("Test desk");
        server.enableFeature(2, true); // clipboard changes go to the viewer
        s.connectViewer();
        s.handshake();
        DataInputStream in = s.in;
        assertEquals(800, in.readUnsignedShort());
        assertEquals(480, in.readUnsignedShort());
        int bytesPerPixel = in.readUnsignedByte() / 8;
        in.skipBytes(1);
        boolean bigEndian = in.readUnsignedByte() != 0;
        in.skipBytes(1);
        int[] max = { in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort() };
        int[] shift = { in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte() };
        in.skipBytes(3);
        byte[] name = new byte[in.readInt()];
        in.readFully(name);
        assertEquals("Test desk", new String(name, "UTF-8"));
        s.await("connectedCb");
        assertNotNull(server.getServerSignature());

        s.out.write(new byte[] { 4, 1, 0, 0, 0, 0, (byte) 0xff, 0x0d }); // Return down
        s.out.write(new byte[] { 3, 0, 0, 0, 0, 0, 0, 1, 0, 1 }); // update request, 1x1
        byte[] pixels = readUntil(in, 0, bytesPerPixel);
        long pixel = 0;
        for (int i = 0; i < bytesPerPixel; i++) {
            int b = pixels[bigEndian ? i : bytesPerPixel - 1 - i] & 0xff;
            pixel = (pixel << 8) | b;
        }
        int[] rgb = new int[3];
        for (int c = 0; c < 3; c++) {
            rgb[c] = (int) ((pixel >> shift[c]) & max[c]) * 255 / max[c];
        }
        assertArrayEquals(new int[] { 0x20, 0x40, 0x80 }, rgb);

        SessionSupport.waitFor("key injected",
                () -> !server.currentRemoteControl().injectedKeyEvents.isEmpty());
        KeyEvent key = server.currentRemoteControl().injectedKeyEvents.get(0);
        assertEquals(KeyEvent.KEYCODE_ENTER, key.getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, key.getAction());

        server.bell();
        readUntil(in, 2, bytesPerPixel);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "copied text"));
        assertEquals("copied text", new String(readUntil(in, 3, bytesPerPixel), "ISO-8859-1"));
        s.viewer.close();
        assertEquals(20, s.await("errorCb")[2]); // the viewer went away
    }

    /**
     * The viewer takes Raw and DesktopSize rectangles; a frame after it said so shows that the
     * server knows it before the frame size changes.
     */
    private void openResizableSession() throws Exception {
        s.openSession();
        s.out.write(new byte[] { 2, 0, 0, 2, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x21 });
        awaitFrame(800, 480, BLUE);
    }

    /** Asks for the top left pixel until a frame of the given size shows it in the colour. */
    private void awaitFrame(int width, int height, byte[] pixel) throws Exception {
        byte[] seen = null;
        for (long end = System.currentTimeMillis() + 10000;
                !(size[0] == width && size[1] == height && Arrays.equals(pixel, seen));
                Thread.sleep(20)) {
            assertTrue("no such frame", System.currentTimeMillis() < end);
            s.out.write(new byte[] { 3, 0, 0, 0, 0, 0, 0, 1, 0, 1 });
            byte[] pixels = readUntil(s.in, 0, 4);
            seen = pixels == null ? null : Arrays.copyOf(pixels, 4);
        }
    }

    /** The device's whole screen turned white, written to its framebuffer. */
    private void paintDeviceWhite() throws Exception {
        RemoteControl device = server.currentRemoteControl();
        ParcelFileDescriptor fd = device.getFrameBufferFd(0, false).getParcelFd();
        byte[] rgba = new byte[800 * 480 * 4];
        Arrays.fill(rgba, (byte) 0xff);
        new FileOutputStream(fd.getFileDescriptor()).write(rgba);
        fd.close();
    }

    @Test
    public void deviceChangesReachTheViewerAfterScaling() throws Exception {
        openResizableSession();
        server.core.setDelegateDisplayMode(400, 240, false);
        awaitFrame(400, 240, BLUE);
        paintDeviceWhite();
        byte[] white = { (byte) 0xff, (byte) 0xff, (byte) 0xff, 0 };
        awaitFrame(400, 240, white);
        server.core.setDelegateDisplayMode(0, 0, false);
        awaitFrame(800, 480, white);
    }

    private void drag(int x1, int y1, int x2, int y2) throws Exception {
        s.out.write(new byte[] { 5, 1, (byte) (x1 >> 8), (byte) x1, (byte) (y1 >> 8), (byte) y1 });
        s.out.write(new byte[] { 5, 1, (byte) (x2 >> 8), (byte) x2, (byte) (y2 >> 8), (byte) y2 });
        s.out.write(new byte[] { 5, 0, (byte) (x2 >> 8), (byte) x2, (byte) (y2 >> 8), (byte) y2 });
    }

    @Test
    public void viewerPointerTouchesTheDevice() throws Exception {
        openResizableSession();
        List<MotionEvent> touches = server.currentRemoteControl().injectedMotionEvents;
        drag(100, 100, 200, 150);
        SessionSupport.waitFor("touches", () -> touches.size() == 3);
        server.core.setDelegateDisplayMode(400, 240, false);
        awaitFrame(400, 240, BLUE);
        drag(50, 50, 100, 75); // the same drag on the half-size frame
        SessionSupport.waitFor("touches", () -> touches.size() == 6);
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        float[][] at = { { 100, 100 }, { 200, 150 }, { 200, 150 } };
        for (int i = 0; i < 6; i++) {
            MotionEvent touch = touches.get(i);
            assertEquals(actions[i % 3], touch.getAction());
            assertArrayEquals(at[i % 3], new float[] { touch.getX(), touch.getY() }, 0);
            assertEquals(touches.get(i - i % 3).getDownTime(), touch.getDownTime());
        }
    }

    @Test
    public void viewerDesktopSizeRequestReachesTheApplication() throws Exception {
        s.openSession();
        s.out.write(new byte[] { (byte) 251, 0, 2, (byte) 0x80, 1, (byte) 0xe0, 1, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 2, (byte) 0x80, 1, (byte) 0xe0, 0, 0, 0, 0 }); // 640x480
        Object[] call = s.await("desktopSizeRequested");
        assertEquals(640, call[2]);
        assertEquals(480, call[3]);
    }

    @Test
    public void licencesAreRefused() throws Exception {
        try {
            server.addLicense("any licence text");
            fail("licence accepted");
        } catch (VncLicenseNotValidException expected) {
        }
        try {
            server.addLicenseFeature(1, new byte[16]);
            fail("licence feature accepted");
        } catch (VncLicenseNotValidException expected) {
        }
    }
}
