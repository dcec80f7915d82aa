/*
 * Applies screen orientation locks for a remote session, first through custom RCS requests over
 * the RemoteControl connection and, once RCS refuses, through an OrientationLocker; when neither
 * can hold landscape, a ContextInformationFallback is posted to the looper. Requests made
 * before a RemoteControl exists are remembered (the last lock orientation and any queued restores)
 * and applied in onRemoteControlAvailable. The public entry points are synchronized on this
 * object, which also guards the remoteControl reference. Restore results go to the
 * VncServerCallbackHandler through a Handler on the looper given at construction.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteControl;

import com.lantarex.vncserver.android.VncOrientationManager;
import com.lantarex.vncserver.android.VncServerCallbackHandler;
import com.lantarex.vncserver.core.VncException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

// Class to allow control of the rotation using RCS, if
// it is available.
//
// This class is also responsible for integrating with the callback handler and
// rotation lock, although this is somewhat incidental.
// When restoreOrientationLock is called, RCS will restore it later when
// the connection goes away.
// When lockOrientation is called, the framebuffer will be locked until
// next call OR until the connection goes away.
//
class RcsOrientationManager extends VncOrientationManager implements RemoteControlListener
{
    private final static Logger logger = Logger.getLogger("com.lantarex.serversdk");

    // Construct the object for use
    // The looper is used for posting callbacks
    RcsOrientationManager(Context context, AutomotiveVncServer manager, Looper looper, VncServerCallbackHandler callbackHandler)
    {
        this.manager = manager;
        this.callbackHandler = callbackHandler;
        // The handler posts to the given looper, so restoreOrientationLockCb runs on that looper's
        // thread; release() sets it to null, after which no callbacks are posted.
        rotationLock = new OrientationLocker(context, looper, this.manager.getContextInformationManager());
        handler = new Handler (looper);
    }

    // Release means reset the rotation lock
    synchronized void release()
    {
        // If RCS was not asked to restore the lock itself, the lock is dropped here.
        if (!restoreRequested)
        {
            lockOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (null != handler)
        {
            // Drops any restore callbacks still waiting on the looper.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    // Ask RCS to restore the screen lock at the end of the session
    @Override
    public synchronized boolean restoreOrientationLock(int orientation)
    {
        Bundle response = sendRcsRequest("com.lantarex.restoreFramebufferLock", orientation);
        // Success needs a response whose "err" is 0; no connection or any exception in
        // sendRcsRequest gives null and counts as failure.
        if (response != null && response.getInt("err") == 0)
        {
            logger.info("RCS will automatically restore rotation lock at the end of the connection");
            restoreRequested = true;
        }
        else
        {
            logger.info("RCS didn't understand rotation lock restore request");
            restoreRequested = false;
        }
        return restoreRequested;
    }

    @Override
    public synchronized void restoreOrientationLockEx(int orientation)
    {
        // Queued first, then flushed, so a request made before a RemoteControl exists is replayed
        // from onRemoteControlAvailable.
        pendingRestores.add(orientation);
        flushRestores();
    }

    private void flushRestores()
    {
        // All three must be present; otherwise the orientations stay queued, and once release()
        // has nulled the handler they are never sent.
        if (null != remoteControl && null != callbackHandler && null != handler)
        {
            // Now it's saved up, we can setup the restore request
            for (final int orientation : pendingRestores)
            {
                final boolean restored = restoreOrientationLock(orientation);

                // Post the callback on the handler's looper
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callbackHandler.restoreOrientationLockCb(restored, orientation);
                    }
                });
            }

            // Cleared only after every queued orientation has been sent and its callback posted.
            pendingRestores.clear();
        }
        else
        {
            if (null == callbackHandler)
            {
                logger.info ("restoreOrientationLockCb won't happen because of null listener");
            }
            else if (null == handler)
            {
                logger.info ("restoreOrientationLockCb won't happen because of null handler");
            }
        }
    }

    // Lock the screen to one orientation, applied once RCS is available
    @Override
    public synchronized void lockOrientation(int orientation)
    {
        // Stored even without a RemoteControl so onRemoteControlAvailable can apply it later;
        // SCREEN_ORIENTATION_UNSPECIFIED unlocks.
        requestedOrientation = orientation;
        if (remoteControl != null)
        {
            applyRotationLock();
        }
    }

    @Override
    public void lockOrientationEx(int orientation) throws VncException
    {
        try
        {
            lockOrientation (orientation);
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException escaping lockOrientation is reported as VncException code
            // 125.
            throw new VncException(125);
        }
    }

    @Override
    public synchronized void onRemoteControlAvailable(RemoteControl remoteControl)
    {
        this.remoteControl = remoteControl;
        if (requestedOrientation != null)
        {
            // A lock requested while disconnected is applied before queued restores are handled.
            applyRotationLock();
        }

        flushRestores();
    }

    @Override
    public synchronized void onRemoteControlLost()
    {
        // Without an RCS-side restore the lock is released now; the requested orientation is then
        // forgotten, so nothing is reapplied on the next connection.
        if (!restoreRequested)
        {
            lockOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        requestedOrientation = null;
        remoteControl = null;
    }

    private void applyRotationLock()
    {
        // requestedOrientation is unboxed here and is always set before this is reached. Each case
        // tries RCS first and breaks on success; on failure it clears rcsSupported and falls
        // through to OrientationLocker. Since rcsSupported never becomes true again, after one
        // failure every later request uses OrientationLocker. Other orientation values are
        // ignored.
        switch (requestedOrientation)
        {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                if (rcsSupported)
                {
                    Bundle response = sendRcsRequest("com.lantarex.lockFramebuffer", -1);
                    if (response == null || response.getInt("err") != 0)
                    {
                        logger.info("RCS failed to unlock, giving up on RCS support");
                        rcsSupported = false;
                    }
                    else
                    {
                        break;
                    }
                }
                rotationLock.disable();
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                if (rcsSupported)
                {
                    // For landscape the rotation value comes from getLandscapeRotation: 0 when the
                    // display is wider than tall, else 1.
                    Bundle response = sendRcsRequest("com.lantarex.lockFramebuffer", getLandscapeRotation());
                    if (response == null || response.getInt("err") != 0)
                    {
                        logger.info("RCS failed to lock, giving up on RCS support");
                        rcsSupported = false;
                    }
                    else
                    {
                        break;
                    }
                }
                // Where landscape cannot be held either, the client is asked to show its own UI.
                if (!rotationLock.enableLandscape() && null != handler)
                {
                    handler.post(new ContextInformationFallback(manager));
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                if (rcsSupported)
                {
                    // For portrait the rotation value comes from getPortraitRotation: 1 when the
                    // display is wider than tall, else 0.
                    Bundle response = sendRcsRequest("com.lantarex.lockFramebuffer", getPortraitRotation());
                    if (response == null || response.getInt("err") != 0)
                    {
                        logger.info("RCS failed to lock, giving up on RCS support");
                        rcsSupported = false;
                    }
                    else
                    {
                        break;
                    }
                }
                rotationLock.enablePortrait();
                break;
            default:
                break;
        }
    }

    private Bundle sendRcsRequest(String requestName, int rotation)
    {
        // Read into a local once so the null check and the call use the same reference.
        RemoteControl remoteControl = this.remoteControl;
        if (remoteControl == null)
        {
            logger.severe("Ignoring rotation change for RCS due to null pointer");
            return null;
        }

        Bundle payload = new Bundle();
        // Payload is version 1 plus the rotation value, which is -1 for the unlock request.
        payload.putInt("v", 1);
        payload.putInt("rotation", rotation);

        Bundle response = null;
        try
        {
            // Any failure of customClientRequest is logged and leaves null, which callers treat as
            // a refused request.
            response = remoteControl.customClientRequest(requestName, payload);
        }
        catch (RemoteControl.ServiceExitedException e)
        {
            logger.info("RCS appears to have exited");
        }
        catch (Throwable t)
        {
            logger.log(Level.SEVERE, "Unexpected exception from RCS", t);
        }
        return response;
    }

    private int getPortraitRotation()
    {
        Rect screenRect = manager.getDisplayRect();
        if (null == screenRect)
        {
            // no display rect available yet
            return 0;
        }
        else
        {
            // A 1920x1080 display gives 1; with no display rect, 0 is returned.
            return (screenRect.width() > screenRect.height()) ? 1 : 0;
        }
    }

    private int getLandscapeRotation()
    {
        Rect screenRect = manager.getDisplayRect();
        if (null == screenRect)
        {
            return 1;
        }
        else
        {
            // A 1920x1080 display gives 0; a 1080x1920 display or no rect gives 1.
            return (screenRect.width() > screenRect.height()) ? 0 : 1;
        }
    }

    private OrientationLocker rotationLock;
    private RemoteControl remoteControl;
    private Integer requestedOrientation = null;
    /**
     * Starts true and is only ever cleared, in applyRotationLock.
     */
    private boolean rcsSupported = true;
    private boolean restoreRequested;
    private AutomotiveVncServer manager;
    private VncServerCallbackHandler callbackHandler;
    private Handler handler;
    /**
     * Orientations from restoreOrientationLockEx still waiting for a RemoteControl, callback
     * handler and handler.
     */
    private List<Integer> pendingRestores = new ArrayList<Integer>();
}
