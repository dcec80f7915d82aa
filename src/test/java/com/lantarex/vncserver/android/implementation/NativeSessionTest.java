/*
 * A whole session through the native stand-in: a viewer written here speaks plain RFB 3.8 to
 * AutomotiveVncServer.listen and gets the desktop name and the device's size and pixels; its key
 * reaches the device, and a bell and the Android clipboard's text reach it. The session runs with
 * a key made by generateKey and given back with setKey. addLicense is always refused.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import com.lantarex.vncserver.core.VncLicenseNotValidException;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSessionTest {
    private final SessionSupport s = new SessionSupport();
    private AutomotiveVncServer server;

    @Before
    public void setUp() {
        server = s.start(null, null, false);
    }

    @After
    public void tearDown() throws Exception {
        s.close();
    }

    /** Reads server messages until one of the given type; returns its payload as read. */
    private static byte[] readUntil(DataInputStream in, int wanted, int bytesPerPixel)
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
                    assertEquals(0, in.readInt()); // Raw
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

    @Test
    public void addLicenseIsRefused() throws Exception {
        try {
            server.addLicense("any licence text");
            fail("licence accepted");
        } catch (VncLicenseNotValidException expected) {
        }
    }
}
