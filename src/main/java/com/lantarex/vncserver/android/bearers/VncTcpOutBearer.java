/*
 * Built-in bearer "C" (VncServer.connect): connects out to a listening viewer at the address and
 * TCP port of the command string ("vnccmd:v=1;t=C;a=HOST;p=N"). The name is looked up and the
 * connection made in establish, on the connection's thread.
 */
package com.lantarex.vncserver.android.bearers;

import android.content.Context;

import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerCallbacks;
import com.lantarex.vncserver.core.VncBearerInfo;
import com.lantarex.vncserver.core.VncCommandStringBase;
import com.lantarex.vncserver.core.VncConnection;
import com.lantarex.vncserver.core.VncException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VncTcpOutBearer implements VncBearer {
    public VncTcpOutBearer(Context context) {
    }

    @Override
    public VncBearerInfo getInfo() {
        return VncTcpConnection.info("C", "TCP connect",
                "Connects out to a viewer listening at a TCP address and port");
    }

    @Override
    public VncConnection createConnection(VncCommandStringBase commandString,
            VncBearerCallbacks callbacks) throws VncException {
        String host = commandString.getString("a");
        // The minimum is 1, not 0 as for the listening bearer, because 0 means any free port only
        // when binding; "p=0" here fails with VNCSERVER_ERR_BAD_PORT.
        int port = VncTcpConnection.getPort(commandString, 1);
        // Nothing is opened or looked up yet; both happen in establish.
        return new Connection(host, port);
    }

    private static class Connection extends VncTcpConnection {
        private final String host;
        private final int port;

        Connection(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean establish() throws VncException {
            // The socket is handed to keepSocket before connecting, so a close from another thread
            // closes it and cuts the connect short; if close already happened, keepSocket closes
            // it and establish gives up.
            Socket socket = new Socket();
            if (!keepSocket(socket)) {
                return false;
            }
            try {
                // getByName resolves the host on this thread, and its UnknownHostException is an
                // IOException, so a failed lookup becomes VNCSERVER_ERR_NAME_LOOKUP_FAILED below.
                socket.connect(new InetSocketAddress(InetAddress.getByName(host), port));
            } catch (IOException e) {
                // A connect broken by close is a cancelled attempt and returns false rather than
                // an error.
                if (isClosed()) {
                    return false;
                }
                throw toVncException(e);
            }
            // Returns false if close came between the connect and taking the streams.
            return openStreams();
        }

        @Override
        public String getLocalAddress() {
            return null;
        }

        @Override
        public String getRemoteAddress() {
            // Built from the command string, not the resolved address: "a=HOST;p=5500" gives
            // "HOST:5500".
            return host + ":" + port;
        }
    }
}
