/*
 * Deferred task that compares the requested framebuffer shape with the server's last orientation.
 * If they differ, it asks the orientation listener for a change; if no listener exists or anything
 * throws, it resets the server and its connection thread with an error.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;

class OrientationRequest extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final int width;
    final int height;

    OrientationRequest(AutomotiveVncServer server, int width, int height)
    {
        server.super();
        this.server = server;
        this.width = width;
        this.height = height;
    }

    /**
     * Resets the server and, when one exists, the connection thread with the same error.
     */
    private void reportError(VncException error)
    {
        ServerThread thread;
        // See if we already have a connection thread, and save a reference if so
        synchronized (server.core)
        {
            // The thread reference is read under the core lock, but the error is reported
            // outside it, so the lock is not held during either call.
            thread = server.connectionThread;
        }
        server.reportErrorWithCause(error.errorCode, error);
        // Pass the error on to the connection thread.
        if (thread != null)
        {
            thread.resetWithError(error);
        }
    }

    @Override
    public void execute()
    {
        try
        {
            // Landscape is requested when the width exceeds the height.
            boolean reqLandscape = ((width > height));
            // Keep the other flags and replace only the landscape bit with the requested orientation.
            int orientation = (server.lastOrientation & ~1) |
                              (reqLandscape ? 1 : 0);

            // Example: lastOrientation 6 with width 800 and height 480 gives (6 & ~1) | 1 = 7,
            // which differs, so the listener is called. With width 480 and height 800 the result
            // is 6, equal to the last value, so the method returns. Equal sizes count as not
            // landscape.
            synchronized (server.core)
            {
                if (orientation == server.lastOrientation)
                {
                    // There is no orientation mismatch, nothing to do
                    return;
                }
            }

            // Notify the server application of the need for an orientation change.
            if (server.orientationListener != null)
            {
                server.orientationListener.displayOrientationChangeNeededCb(orientation);
            }
            else
            {
                AutomotiveVncServer.LOGGER.severe("Need to force an orientation, but no way to notify application.");
                // With no listener the change cannot be requested, so the server is reset with
                // error code 60.
                reportError(new VncException(60));
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including one from the listener, is wrapped with code 102 and
            // reported in the same way.
            reportError(new VncException(102, e));
        }
    }
}
