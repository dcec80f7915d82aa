/*
 * Holds the screen in landscape or portrait, or lets it go, for RcsOrientationManager when the
 * remote control service cannot lock the framebuffer. It shows an invisible, untouchable overlay
 * window whose layout states the wanted orientation (WindowManager.LayoutParams.screenOrientation);
 * the window manager follows it while the window is shown, and disable removes the window. An
 * overlay needs the app's "draw over other apps" permission (Settings.canDrawOverlays): without it
 * a lock is refused and the caller falls back. Windows are added, changed and removed on the
 * thread of the Looper given at construction.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.lantarex.vncserver.android.VncContextInformationManager;

import java.util.logging.Logger;

class OrientationLocker
{
    private final static Logger logger = Logger.getLogger("com.lantarex.serversdk");

    private final Context context;
    private final Handler handler;
    /** The overlay window while a lock is held; used only on the handler's thread. */
    private View view;

    OrientationLocker(Context context, Looper looper, VncContextInformationManager contextInformationManager)
    {
        this.context = context;
        this.handler = new Handler(looper);
    }

    // Let the screen rotate freely again
    void disable()
    {
        post(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // Returns false when the lock cannot be applied
    boolean enableLandscape()
    {
        return lock(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    void enablePortrait()
    {
        lock(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private boolean lock(int orientation)
    {
        if (!Settings.canDrawOverlays(context))
        {
            logger.info("No permission to draw overlays, unable to lock the orientation");
            return false;
        }
        post(orientation);
        return true;
    }

    private void post(final int orientation)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                apply(orientation);
            }
        });
    }

    private void apply(int orientation)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
            if (view != null)
            {
                windowManager.removeView(view);
                view = null;
            }
            return;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.screenOrientation = orientation;
        if (view == null)
        {
            view = new View(context);
            windowManager.addView(view, params);
        }
        else
        {
            windowManager.updateViewLayout(view, params);
        }
    }
}
