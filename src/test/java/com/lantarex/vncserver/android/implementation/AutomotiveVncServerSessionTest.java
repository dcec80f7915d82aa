/*
 * The session path through AutomotiveVncServer, its ServerThread and the native stand-in: a
 * session's life (listening, connected, disconnected; states 3, 12, 0; then a second session)
 * with a plain RFB 3.8 viewer, a viewer dropping mid-handshake ending in errorCb, the MirrorLink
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
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.HandlerThread;

import com.lantarex.mirrorlink.VNCClientDisplayConfiguration;
import com.lantarex.mirrorlink.VNCClientEventConfiguration;
import com.lantarex.mirrorlink.VNCServerDisplayConfiguration;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;
import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;
import com.lantarex.vncserver.android.VncRemoteFeatureCheckListener;
import com.lantarex.vncserver.android.VncServerListener;
import com.lantarex.vncserver.android.VncServerMirrorLinkListener;
import com.lantarex.vncserver.core.VncException;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutomotiveVncServerSessionTest {
    private interface Reaction {
        void on(String method, Object[] args) throws Exception;
    }

    private interface Call {
        void run() throws Exception;
    }

    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    private final HandlerThread callbackThread = new HandlerThread("callbacks");
    private AutomotiveVncServer server;
    private Socket viewer;

    /**
     * A listener that runs the reaction, if any, then queues the call as { method, arguments... }.
     */
    private <T> T recorder(Class<T> type, Reaction reaction) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    if (reaction != null) {
                        reaction.on(method.getName(), args);
                    }
                    Object[] event = new Object[args.length + 1];
                    event[0] = method.getName();
                    System.arraycopy(args, 0, event, 1, args.length);
                    events.add(event);
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
    }

    private void start(VncServerMirrorLinkListener mlListener) {
        callbackThread.start();
        server = new AutomotiveVncServer(RuntimeEnvironment.getApplication(),
                recorder(VncServerListener.class, null), null, mlListener, null, null,
                new Handler(callbackThread.getLooper()));
    }

    @After
    public void tearDown() throws Exception {
        if (viewer != null) {
            viewer.close();
        }
        server.reset();
        callbackThread.quitSafely();
    }

    private Object[] await(String name) throws InterruptedException {
        for (Object[] e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (e[0].equals(name)) {
                return e;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static void assertError(int code, Call call) throws Exception {
        try {
            call.run();
            fail("no error " + code);
        } catch (VncException e) {
            assertEquals(code, e.errorCode);
        }
    }

    /* Listens on a free loopback port and connects a viewer, which reads the server's version. */
    private DataInputStream connectViewer() throws Exception {
        server.listen(0);
        String address = (String) await("listeningCb")[2];
        assertEquals(3, server.getState());
        viewer = new Socket("localhost", Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        viewer.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(viewer.getInputStream());
        byte[] version = new byte[12];
        in.readFully(version);
        assertEquals("RFB 003.008\n", new String(version, "US-ASCII"));
        return in;
    }

    /* RFB 3.8 with security None up to ServerInit: the session is connected, in state 12. */
    private void openSession() throws Exception {
        DataInputStream in = connectViewer();
        OutputStream out = viewer.getOutputStream();
        out.write("RFB 003.008\n".getBytes("US-ASCII"));
        byte[] types = new byte[in.readUnsignedByte()];
        in.readFully(types);
        assertTrue(new String(types, "ISO-8859-1").indexOf(1) >= 0);
        out.write(1);
        assertEquals(0, in.readInt());
        out.write(1);
        in.readFully(new byte[20]);
        in.readFully(new byte[in.readInt()]);
        await("connectedCb");
        assertEquals(12, server.getState());
    }

    @Test
    public void sessionLife() throws Exception {
        start(null);
        openSession();
        server.reset();
        await("disconnectedCb");
        assertEquals(0, server.getState());
        // The native server was restarted: a second session runs on the same server.
        viewer.close();
        openSession();
    }

    @Test
    public void viewerDroppingMidHandshakeEndsWithError() throws Exception {
        start(null);
        connectViewer();
        viewer.close();
        assertEquals(20, await("errorCb")[2]);
        assertEquals(0, server.getState());
    }

    /*
     * The three MirrorLink upcalls of a live session; on the listener path the application's
     * callbacks answer with the mlSend calls, on the automatic path the server sends them itself.
     */
    private void mirrorLinkHandshake(boolean listenerPath) throws Exception {
        openSession();
        server.core.setDelegateServerConfig(new VNCServerDisplayConfiguration(1, 3, 0, 1, 1, 0x10001));
        if (listenerPath) {
            await("mlConnectionReceivedCb");
        }
        assertEquals(51, server.getState());
        server.core.setDelegateClientConfig(
                new VNCClientDisplayConfiguration(1, 3, 0, 800, 480, 0, 0, 0, 0x10001, 0),
                new VNCServerEventConfiguration("en", "US", "en", "US", 0, 0, 0, 0, 1));
        if (listenerPath) {
            await("mlClientDisplayConfigurationReceivedCb");
        }
        assertEquals(53, server.getState());
        server.core.setDelegateEventConfig(
                new VNCClientEventConfiguration("en", "US", "en", "US", 0, 0, 0, 8, 1));
        if (listenerPath) {
            await("mlClientEventConfigurationReceivedCb");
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
        start(recorder(VncServerMirrorLinkListener.class, (method, args) -> {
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
        VncExtensionListener listener = recorder(VncExtensionListener.class, null);
        assertError(60, () -> server.registerExtension("nodot", listener));
        VncExtension ext = server.registerExtension("com.example.ext", listener);
        assertError(65, () -> server.registerExtension("com.example.ext", listener));
        for (int i = 1; i < 20; i++) {
            server.registerExtension("com.example.ext" + i, listener);
        }
        assertError(66, () -> server.registerExtension("com.example.ext20", listener));

        openSession();
        assertNotEquals(0, ((ExtensionImpl) ext).extensionId);
        server.core.setDelegateNamedFlag("com.example.ext", true);
        assertSame(ext, await("extensionEnabled")[2]);
        server.sendExtensionMessage(ext, new byte[] { 1, 2, 3 }, 0, 3);
        server.core.setDelegateNamedData("com.example.ext", new byte[] { 4, 5 });
        Object[] message = await("extensionMessageReceived");
        assertSame(ext, message[2]);
        assertArrayEquals(new byte[] { 4, 5 }, (byte[]) message[3]);
    }

    @Test
    public void featureCheckResultsReachTheirListeners() throws Exception {
        start(null);
        assertEquals(0, server.addRemoteFeatureCheck(new int[] { 1 },
                recorder(VncRemoteFeatureCheckListener.class, null)));
        assertEquals(1, server.addRemoteFeatureCheck(new int[] { 2 },
                recorder(VncRemoteFeatureCheckListener.class, null)));
        // The stand-in numbers a core's checks 1, 2, ... in the order they were added.
        server.core.setDelegateRange(2, 7);
        Object[] succeeded = await("remoteFeatureCheckSucceeded");
        assertEquals(1, succeeded[2]);
        assertEquals(7, succeeded[3]);
        assertFalse(server.core.setDelegateCountCheck(1));
        assertEquals(0, await("remoteFeatureCheckFailed")[2]);
        assertTrue(server.core.setDelegateCountCheck(99));
    }
}
