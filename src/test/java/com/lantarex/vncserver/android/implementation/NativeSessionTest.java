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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;

import com.lantarex.vncserver.android.VncServerListener;
import com.lantarex.vncserver.core.VncLicenseNotValidException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSessionTest {
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    private HandlerThread callbackThread;
    private AutomotiveVncServer server;

    @Before
    public void setUp() {
        callbackThread = new HandlerThread("callbacks");
        callbackThread.start();
        // Every listener call is queued as { method name, its arguments... }.
        VncServerListener listener = (VncServerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { VncServerListener.class },
                (proxy, method, args) -> {
                    Object[] event = new Object[args.length + 1];
                    event[0] = method.getName();
                    System.arraycopy(args, 0, event, 1, args.length);
                    events.add(event);
                    return null;
                });
        server = new AutomotiveVncServer(RuntimeEnvironment.getApplication(), listener,
                null, null, null, null, new Handler(callbackThread.getLooper()));
    }

    @After
    public void tearDown() throws Exception {
        server.reset();
        callbackThread.quitSafely();
    }

    /** Waits for a listener call, running the main looper meanwhile. */
    private Object[] await(String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] e = events.poll();
            if (e == null) {
                Thread.sleep(10);
            } else if (e[0].equals(name)) {
                return e;
            }
        }
        throw new AssertionError("no " + name);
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
        server.setKey((byte[]) await("keygenCb")[2]);
        server.setDesktopName("Test desk");
        server.enableFeature(2, true); // clipboard changes go to the viewer
        server.listen(0);
        String address = (String) await("listeningCb")[2];
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] version = new byte[12];
            in.readFully(version);
            assertEquals("RFB 003.008\n", new String(version, "US-ASCII"));
            out.write(version);
            byte[] types = new byte[in.readUnsignedByte()];
            in.readFully(types);
            out.writeByte(1); // security None
            assertEquals(0, in.readInt());
            out.writeByte(1); // ClientInit, shared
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
            await("connectedCb");
            assertNotNull(server.getServerSignature());

            out.write(new byte[] { 4, 1, 0, 0, 0, 0, (byte) 0xff, 0x0d }); // Return down
            out.write(new byte[] { 3, 0, 0, 0, 0, 0, 0, 1, 0, 1 }); // update request, 1x1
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

            for (long end = System.currentTimeMillis() + 10000;
                    server.currentRemoteControl().injectedKeyEvents.isEmpty(); Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("no key injected", System.currentTimeMillis() < end);
            }
            KeyEvent key = server.currentRemoteControl().injectedKeyEvents.get(0);
            assertEquals(KeyEvent.KEYCODE_ENTER, key.getKeyCode());
            assertEquals(KeyEvent.ACTION_DOWN, key.getAction());

            server.bell();
            readUntil(in, 2, bytesPerPixel);
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("test", "copied text"));
            assertEquals("copied text", new String(readUntil(in, 3, bytesPerPixel), "ISO-8859-1"));
        }
        assertEquals(20, await("errorCb")[2]); // the viewer went away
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
