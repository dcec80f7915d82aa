/*
 * The three managers AutomotiveVncServer hands out, through the server and the device stand-in:
 * context information set by the app is fitted to the served frame (scaled, turned, given a
 * background entry, the MirrorLink 1.3 rule on content rules followed); context information
 * listeners fed by the service's ciReporting reports (none once reporting stopped) and by the
 * accessibility service, which is asked for when it is off; the orientation lock held by the
 * service, by the overlay when the service refuses, and the context information fallback when
 * neither can; display information listeners told the screen size and the session pixel format. The
 * session tests use a plain RFB 3.8 viewer on a loopback port. Context information is read where
 * the server reports the list it passes on ("information after editing" in its log).
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteControl;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lantarex.mirrorlink.VNCContextInformation;
import com.lantarex.mirrorlink.VNCServerDisplayConfiguration;
import com.lantarex.vncserver.android.VncContextInformationManager;
import com.lantarex.vncserver.android.VncContextInformationManager.CapturedContextInformation;
import com.lantarex.vncserver.android.VncDisplayInformationManager;
import com.lantarex.vncserver.android.VncServerCallbackHandler;
import com.lantarex.vncserver.core.VncPixelFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class InformationManagersTest {
    private final SessionSupport s = new SessionSupport();
    private final Logger log = Logger.getLogger("com.lantarex.serversdk");
    private volatile String lastEdited;
    private final java.util.logging.Handler editedList = new java.util.logging.Handler() {
        @Override public void publish(LogRecord r) {
            if (r.getMessage() != null && r.getMessage().startsWith("mlSetContextInformation: information after")) {
                lastEdited = r.getMessage();
            }
        }
        @Override public void flush() { }
        @Override public void close() { }
    };
    private AutomotiveVncServer server;

    @Before
    public void setUp() {
        log.addHandler(editedList);
        server = s.start(null, s.recorder(VncServerCallbackHandler.class, null), true);
    }

    @After
    public void tearDown() throws Exception {
        log.removeHandler(editedList);
        RemoteControl.knownRequests.clear();
        s.close();
    }

    /** The service (playing one that knows no custom request unless told) is connected. */
    private void connectService() throws Exception {
        server.customRemoteControlServiceRequest("com.lantarex.enableRemoteControl", new Bundle());
        assertEquals(0, ((Bundle) s.await("customRemoteControlServiceCb")[2]).getInt("err"));
    }

    private static Pair<Rect, VNCContextInformation> entry(int l, int t, int r, int b, int id, int rules) {
        return new Pair<Rect, VNCContextInformation>(new Rect(l, t, r, b),
                new VNCContextInformation(id, 0, 0, 0x10000, 0, rules));
    }

    /** The last list the server passed on, as "left,top,right,bottom:applicationUniqueId" items. */
    private List<String> edited() {
        List<String> items = new ArrayList<String>();
        Matcher m = Pattern.compile("Entry: *(\\d+), *(\\d+), *(\\d+), *(\\d+)- VNCContextInformation\\s*"
                + "- applicationUniqueId *= 0x(\\w+)").matcher(lastEdited);
        while (m.find()) {
            items.add(m.group(1) + "," + m.group(2) + "," + m.group(3) + "," + m.group(4) + ":" + m.group(5));
        }
        return items;
    }

    @Test
    public void contextInformationScaledToFrameWithBackground() throws Exception {
        s.openSession();
        // The viewer's scaling request (an upcall under the core monitor): the server scales the
        // 800x480 display to 400x240 itself, as the service does not know the request.
        synchronized (server.core) {
            server.requestScaling(400, 240, false);
        }
        List<String> expected = Arrays.asList("0,0,400,240:0", "0,0,200,240:11");
        // Set until the frame mapping of the scaled session is in force.
        SessionSupport.waitFor(expected.toString(), () -> {
            server.mlSetContextInformation(Arrays.asList(entry(0, 0, 400, 480, 0x11, 0)));
            return edited().equals(expected);
        });
    }

    @Test
    public void transposedContextInformationTurnedToDisplay() throws Exception {
        s.openSession();
        // Given in portrait coordinates (480x800): one of the two fits only there. Together they
        // cover the frame, so no background entry is added.
        server.mlSetContextInformation(Arrays.asList(entry(0, 0, 480, 400, 0x22, 0),
                entry(0, 400, 480, 800, 0x33, 0)));
        assertEquals(Arrays.asList("0,0,400,480:22", "400,0,800,480:33"), edited());
    }

    @Test
    public void contentRulesFollowedRefusedFromMirrorLink13() throws Exception {
        s.openSession();
        synchronized (server.core) {
            server.onMlConnectionReceived(new VNCServerDisplayConfiguration(1, 3, 0, 1, 1, 0x10001));
        }
        SessionSupport.assertError(68,
                () -> server.mlSetContextInformation(Arrays.asList(entry(0, 0, 800, 480, 0x11, 1))));
        server.mlSetContextInformation(Arrays.asList(entry(0, 0, 800, 480, 0x11, 0)));
    }

    /** Runs every task posted so far to the server's Handler. */
    private static void syncCallbacks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static Bundle accepted() {
        Bundle reply = new Bundle();
        reply.putInt("err", 0);
        return reply;
    }

    private final BlockingQueue<Object[]> reports = new LinkedBlockingQueue<Object[]>();
    private final VncContextInformationManager.Listener ciListener =
            (information, flags) -> reports.add(new Object[] {information, flags});

    /** The next report with at least one item: { the item, the report's flags }. */
    private Object[] nextItem() throws InterruptedException {
        for (Object[] r = SessionSupport.next(reports); ; r = SessionSupport.next(reports)) {
            List<?> items = (List<?>) r[0];
            if (!items.isEmpty()) {
                assertEquals(1, items.size());
                return new Object[] {items.get(0), r[1]};
            }
        }
    }

    @Test
    public void serviceReportsReachContextListeners() throws Exception {
        RemoteControl.knownRequests.put("com.lantarex.ciReporting", accepted());
        server.getContextInformationManager().addListener(ciListener);
        connectService();
        Bundle item = new Bundle();
        item.putParcelable("area", new Rect(0, 0, 400, 480));
        item.putString("package", "com.example");
        item.putString("class", "com.example.Main");
        item.putBoolean("system", true);
        Bundle report = new Bundle();
        report.putParcelableArrayList("items", new ArrayList<Parcelable>(Arrays.asList(item)));
        report.putBoolean("polled", true);
        report.putBoolean("estimated", true);
        server.currentRemoteControl().customCallbacks.customCallback("com.lantarex.ciReporting", report);
        Object[] got = nextItem();
        CapturedContextInformation info = (CapturedContextInformation) got[0];
        assertEquals(new ComponentName("com.example", "com.example.Main"), info.getActivity());
        assertEquals(new Rect(0, 0, 400, 480), info.getRect());
        assertEquals(1, info.getFlags());
        assertEquals(5, got[1]);
        // Stopped, then started again while the service no longer reports: its late report is
        // dropped.
        server.getContextInformationManager().removeListener(ciListener);
        RemoteControl.knownRequests.clear();
        server.getContextInformationManager().addListener(ciListener);
        reports.clear();
        server.currentRemoteControl().customCallbacks.customCallback("com.lantarex.ciReporting", report);
        assertTrue(reports.isEmpty());
    }

    @Test
    public void accessibilityServiceAskedForWhileOffThenFeedsListeners() throws Exception {
        BlockingQueue<Boolean> required = new LinkedBlockingQueue<Boolean>();
        server.getContextInformationManager().addAccessibilityServiceProvider(() -> required.add(true));
        server.getContextInformationManager().addListener(ciListener);
        // The service knows no ciReporting and the app may not watch tasks: the accessibility
        // service is the source, and it is off.
        connectService();
        assertEquals(Boolean.TRUE, SessionSupport.next(required));
        ContextInformationAccessibilityService service =
                Robolectric.setupService(ContextInformationAccessibilityService.class);
        try {
            service.onServiceConnected();
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName("com.example");
            event.setClassName("com.example.Main");
            service.onAccessibilityEvent(event);
            Object[] got = nextItem();
            CapturedContextInformation info = (CapturedContextInformation) got[0];
            assertEquals(new ComponentName("com.example", "com.example.Main"), info.getActivity());
            assertEquals(0, info.getFlags());
            assertEquals(4, got[1]);
        } finally {
            service.onUnbind(null);
        }
    }

    @Test
    public void orientationLockedByServiceThenByOverlayWhenRefused() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        RemoteControl.knownRequests.put("com.lantarex.lockFramebuffer", accepted());
        connectService();
        server.getOrientationManager().lockOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        syncCallbacks();
        assertTrue(overlays().isEmpty());
        RemoteControl.knownRequests.clear();
        server.getOrientationManager().lockOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        syncCallbacks();
        assertEquals(1, overlays().size());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).screenOrientation);
        server.getOrientationManager().lockOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        syncCallbacks();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void landscapeLockImpossibleSendsNativeUiContextInformation() throws Exception {
        // The service refuses the lock and the app may not draw overlays.
        s.openSession();
        server.getOrientationManager().lockOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        syncCallbacks();
        assertEquals(Arrays.asList("0,0,800,480:0"), edited());
        assertTrue(lastEdited.matches("(?s).*applicationCategory *= 0xf000ffff.*"));
    }

    @Test
    public void displayListenersToldScreenSizeAndPixelFormat() throws Exception {
        final BlockingQueue<Object> told = new LinkedBlockingQueue<Object>();
        server.getDisplayInformationManager().addListener(new VncDisplayInformationManager.Listener() {
            @Override public void screenSizeChangedCb(Rect screenSize) { told.add(screenSize); }
            @Override public void sessionPixelFormatChangedCb(VncPixelFormat pixelFormat) {
                if (pixelFormat != null) {
                    told.add(pixelFormat);
                }
            }
        });
        s.openSession();
        // SetPixelFormat: 16 bits, RGB 565.
        s.out.write(new byte[] {0, 0, 0, 0, 16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0});
        List<Object> expected = new ArrayList<Object>(Arrays.asList(new Rect(0, 0, 800, 480),
                new VncPixelFormat(16, 16, false, true, 11, 5, 0, 31, 63, 31)));
        while (!expected.isEmpty()) {
            expected.remove(SessionSupport.next(told));
        }
    }
}
