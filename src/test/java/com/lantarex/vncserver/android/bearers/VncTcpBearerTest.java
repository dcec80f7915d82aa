/*
 * The built-in TCP bearers through AutomotiveVncServer: listen and connect hand a loopback
 * connection to the core (the viewer reads its RFB version), a port in use and a refused connection
 * end in errorCb with codes 24 and 22, and getBearerInfo lists L and C and leaves out a bearer
 * without info.
 */
package com.lantarex.vncserver.android.bearers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantarex.vncserver.android.implementation.AutomotiveVncServer;
import com.lantarex.vncserver.android.implementation.SessionSupport;
import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerCallbacks;
import com.lantarex.vncserver.core.VncBearerInfo;
import com.lantarex.vncserver.core.VncCommandStringBase;
import com.lantarex.vncserver.core.VncConnection;

import android.content.Context;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VncTcpBearerTest {
    private final SessionSupport s = new SessionSupport();
    private AutomotiveVncServer server;

    @Before
    public void setUp() {
        // Each test gets a fresh server, and tearDown closes it through s after every test.
        server = s.start(null, null, false);
    }

    @After
    public void tearDown() throws Exception {
        s.close();
    }

    @Test
    public void listenAcceptsViewer() throws Exception {
        // readVersion takes the 12-byte RFB ProtocolVersion the server sends first, which shows
        // the bearer handed the accepted socket to the core.
        assertEquals("RFB 003.008\n", SessionSupport.readVersion(s.connectViewer()));
    }

    @Test
    public void connectReachesViewer() throws Exception {
        try (ServerSocket viewer = new ServerSocket(0)) {
            server.connect("localhost", viewer.getLocalPort());
            s.await("connectingCb");
            try (Socket socket = viewer.accept()) {
                assertEquals("RFB 003.008\n", SessionSupport.readVersion(socket));
            }
        }
    }

    @Test
    public void portInUseAndRefusedGiveTheirCodes() throws Exception {
        int port;
        try (ServerSocket taken = new ServerSocket(0)) {
            // The open socket holds the port, so listen must fail with 24; element 2 of the
            // recorded callback holds the error code.
            port = taken.getLocalPort();
            server.listen(port);
            assertEquals(24, s.await("errorCb")[2]);
        }
        // The try block has closed the socket, so nothing listens on the port any more and the
        // connection is refused with 22.
        server.connect("localhost", port);
        assertEquals(22, s.await("errorCb")[2]);
    }

    /** A bearer that gives no info. */
    public static class NoInfoBearer implements VncBearer {
        public NoInfoBearer(Context context) {
        }

        @Override
        public VncBearerInfo getInfo() {
            // A null info is what getBearerInfo must leave out of its list.
            return null;
        }

        @Override
        public VncConnection createConnection(VncCommandStringBase commandString, VncBearerCallbacks callbacks) {
            return null;
        }
    }

    @Test
    public void bearerInfoListsTcpBearers() {
        server.addBearer("N", NoInfoBearer.class);
        Set<String> names = new HashSet<String>();
        // getName is called on every element, so a null entry for N would throw here instead of
        // passing quietly.
        for (Enumeration<VncBearerInfo> e = server.getBearerInfo(); e.hasMoreElements(); ) {
            names.add(e.nextElement().getName());
        }
        // Only L and C are asserted; other entries may be present.
        assertTrue(names.contains("L") && names.contains("C"));
    }
}
