/*
 * The built-in TCP bearers through AutomotiveVncServer: listen and connect hand a loopback
 * connection to the core (the viewer reads its RFB version), a port in use and a refused
 * connection end in errorCb with codes 24 and 22, and getBearerInfo lists L and C.
 */
package com.lantarex.vncserver.android.bearers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.lantarex.vncserver.android.VncServerListener;
import com.lantarex.vncserver.android.implementation.AutomotiveVncServer;
import com.lantarex.vncserver.core.VncBearerInfo;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VncTcpBearerTest {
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

    private Object[] await(String name) throws InterruptedException {
        for (Object[] e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (e[0].equals(name)) {
                return e;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static String readVersion(Socket socket) throws Exception {
        socket.setSoTimeout(10000);
        byte[] version = new byte[12];
        new DataInputStream(socket.getInputStream()).readFully(version);
        return new String(version, "US-ASCII");
    }

    @Test
    public void listenAcceptsViewer() throws Exception {
        server.listen(0);
        String address = (String) await("listeningCb")[2];
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        try (Socket viewer = new Socket("localhost", port)) {
            assertTrue(readVersion(viewer).startsWith("RFB "));
        }
    }

    @Test
    public void connectReachesViewer() throws Exception {
        try (ServerSocket viewer = new ServerSocket(0)) {
            server.connect("localhost", viewer.getLocalPort());
            await("connectingCb");
            try (Socket socket = viewer.accept()) {
                assertTrue(readVersion(socket).startsWith("RFB "));
            }
        }
    }

    @Test
    public void portInUseAndRefusedGiveTheirCodes() throws Exception {
        int port;
        try (ServerSocket taken = new ServerSocket(0)) {
            port = taken.getLocalPort();
            server.listen(port);
            assertEquals(24, await("errorCb")[2]);
        }
        server.connect("localhost", port);
        assertEquals(22, await("errorCb")[2]);
    }

    @Test
    public void bearerInfoListsTcpBearers() {
        Set<String> names = new HashSet<String>();
        for (Enumeration<VncBearerInfo> e = server.getBearerInfo(); e.hasMoreElements(); ) {
            names.add(e.nextElement().getName());
        }
        assertTrue(names.contains("L") && names.contains("C"));
    }
}
