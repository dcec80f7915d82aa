/*
 * The VncConnection of the built-in TCP bearers "L" (VncTcpInBearer) and "C" (VncTcpOutBearer):
 * one socket and its streams. Each bearer's establish opens the socket; close may come from
 * another thread at any time, and an establish it cuts short returns false instead of failing.
 * Socket errors become the VncServerCoreErrors bearer codes.
 */
package com.lantarex.vncserver.android.bearers;

import com.lantarex.vncserver.core.VncBearerInfo;
import com.lantarex.vncserver.core.VncCommandStringBase;
import com.lantarex.vncserver.core.VncConnection;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;

abstract class VncTcpConnection implements VncConnection {
    /**
     * The description both TCP bearers give through getInfo, with the SDK's version.
     */
    static VncBearerInfo info(final String name, final String fullName, final String description) {
        return new VncBearerInfo() {
            public String getName() {
                return name;
            }

            public String getFullName() {
                return fullName;
            }

            public String getDescription() {
                return description;
            }

            public String getVersionString() {
                return "4.2.4.248";
            }
        };
    }

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean closed;

    /**
     * Keeps the socket for close; false (and the socket closed) when close came first.
     */
    synchronized boolean keepSocket(Socket socket) {
        if (closed) {
            closeQuietly(socket);
            return false;
        }
        this.socket = socket;
        return true;
    }

    /**
     * Takes the streams of the connected socket; false when close came first.
     */
    synchronized boolean openStreams() throws VncException {
        if (closed) {
            return false;
        }
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            throw toVncException(e);
        }
        return true;
    }

    synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() {
        closed = true;
        closeQuietly(socket);
    }

    @Override
    public synchronized InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public synchronized OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * The "p" field; a value outside minimum..65535 is a bad port.
     */
    static int getPort(VncCommandStringBase commandString, int minimum) throws VncException {
        int port = commandString.getInt("p");
        if (port < minimum || port > 65535) {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_BAD_PORT, "Bad port " + port);
        }
        return port;
    }

    static String toAddressString(Socket socket) {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    static VncException toVncException(IOException e) {
        int code = VncServerCoreErrors.VNCSERVER_ERR_NETWORK;
        if (e instanceof BindException) {
            code = VncServerCoreErrors.VNCSERVER_ERR_PORT_IN_USE;
        } else if (e instanceof ConnectException) {
            code = VncServerCoreErrors.VNCSERVER_ERR_CONNECTION_REFUSED;
        } else if (e instanceof NoRouteToHostException) {
            code = VncServerCoreErrors.VNCSERVER_ERR_HOST_UNREACHABLE;
        } else if (e instanceof UnknownHostException) {
            code = VncServerCoreErrors.VNCSERVER_ERR_NAME_LOOKUP_FAILED;
        }
        return new VncException(code, e);
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
