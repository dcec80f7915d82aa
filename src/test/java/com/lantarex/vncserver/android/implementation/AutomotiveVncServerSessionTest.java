/*
 * The session path through AutomotiveVncServer, its ServerThread and the native stand-in: a
 * session's life (listening, connected, running, disconnected; states 3, 12, 0; then a second
 * session) with a plain RFB 3.8 viewer, a viewer dropping mid-handshake ending in errorCb, a
 * throwing application listener still answering the core and ending the teardown, the MirrorLink
 * handshake on its automatic and listener paths, extension registration rules and messages both
 * ways, and remote feature-check results routed to their listeners. The stand-in sends nothing
 * MirrorLink or extension on the wire, so those upcalls are made through the core's delegate
 * forwarders, as the native side makes them.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lantarex.mirrorlink.VNCClientDisplayConfiguration;
import com.lantarex.mirrorlink.VNCClientEventConfiguration;
import com.lantarex.mirrorlink.VNCServerDisplayConfiguration;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;
import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;
import com.lantarex.vncserver.android.VncRemoteFeatureCheckListener;
import com.lantarex.vncserver.android.VncServerMirrorLinkListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutomotiveVncServerSessionTest {
    private final SessionSupport s = new SessionSupport();
    private AutomotiveVncServer server;

    private void start(VncServerMirrorLinkListener mlListener) {
        server = s.start(mlListener, null, false);
    }

    @After
    public void tearDown() throws Exception {
        s.close();
    }

    @Test
    public void sessionLife() throws Exception {
        start(null);
        s.openSession();
        s.await("runningCb");
        server.reset();
        s.await("disconnectedCb");
        assertEquals(0, server.getState());
        // The native server was restarted: a second session runs on the same server.
        s.viewer.close();
        s.openSession();
    }

    @Test
    public void viewerDroppingMidHandshakeEndsWithError() throws Exception {
        start(null);
        assertEquals("RFB 003.008\n", SessionSupport.readVersion(s.connectViewer()));
        s.viewer.close();
        assertEquals(20, s.await("errorCb")[2]);
        assertEquals(0, server.getState());
    }

    @Test
    public void failingListenerStillAnswersTheCore() throws Exception {
        BlockingQueue<String> failed = new LinkedBlockingQueue<String>();
        s.listenerReaction = (method, args) -> {
            if (method.equals("authCb") || method.equals("loginCb") || method.equals("errorCb")) {
                failed.add(method);
                throw new IllegalStateException("application failure");
            }
        };
        server = s.start(null, null, true);
        s.openSession();
        server.core.setDelegateData("user".getBytes(), "secret".getBytes());
        assertEquals("authCb", SessionSupport.next(failed));
        server.core.setDelegateFlags(false, true);
        assertEquals("loginCb", SessionSupport.next(failed));
        s.viewer.close();
        assertEquals("errorCb", SessionSupport.next(failed));
        assertFalse(server.isConnectionTearingDown());
    }

    /*
     * The three MirrorLink upcalls of a live session; on the listener path the application's
     * callbacks answer with the mlSend calls, on the automatic path the server sends them itself.
     */
    private void mirrorLinkHandshake(boolean listenerPath) throws Exception {
        s.openSession();
        server.core.setDelegateServerConfig(new VNCServerDisplayConfiguration(1, 3, 0, 1, 1, 0x10001));
        if (listenerPath) {
            s.await("mlConnectionReceivedCb");
        }
        assertEquals(51, server.getState());
        server.core.setDelegateClientConfig(
                new VNCClientDisplayConfiguration(1, 3, 0, 800, 480, 0, 0, 0, 0x10001, 0),
                new VNCServerEventConfiguration("en", "US", "en", "US", 0, 0, 0, 0, 1));
        if (listenerPath) {
            s.await("mlClientDisplayConfigurationReceivedCb");
        }
        assertEquals(53, server.getState());
        server.core.setDelegateEventConfig(
                new VNCClientEventConfiguration("en", "US", "en", "US", 0, 0, 0, 8, 1));
        if (listenerPath) {
            s.await("mlClientEventConfigurationReceivedCb");
        }
        assertEquals(12, server.getState());
    }

    @Test
    public void mirrorLinkHandshakeAutomatic() throws Exception {
        start(null);
        mirrorLinkHandshake(false);
    }

    @Test
    public void mirrorLinkHandshakeThroughListener() throws Exception {
        start(s.recorder(VncServerMirrorLinkListener.class, (method, args) -> {
            if (method.equals("mlConnectionReceivedCb")) {
                server.mlSendServerDisplayConfiguration((VNCServerDisplayConfiguration) args[0]);
            } else if (method.equals("mlClientDisplayConfigurationReceivedCb")) {
                server.mlSendServerEventConfiguration((VNCServerEventConfiguration) args[1]);
            }
        }));
        mirrorLinkHandshake(true);
    }

    @Test
    public void extensionRegistrationAndMessages() throws Exception {
        start(null);
        VncExtensionListener listener = s.recorder(VncExtensionListener.class, null);
        SessionSupport.assertError(60, () -> server.registerExtension("nodot", listener));
        VncExtension ext = server.registerExtension("com.example.ext", listener);
        SessionSupport.assertError(65, () -> server.registerExtension("com.example.ext", listener));
        for (int i = 1; i < 20; i++) {
            server.registerExtension("com.example.ext" + i, listener);
        }
        SessionSupport.assertError(66, () -> server.registerExtension("com.example.ext20", listener));

        s.openSession();
        assertNotEquals(0, ((ExtensionImpl) ext).extensionId);
        server.core.setDelegateNamedFlag("com.example.ext", true);
        assertSame(ext, s.await("extensionEnabled")[2]);
        server.sendExtensionMessage(ext, new byte[] { 1, 2, 3 }, 0, 3);
        server.core.setDelegateNamedData("com.example.ext", new byte[] { 4, 5 });
        Object[] message = s.await("extensionMessageReceived");
        assertSame(ext, message[2]);
        assertArrayEquals(new byte[] { 4, 5 }, (byte[]) message[3]);
    }

    @Test
    public void featureCheckResultsReachTheirListeners() throws Exception {
        start(null);
        assertEquals(0, server.addRemoteFeatureCheck(new int[] { 1 },
                s.recorder(VncRemoteFeatureCheckListener.class, null)));
        assertEquals(1, server.addRemoteFeatureCheck(new int[] { 2 },
                s.recorder(VncRemoteFeatureCheckListener.class, null)));
        // The stand-in numbers a core's checks 1, 2, ... in the order they were added.
        server.core.setDelegateRange(2, 7);
        Object[] succeeded = s.await("remoteFeatureCheckSucceeded");
        assertEquals(1, succeeded[2]);
        assertEquals(7, succeeded[3]);
        assertFalse(server.core.setDelegateCountCheck(1));
        assertEquals(0, s.await("remoteFeatureCheckFailed")[2]);
        assertTrue(server.core.setDelegateCountCheck(99));
    }
}
