/*
 * Built-in bearer "L" (VncServer.listen): listens on the TCP port of the command string
 * ("vnccmd:v=1;t=L;p=N", port 0 takes any free port) and accepts one viewer. The port is bound
 * when the connection is created, so its local address tells the server that it is listening and
 * a port in use fails at once; establish then waits for the viewer and stops listening.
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
import java.net.ServerSocket;
import java.net.Socket;

public class VncTcpInBearer implements VncBearer {
    public VncTcpInBearer(Context context) {
    }

    @Override
    public VncBearerInfo getInfo() {
        return VncTcpConnection.info("L", "TCP listen",
                "Accepts one viewer connecting to a local TCP port");
    }

    @Override
    public VncConnection createConnection(VncCommandStringBase commandString,
            VncBearerCallbacks callbacks) throws VncException {
        int port = VncTcpConnection.getPort(commandString, 0);
        try {
            return new Connection(new ServerSocket(port, 1));
        } catch (IOException e) {
            throw VncTcpConnection.toVncException(e);
        }
    }

    private static class Connection extends VncTcpConnection {
        private final ServerSocket serverSocket;
        private String remoteAddress;

        Connection(ServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

        @Override
        public boolean establish() throws VncException {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (isClosed()) {
                    return false;
                }
                throw toVncException(e);
            } finally {
                closeQuietly(serverSocket);
            }
            synchronized (this) {
                remoteAddress = toAddressString(socket);
            }
            return keepSocket(socket) && openStreams();
        }

        @Override
        public synchronized void close() {
            super.close();
            closeQuietly(serverSocket);
        }

        @Override
        public String getLocalAddress() {
            return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
        }

        @Override
        public synchronized String getRemoteAddress() {
            return remoteAddress;
        }
    }
}
