/*
 * Deferred task that reports a new display orientation to the orientation listener. When
 * switchBack is set, it also asks the listener for the switch back.
 */
package com.lantarex.vncserver.android.implementation;

class OrientationChangedCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final int orientation;
    final boolean switchBack;

    OrientationChangedCallback(AutomotiveVncServer server, int orientation, boolean switchBack)
    {
        server.super();
        this.server = server;
        this.orientation = orientation;
        this.switchBack = switchBack;
    }

    @Override
    public void execute()
    {
        try
        {
            // Both listener calls share one try block. If the first call throws, the switch-back
            // request is skipped.
            server.orientationListener.displayOrientationChangedCb(orientation);
            // Tell the server application that it can go back to landscape.
            if (switchBack)
            {
                AutomotiveVncServer.LOGGER.info("Notify server app to switch back to landscape orientation");
                server.orientationListener.displayOrientationChangeNeededCb(1);
            }
        }
        catch (Throwable e)
        {
            // Any Throwable from the listener is logged here and not propagated. The core's
            // setRemoteKeyFlag(false) call that follows therefore runs on every path.
            AutomotiveVncServer.LOGGER.severe("Failed to notify application of orientation change: " + e.toString());
        }
        // Report the orientation request as handled.
        server.core.setRemoteKeyFlag(false);
    }
}
