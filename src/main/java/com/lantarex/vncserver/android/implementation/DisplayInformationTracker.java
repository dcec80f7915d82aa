/*
 * Tracks screen size and pixel format from remote-control and pixel-format events and broadcasts
 * changes to listeners on a Handler. Event methods update the current values under the object's
 * monitor and post a task. Each task compares the current values with the last broadcast ones,
 * snapshots the listeners and copies the values under the monitor, then calls listeners outside
 * it. New listeners wait in a pending set until notifyNewListenersTask gives them the last
 * broadcast values. release() drops the handler, after which changes are recorded but never
 * broadcast.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;
import android.os.Handler;
import android.os.RemoteControl;

import com.lantarex.vncserver.android.VncDisplayInformationManager;
import com.lantarex.vncserver.core.VncPixelFormat;

import java.util.HashSet;
import java.util.logging.Logger;

/** Obtains information about the display in order to handle calls on
 * VncDisplayInformationManager, and passes it on to the server.
 */
class DisplayInformationTracker extends VncDisplayInformationManager
  implements DisplayEventListener {

  private static final Logger LOG = Logger.getLogger("com.lantarex.serversdk");

  /**
   * The listeners we will notify about screen size and pixel format changes.
   */
  private final HashSet<VncDisplayInformationManager.Listener> listeners =
    new HashSet<VncDisplayInformationManager.Listener>();

  /**
   * The current screen rectangle.
   */
  private final Rect screenRect = new Rect();

  /**
   * The last screen rectangle that was broadcast to listeners.
   */
  private final Rect lastScreenRect = new Rect();

  /**
   * The current screen pixel format, possibly null.
   */
  private VncPixelFormat pixelFormat = null;

  /**
   * The last pixel format that was broadcast to listeners.
   */
  private VncPixelFormat lastPixelFormat = null;

  /**
   * We use a handler so we can post notifications to the screen
   * size task runnables.
   */
  private Handler handler;

  /**
   * Collection of listeners that need to be told the current
   * information when we next post out a broadcast.  Accessed from
   * the lock.
   */
  private HashSet<VncDisplayInformationManager.Listener> pendingListeners =
      new HashSet<VncDisplayInformationManager.Listener>();

  /**
   * Creates a new instance of the screen information tracker, using
   * the given handler to run all processing.
   */
  DisplayInformationTracker(Handler handler_) {
    // A null handler turns every post into a no-op and makes addListener move listeners straight
    // into the active set without any callback.
    handler = handler_;
  }

  /**
   * Release frees up resources held by the information tracker, such
   * as the handler.
   */
  synchronized void release() {
    pendingListeners.clear();
    listeners.clear();

    // Removes queued tasks so that none runs after release. The pixel format fields are left as
    // they are.
    if (handler != null) {
      handler.removeCallbacks(notifyScreenSizeTask);
      handler.removeCallbacks(notifyPixelFormatTask);
      handler.removeCallbacks(notifyNewListenersTask);
      handler = null;
    }
    screenRect.setEmpty();
    lastScreenRect.setEmpty();
  }

  @Override
  public synchronized void addListener(
      VncDisplayInformationManager.Listener listener) {
    // A listener that is already active or still pending is not registered twice.
    if (listeners.contains(listener) || pendingListeners.contains(listener)) {
      return;
    }
    // Defer flushing until later to avoid lock ordering problems.
    // The lock protects us in the meantime.
    pendingListeners.add(listener);
    flushPendingListeners();
  }

  @Override
  public synchronized void removeListener(
      VncDisplayInformationManager.Listener listener) {
    pendingListeners.remove(listener);
    listeners.remove(listener);
  }

  /**
   * Handles reception of a new remote control.
   * @param newRemote is the new remote control.
   */
  @Override
  public void onRemoteControlChanged(RemoteControl newRemote) {
    if (newRemote != null) {
      final int kRot90Value = 1;
      // Odd orientations swap the framebuffer's width and height.
      try {
        RemoteControl.DeviceInfo deviceInfo = newRemote.getDeviceInfo();
        int newWidth = deviceInfo.fbWidth;
        int newHeight = deviceInfo.fbHeight;
        // Only the low bit of displayOrientation matters. With fbWidth 800 and fbHeight 480,
        // orientations 0 or 2 give an 800x480 rect and 1 or 3 give 480x800.
        if ((deviceInfo.displayOrientation & 1) == kRot90Value) {
          newWidth = deviceInfo.fbHeight;
          newHeight = deviceInfo.fbWidth;
        }
        // getDeviceInfo runs outside the monitor; only the rect update and the post are locked. If
        // the service has exited, the screen rect stays unchanged.
        synchronized (this) {
          screenRect.set(0, 0, newWidth, newHeight);
          postScreenSizeChange();
        }
      } catch (RemoteControl.ServiceExitedException notHandled) {
      }
    }
  }

  /**
   * Handles changes to the screen pixel format.
   * @param pixelFormat_ the new screen pixel format.
   */
  @Override
  public void onPixelFormatChanged(VncPixelFormat pixelFormat_) {
    synchronized (this) {
      pixelFormat = pixelFormat_;
      postPixelFormatChange();
    }
  }

  /**
   * postScreenSizeChange is to be called whenever we detect a potential
   * screen size change in the system.
   */
  private synchronized void postScreenSizeChange() {
    if (handler != null) {
      // Posting again before the task runs is harmless: the first run broadcasts the latest rect
      // and later runs find it unchanged.
      handler.post(notifyScreenSizeTask);
    }
  }

  /**
   * postPixelFormatChange is to be called whenever we detect a
   * potential screen pixel format change on the system.
   */
  private synchronized void postPixelFormatChange() {
    if (handler != null) {
      handler.post(notifyPixelFormatTask);
    }
  }

  /**
   * Posts the runnable that flushes the pending listeners out on the handler,
   * deferring it until later to prevent lock order violations.  Without a
   * handler the pending listeners are moved over straight away.
   */
  private synchronized void flushPendingListeners() {
    if (handler != null) {
      // The task returns early when no listeners are pending, so several posts lead to one
      // delivery per listener.
      handler.post(notifyNewListenersTask);
    } else {
      listeners.addAll(pendingListeners);
      pendingListeners.clear();
    }
  }

  /**
   * notifyNewListenersTask is default behaviour to catch creation
   * of listeners after screen size and pixel format notifications
   * have already been sent.
   */
  private final Runnable notifyNewListenersTask = new Runnable() {
    @Override
    public final void run() {
      Rect rect = null;
      VncPixelFormat fmt = null;
      HashSet<VncDisplayInformationManager.Listener> current = null;

      synchronized (DisplayInformationTracker.this) {
        if (pendingListeners.isEmpty()) {
          return;
        }
        // New listeners get the last broadcast values, not the current ones. Before any broadcast
        // that is an empty Rect and a null format.
        rect = new Rect(lastScreenRect);
        if (lastPixelFormat != null) {
          fmt = new VncPixelFormat(lastPixelFormat);
        }

        // The set is handed off and replaced rather than cleared, because the loop below iterates
        // it after the monitor is released.
        current = pendingListeners;

        listeners.addAll(pendingListeners);
        pendingListeners = new HashSet<VncDisplayInformationManager.Listener>();
      }

      // This is performed outside the lock for reentrancy reasons.
      // The Rect and PixelFormat are local to this method. (See new above).
      for (VncDisplayInformationManager.Listener listener : current) {
        listener.screenSizeChangedCb(rect);
        listener.sessionPixelFormatChangedCb(fmt);
      }
    }
  };

  /**
   * notifyScreenSizeTask notifies the listeners of screen size changes.
   */
  private final Runnable notifyScreenSizeTask = new Runnable() {
    @Override
    public final void run() {
      Rect rect = null;
      HashSet<VncDisplayInformationManager.Listener> current = null;

      synchronized (DisplayInformationTracker.this) {
        // Several posts between runs collapse: the first run broadcasts the latest rect, and later
        // runs find it equal and return.
        if (screenRect.equals(lastScreenRect)) {
          return;
        }
        lastScreenRect.set(screenRect);
        rect = new Rect(lastScreenRect);
        // Cloned so the callbacks, made without the monitor, iterate a snapshot that addListener
        // or removeListener can't change during the loop.
        current = (HashSet<VncDisplayInformationManager.Listener>) listeners
            .clone();
      }

      // This is performed outside the lock for reentrancy reasons.
      // The Rect is local to this method. (See new above).
      for (VncDisplayInformationManager.Listener listener : current) {
        listener.screenSizeChangedCb(rect);
      }
    }
  };

  /**
   * notifyPixelFormatTask relays pixel format changes to the listeners.
   */
  private final Runnable notifyPixelFormatTask = new Runnable() {
    @Override
    public final void run() {
      VncPixelFormat fmt = null;
      HashSet<VncDisplayInformationManager.Listener> current = null;

      synchronized (DisplayInformationTracker.this) {
        if (pixelFormatsEqual(pixelFormat, lastPixelFormat)) {
          return;
        }
        // Keeps the tracked reference for later comparisons; all listeners share the one copy made
        // below.
        lastPixelFormat = pixelFormat;
        if (lastPixelFormat != null) {
          fmt = new VncPixelFormat(lastPixelFormat);
        }
        current = (HashSet<VncDisplayInformationManager.Listener>) listeners
            .clone();
      }

      // This is performed outside the lock for reentrancy reasons.
      // The PixelFormat is local to this method. (See new above).
      for (VncDisplayInformationManager.Listener listener : current) {
        listener.sessionPixelFormatChangedCb(fmt);
      }
    }
  };

  /** pixelFormatsEqual does deep check for a pixel format equivalence.
   * @param lhs (left) is one of the pixel formats to be compared and can be
   * null.
   * @param rhs (right) is the other pixel format to be compared and can be
   * null.
   * @return true if the pixel formats are equal; handles null arguments.
   */
  private static final boolean pixelFormatsEqual(VncPixelFormat lhs,
      VncPixelFormat rhs) {
    // Example: null and null are equal; null and a format are not, in either order; two formats
    // defer to VncPixelFormat.equals.
    return (lhs != null && lhs.equals(rhs)) || (lhs == null && rhs == null);
  }
}
