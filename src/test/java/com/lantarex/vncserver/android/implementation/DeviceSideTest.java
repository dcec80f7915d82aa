/*
 * The device side through AutomotiveVncServer and the RemoteControl stand-in: choosing and
 * enabling the remote control service, requests and keys reaching it, viewer keys and MirrorLink
 * keysyms, a failing service or framebuffer ending a session, framebuffer mapping and
 * scaling, and the clipboard both ways with a viewer speaking RFB 3.8.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteControl;
import android.view.KeyEvent;

import com.lantarex.vncserver.android.VncMirrorLinkKeyEventListener;
import com.lantarex.vncserver.android.VncRemoteControlInfo;
import com.lantarex.vncserver.android.VncServerCallbackHandler;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSideTest {
    private static final String ENABLE = "com.lantarex.enableRemoteControl";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionSupport s = new SessionSupport();
    private AutomotiveVncServer server;

    @Before
    public void setUp() {
        server = s.start(null, s.recorder(VncServerCallbackHandler.class, null), false);
    }

    @After
    public void tearDown() throws Exception {
        RemoteControl.connectionStatus = 0;
        RemoteControl.frameBufferSize = 800 * 480 * 4;
        s.close();
    }

    /** Enables remote control and waits for the service's outcome, the err it reports. */
    private int enableRemoteControl() throws Exception {
        assertEquals(0, server.customRemoteControlServiceRequest(ENABLE, null).getInt("err"));
        Object[] cb = s.await("customRemoteControlServiceCb");
        assertEquals(ENABLE, cb[1]);
        return ((Bundle) cb[2]).getInt("err");
    }

    @Test
    public void selectionListsTheServiceAndHonoursTheBlacklist() throws Exception {
        server.checkRemoteControlAvailable();
        assertEquals(0, s.await("remoteControlAvailableCb")[2]);
        List<VncRemoteControlInfo> found = server.getRemoteControlInfo();
        // Only the platform service is on this device; it answers no capability query: both count.
        assertEquals(1, found.size());
        assertTrue(found.get(0).getKeyInjectionSupport() && found.get(0).getMotionInjectionSupport());
        server.blacklistRemoteControl(found.get(0), true);
        assertEquals(3, server.customRemoteControlServiceRequest(ENABLE, null).getInt("err"));
    }

    @Test
    public void enabledServiceTakesRequestsAndKeys() throws Exception {
        SessionSupport.assertError(124,
                () -> server.customRemoteControlServiceRequest("com.example.request", new Bundle()));
        assertEquals(0, enableRemoteControl());
        // The stand-in knows no custom request: its null answer comes back.
        assertNull(server.customRemoteControlServiceRequest("com.example.request", new Bundle()));
        // Device id 0 and missing times are filled in; another device id is kept.
        server.injectKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 0));
        server.injectKeyEvent(new KeyEvent(5, 5, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 3, 0));
        List<KeyEvent> sent = server.currentRemoteControl().injectedKeyEvents;
        assertEquals(InputInjector.getVirtualDeviceId(), sent.get(0).getDeviceId());
        assertTrue(sent.get(0).getDownTime() > 0);
        assertEquals(3, sent.get(1).getDeviceId());
    }

    @Test
    public void viewerKeysReachServiceAndMirrorLinkListener() throws Exception {
        assertEquals(0, enableRemoteControl());
        final List<Integer> ml = new ArrayList<Integer>();
        server.mlRegisterKeyEventListener(new VncMirrorLinkKeyEventListener() {
            @Override
            public boolean mlKeyEventReceived(int keysym, int modifiers) {
                ml.add(keysym);
                return keysym == 0x30000400;
            }
        });
        // What the native side calls on getDelegateObject() for the viewer's keys.
        InputInjector input = server.getInputSession();
        input.keyEvent('a', true);
        input.setMirrorLinkEnabled(true);
        input.keyEvent(0x30000400, true);
        input.keyEvent(0x30000000, true);
        List<KeyEvent> sent = server.currentRemoteControl().injectedKeyEvents;
        assertEquals(2, sent.size());
        assertEquals(KeyEvent.KEYCODE_A, sent.get(0).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_DPAD_RIGHT, sent.get(1).getKeyCode());
        assertEquals(Arrays.asList(0x30000400, 0x30000000), ml);
    }

    @Test
    public void failingServiceOrFramebufferEndsSession() throws Exception {
        // A failed service moves the search on; when no later candidate connects the session ends
        // as "no service" (64), whatever the failed service reported.
        RemoteControl.connectionStatus = 7;
        s.connectViewer();
        assertEquals(64, s.await("errorCb")[2]);
        s.viewer.close();
        // A service whose framebuffer is smaller than its display fails the size check.
        RemoteControl.connectionStatus = 0;
        RemoteControl.frameBufferSize = 1000;
        s.connectViewer();
        assertEquals(107, s.await("errorCb")[2]);
    }

    @Test
    public void framebufferIsMappedAndScaledInSoftware() throws Exception {
        assertEquals(0, enableRemoteControl());
        server.remapFramebuffer();
        Rect frame = new Rect();
        server.core.getCurrentFrameBufferSize(frame);
        assertEquals(new Rect(0, 0, 800, 480), frame);
        // The service does not scale (null answer): the software scaler keeps the aspect ratio.
        server.requestScaling(400, 400, true);
        server.core.getCurrentFrameBufferSize(frame);
        assertEquals(new Rect(0, 0, 400, 240), frame);
        ByteBuffer scaled = server.core.getFrameBufferAsByteBuffer();
        assertEquals(400 * 240 * 4, scaled.capacity());
        assertEquals(0x204080ff, scaled.getInt(399 * 4 + 239 * 400 * 4));
        // A size beyond the display is rejected: back to the full framebuffer.
        server.requestScaling(1600, 960, false);
        server.core.getCurrentFrameBufferSize(frame);
        assertEquals(new Rect(0, 0, 800, 480), frame);
        // A service whose framebuffer is smaller than its display fails the size check.
        RemoteControl.frameBufferSize = 1000;
        SessionSupport.assertError(107, () -> server.remapFramebuffer());
    }

    @Test
    public void clipboardGoesBothWays() throws Exception {
        server.enableFeature(2, true);
        s.openSession();
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "from phone"));
        assertEquals("from phone", readCutText(s.in));
        s.out.write(new byte[] {6, 0, 0, 0});
        s.out.writeInt(11);
        s.out.writeBytes("from viewer");
        SessionSupport.waitFor("viewer's text", () -> "from viewer".equals(text(clipboard)));
        // The viewer's own text is not sent back: the next cut text it gets is the phone's.
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "again"));
        assertEquals("again", readCutText(s.in));
    }

    private String text(ClipboardManager clipboard) {
        ClipData clip = clipboard.getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).coerceToText(context).toString();
    }

    /** Reads a ServerCutText message; no other message comes unasked. */
    private static String readCutText(DataInputStream in) throws Exception {
        assertEquals(3, in.readUnsignedByte());
        in.readFully(new byte[3]);
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        return new String(text, "ISO-8859-1");
    }
}
