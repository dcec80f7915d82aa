/*
 * Lets the app lock the phone's screen orientation for a session and ask for the lock in force
 * before the session to be restored when it ends. Orientations are ActivityInfo.SCREEN_ORIENTATION_*
 * values (-1 unlocks). AutomotiveVncServer.getOrientationManager hands out the implementation.
 */
package com.lantarex.vncserver.android;

import com.lantarex.vncserver.core.VncException;

public abstract class VncOrientationManager {

    /**
     * Asks the remote control service to restore this orientation lock when the session ends.
     * @return True if the service will do so.
     */
    public abstract boolean restoreOrientationLock(int orientation);

    /**
     * As restoreOrientationLock, but waits for a remote control service if there is none yet; the
     * result goes to VncServerCallbackHandler.restoreOrientationLockCb.
     */
    public abstract void restoreOrientationLockEx(int orientation);

    /** Locks the screen in this orientation until the next call or the end of the session. */
    public abstract void lockOrientation(int orientation);

    /** As lockOrientation; a failure is a VncException. */
    public abstract void lockOrientationEx(int orientation) throws VncException;
}
