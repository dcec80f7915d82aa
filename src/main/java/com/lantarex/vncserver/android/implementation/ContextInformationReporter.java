/*
 * Collects context information (which activity is on screen, its area and flag bits) from one of
 * three sources and passes it to registered listeners. startReporting tries the RCS extension
 * first, then the activity monitor, then the accessibility service, and stops at the first that
 * starts; stopReporting stops all three. Each source builds a list of CapturedInfo and calls
 * dispatchContextInformation, which caches the last list and flags and notifies listeners only
 * when they change. Reporting starts once there is at least one listener and a RemoteControl. It
 * stops when the last listener leaves, the RemoteControl is lost or the reporter is released, and
 * all shared state is guarded by the lock object.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteControl;
import android.os.RemoteControl.ICustomCallbacks;

import com.lantarex.util.MultiValueMap;
import com.lantarex.util.SortedMultiValueMap;
import com.lantarex.vncserver.android.VncContextInformationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Obtains context information from the Remote Control Service, the activity
 * monitor or the accessibility service, using the first of these that is
 * available.
 */
class ContextInformationReporter extends VncContextInformationManager
    implements RemoteControlListener {

  private static final Logger LOG = Logger.getLogger("com.lantarex.serversdk");

  /**
   * Component reported instead of the real activity while the keyguard is shown. Both
   * monitor-based sources pair it with item flag 1, the same bit the RCS path sets for items
   * marked "system".
   */
  private static final ComponentName KEYGUARD_ACTIVITY =
      new ComponentName("android.uid.system",
      "com.android.internal.KeyguardView");

  /**
   * Contains a representation of the screen at a point in time.
   */
  private static class CapturedInfo implements CapturedContextInformation {

    /**
     * Holds one reported item and never changes it. The Rect is stored as given, so the monitor
     * sources pass their own copy. There is no equals override, so two instances are equal only
     * when they are the same object, which decides what dispatchContextInformation treats as a
     * change.
     */
    final ComponentName activity;
    final Rect rect;
    final int flags;

    private CapturedInfo(ComponentName activity, Rect rect, int flags) {
      this.activity = activity;
      this.rect = rect;
      this.flags = flags;
    }

    @Override
    public ComponentName getActivity() {
      return activity;
    }

    @Override
    public Rect getRect() {
      return rect;
    }

    @Override
    public int getFlags() {
      return flags;
    }
  }

  /**
   * Supplies the mapped display rectangle used as the area of every item that the two monitor
   * sources build.
   */
  private final AutomotiveVncServer screenInfo;

  /**
   * Monitor guarding the listeners, the sources and the cached information; monitor and
   * accessibility callbacks synchronize on it before touching shared state.
   */
  private final VncServerCore lock;

  /**
   * The component that we will call back on when we learn about the device
   * orientation.
   */
  public List<RotationListener> getRotationListeners() {
    // Rotation events reach ActivityMonitorSource, which re-reports with the current framebuffer
    // rect and does nothing unless it has been started.
    return Arrays.asList(activityMonitorSource);
  }

  /**
   * The component that we will call back on when the RCS is available.
   */
  public List<ICustomCallbacks> getRemoteCallbacks() {
    // Hands out the RcsSource so the RCS can deliver customCallback events; those are dropped
    // until enable() has succeeded.
    return Arrays.asList(rcsSource);
  }

  /**
   * Reports context information from the Remote Control Service.
   * Pre-condition: lock held.
   */
  private class RcsSource implements ICustomCallbacks {

    /** Whether the extension is currently enabled. */
    private boolean enabled;

    RcsSource() {
      enabled = false;
    }

    /**
     * Enables the extension by sending a request to the RCS.
     * @return True if enabled successfully.
     */
    public boolean enable() {
      // A null reply (no RemoteControl, service exited or an exception) counts the same as a
      // non-zero "err": enabled stays false and startReporting falls through to the activity
      // monitor.
      Bundle reply = sendEnableRequest(true);
      if (reply != null && reply.getInt("err") == 0) {
        enabled = true;
        return true;
      } else {
        LOG.info("RCS failed to enable context information reporting");
        return false;
      }
    }

    /**
     * Disables the extension by sending a request to the RCS.
     */
    public void disable() {
      // Sends a request only after a successful enable(), so stopReporting can call this whatever
      // source is in use.
      if (enabled) {
        sendEnableRequest(false);
        enabled = false;
      }
    }

    /**
     * Sends an enable/disable request to the RCS as a client.
     * @param enable True to enable, false to disable.
     * @return The response Bundle, or null on error.
     */
    private Bundle sendEnableRequest(final boolean enable) {
      // Reads the field once so that the null check and the request use the same reference.
      // onRemoteControlLost calls stopReporting before clearing the field, so the disable request
      // can still reach the service.
      RemoteControl rc = remoteControl;
      if (rc == null) {
        LOG.severe("Ignoring CI request for RCS due to null pointer");
        return null;
      }

      Bundle request = new Bundle();
      // The request carries version 1 and the enable flag, under the same extension tag that
      // customCallback later matches.
      request.putInt("v", 1);
      request.putBoolean("enable", enable);
      Bundle reply = null;
      // Any failure leaves reply null, which callers read as failure; nothing is rethrown.
      try {
        reply = rc.customClientRequest("com.lantarex.ciReporting", request);
      } catch (RemoteControl.ServiceExitedException ex) {
        LOG.info("RCS appears to have exited");
      } catch (Throwable ex) {
        LOG.log(Level.SEVERE, "Unexpected exception from RCS", ex);
      }
      return reply;
    }

    @Override
    public void customCallback(final String extensionTag, final Bundle payload) {
      // Callbacks for other extension tags are ignored.
      if (extensionTag.equals("com.lantarex.ciReporting")) {
        if (!enabled) {
          LOG.fine("RCS sent ci without being asked, ignoring");
          return;
        }
        ArrayList<CapturedContextInformation> items =
            new ArrayList<CapturedContextInformation>();
        // Each item is a Bundle with "area", "package", "class" and "system". For example, an item
        // with "system" true becomes a CapturedInfo with flags 1, and otherwise flags 0.
        for (Parcelable parcelable : payload.getParcelableArrayList("items")) {
          Bundle item = (Bundle) parcelable;
          Rect area = (Rect) item.getParcelable("area");
          ComponentName name = new ComponentName(item.getString("package"),
              item.getString("class"));
          int flags = 0;
          if (item.getBoolean("system")) {
            flags |= 1;
          }
          items.add(new CapturedInfo(name, area, flags));
        }
        // Callback-level bits: polled 1, synchronous 2, estimated 4. For example, polled and
        // estimated both true give 5.
        int flags = 0;
        if (payload.getBoolean("polled")) {
          flags |= 1;
        }
        if (payload.getBoolean("synchronous")) {
          flags |= 2;
        }
        if (payload.getBoolean("estimated")) {
          flags |= 4;
        }
        dispatchContextInformation(items, flags);
      }
    }

  };

  /**
   * Passes calls from the screen state monitor and activity monitor to the
   * correct place.
   * Pre-condition: lock held.
   */
  private class ActivityMonitorSource
      implements ActivityMonitor.ActivityListener, RotationListener,
          ScreenStateMonitor.ScreenStateListener {
    private final ScreenStateMonitor screenStateMonitor;
    private final ActivityMonitor activityMonitor;

    /** The most-recently reported activity. */
    private ComponentName activity;
    /** Whether the keyguard is being displayed. */
    private boolean keyguardShown;

    // True if initialisation succeeded.
    private boolean started = false;

    public ActivityMonitorSource(ScreenStateMonitor screenStateMonitor_,
        ActivityMonitor activityMonitor_) {
      screenStateMonitor = screenStateMonitor_;
      activityMonitor = activityMonitor_;
    }

    /**
     * Sets the source of context information to the activity monitor, if it is
     * available.
     * @return True if the activity monitor is available.
     */
    public boolean start() {
      // When the activity monitor can't monitor, no listener is registered and started stays
      // false, so stop() and notifyChanged() do nothing.
      if (!activityMonitor.canMonitor()) {
        LOG.info("Activity monitor not available");
        return false;
      }
      started = true;
      // From here the activity monitor supplies the foreground activity and the screen state
      // monitor supplies the keyguard state.
      activityMonitor.addListener(this);
      screenStateMonitor.addListener(this);
      return true;
    }

    /**
     * Stops getting information from the activity monitor, if initialisation
     * was successful.
     */
    public void stop() {
      // Guarded so that stopReporting can call this whether or not this source was ever started.
      if (started) {
        activityMonitor.removeListener(this);
        screenStateMonitor.removeListener(this);
        started = false;
      }
    }

    private void notifyChanged() {
      if (!started) {
        return;
      }
      // The keyguard takes precedence over the last activity. With neither, nothing is dispatched,
      // so listeners see no update until the first activity report.
      ComponentName effectiveActivity;
      int flags;
      if (keyguardShown) {
        effectiveActivity = KEYGUARD_ACTIVITY;
        flags = 1;
      } else if (activity != null) {
        effectiveActivity = activity;
        flags = 0;
      } else {
        // No activity has been reported yet.
        return;
      }

      // Copies the display rect so the item holds its own Rect rather than the object the
      // server returns.
      Rect area = new Rect(screenInfo.getMappedDisplayRect());
      CapturedInfo info = new CapturedInfo(effectiveActivity, area, flags);
      ArrayList<CapturedContextInformation> infos =
          new ArrayList<CapturedContextInformation>(1);
      infos.add(info);
      // 5 sets the bits that the RCS path uses for polled (1) and estimated (4).
      int callbackFlags = 5;
      dispatchContextInformation(infos, callbackFlags);
    }

    @Override
    public void onActivityChanged(final ComponentName activity_) {
      // Activity changes are posted to the main thread and take the lock only there, while the
      // other callbacks lock on the calling thread. The activity is recorded even when the source
      // is not started, but notifyChanged then returns early.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (lock) {
            activity = activity_;
            notifyChanged();
          }
        }
      });
    }

    @Override
    public void onScreenStateChanged(boolean showingKeyguard) {
      synchronized (lock) {
        keyguardShown = showingKeyguard;
        notifyChanged();
      }
    }

    @Override
    public void onRotationChanged(int displayRotation) {
      synchronized (lock) {
        notifyChanged();
      }
    }

  }

  /**
   * Provides a feed of context information from the accessibility service.
   * Since we need to handle enabling and disabling the accessibility service,
   * this does a bit more than just pass on the information.
   * (and the decision on whether the accessibility service is required)
   * Pre-condition: lock held.
   */
  private class AccessibilitySource
      implements ContextInformationAccessibilityService.ContextInformationListener,
          ScreenStateMonitor.ScreenStateListener {

    private final ContextInformationAccessibilityService.ListenerEntry
        listenerEntry;
    private final ScreenStateMonitor monitor;
    /** The most-recently reported activity. */
    private ComponentName activity;
    /** Whether the keyguard is being displayed. */
    private boolean keyguardShown;
    // True if initialisation succeeded.
    private boolean started = false;

    /**
     * @param handler The handler on which the AccessibilityService callbacks
     *     will be delivered.
     */
    public AccessibilitySource(Handler handler,
        ScreenStateMonitor screenStateMonitor) {
      // Wraps this listener with the Handler on which accessibility callbacks are delivered.
      // start() and stop() register and unregister it through the service's static addListener and
      // removeListener.
      listenerEntry =
          new ContextInformationAccessibilityService.ListenerEntry(
          this, handler);
      monitor = screenStateMonitor;
    }

    /**
     * Attempts to set the source of the context information. It may take a
     * while before the information starts coming in, since it is on the other
     * side of a binder.
     * @return True if the source of information has been set.
     */
    public boolean start() {
      // Always returns true: registering only states interest, and information arrives once the
      // accessibility service calls back.
      started = true;
      ContextInformationAccessibilityService.addListener(listenerEntry);
      monitor.addListener(this);
      return true;
    }

    /**
     * Stops getting information from the accessibility service.
     */
    public void stop() {
      if (started) {
        monitor.removeListener(this);
        ContextInformationAccessibilityService.removeListener(listenerEntry);
        // Clearing the activity means that after a later start() an empty list is reported until
        // focus is reported again.
        activity = null;
        started = false;
      }
    }

    private void notifyChanged() {
      if (!started) {
        return;
      }
      ComponentName effectiveActivity;
      int flags;
      if (keyguardShown) {
        effectiveActivity = KEYGUARD_ACTIVITY;
        flags = 1;
      } else if (activity != null) {
        effectiveActivity = activity;
        flags = 0;
      } else {
        // No focused activity: report an empty list.
        ArrayList<CapturedContextInformation> infos =
            new ArrayList<CapturedContextInformation>();
        // Every accessibility report uses flags 4, the bit the RCS path sets for "estimated". An
        // empty list equals a cached empty list, so repeated empty reports with the same flags are
        // not re-sent.
        dispatchContextInformation(infos, 4);
        return;
      }

      Rect area = new Rect(screenInfo.getMappedDisplayRect());
      CapturedInfo info = new CapturedInfo(effectiveActivity, area, flags);
      ArrayList<CapturedContextInformation> infos =
          new ArrayList<CapturedContextInformation>(1);
      infos.add(info);
      dispatchContextInformation(infos, 4);
    }

    @Override
    public void onServiceStateChanged(final boolean enabled) {
      synchronized (lock) {
        if (!started) {
          return;
        }

        // A disabled service means the accessibility service is needed. Providers are notified
        // only on the change from not required to required, and when disabled the activity is
        // forgotten and an empty list is reported.
        setAccessibilityRequired(!enabled);

        if (!enabled) {
          activity = null;
          notifyChanged();
        }
      }
    }

    @Override
    public void onFocusChanged(final ComponentName focus) {
      synchronized (lock) {
        // A null focus leads to an empty list in notifyChanged, unless the keyguard is shown.
        activity = focus;
        notifyChanged();
      }
    }

    @Override
    public void onScreenStateChanged(boolean showingKeyguard) {
      synchronized (lock) {
        keyguardShown = showingKeyguard;
        notifyChanged();
      }
    }

  }

  /**
   * Tracks the remote control component.
   */
  private RemoteControl remoteControl;

  /** Used to obtain context information from the RCS. */
  private RcsSource rcsSource;

  /** Used to obtain context information from the activity monitor. */
  private ActivityMonitorSource activityMonitorSource;

  /** Used to obtain context information from the accessibility service. */
  private AccessibilitySource accessibilitySource;

  /** The most-recently reported context information. */
  private ArrayList<CapturedContextInformation> contextInformation;
  /** Flags of the most-recently reported context information. */
  private int contextFlags;

  /** Whether the accessibility service is required for context info. */
  private boolean accessibilityRequired;

  /**
   * Handler associated with the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Mapping from priority to registered listeners.
   */
  private final MultiValueMap<ListenerPriority, Listener> listeners =
      new SortedMultiValueMap<ListenerPriority, Listener>();

  /**
   * Providers to notify when the accessibility service is required; being a set, adding the same
   * provider twice keeps one entry.
   */
  private final HashSet<AccessibilityServiceProvider> accessibilityProviders =
      new HashSet<AccessibilityServiceProvider>();

  /**
   * All three sources are built here and share one ScreenStateMonitor; none of them runs until
   * startReporting.
   */
  ContextInformationReporter(AutomotiveVncServer screenInfo_,
      ScreenStateMonitor screenStateMonitor, ActivityMonitor activityMonitor,
      VncServerCore lock_, Handler handler) {
    screenInfo = screenInfo_;
    lock = lock_;
    rcsSource = new RcsSource();
    activityMonitorSource = new ActivityMonitorSource(screenStateMonitor,
        activityMonitor);
    accessibilitySource = new AccessibilitySource(handler, screenStateMonitor);
  }

  /**
   * Forgets about listeners and requirements.
   */
  void reset() {
    // Only empties the listener and provider sets; running sources and the cached information are
    // left as they are.
    synchronized (lock) {
      listeners.clear();
      accessibilityProviders.clear();
    }
  }

  /**
   * Stops reporting and forgets the RemoteControl, the listeners and the providers, so nothing
   * starts reporting again.
   */
  void release() {
    synchronized (lock) {
      stopReporting();
      remoteControl = null;
      reset();
    }
  }

  @Override
  public void addListener(Listener listener) {
    addListener(listener, ListenerPriority.NORMAL);
  }

  @Override
  public void addListener(Listener listener, ListenerPriority priority) {
    synchronized (lock) {
      // Measured before the re-registration below. Re-adding the only listener with a new priority
      // therefore does not restart reporting; it takes the second branch and receives the cached
      // information.
      boolean needStart = listeners.isEmpty();
      // Drop any existing registration before adding under the new priority.
      listeners.removeValue(listener);
      listeners.addValue(priority, listener);
      // Without a RemoteControl nothing starts here; onRemoteControlAvailable starts reporting
      // later if listeners remain.
      if (needStart && remoteControl != null) {
        startReporting();
      } else if (contextInformation != null && remoteControl != null) {
        // Already reporting: give the new listener the latest information.
        listener.contextInformationChanged(contextInformation,
            contextFlags);
      } // End if.
    } // End synchronised block
  }

  @Override
  public void removeListener(Listener listener) {
    synchronized (lock) {
      listeners.removeValue(listener);
      // Each source guards its own stop, so reaching this with nothing running has no effect
      // beyond clearing the cache.
      if (listeners.isEmpty()) {
        stopReporting();
      }
    }
  }

  @Override
  public void addAccessibilityServiceProvider(AccessibilityServiceProvider
      provider) {
    synchronized (lock) {
      // A provider added while the service is already required is told at once, because
      // setAccessibilityRequired notifies only on the transition.
      accessibilityProviders.add(provider);
      if (accessibilityRequired) {
        provider.accessibilityServiceRequired();
      }
    }
  }

  @Override
  public void removeAccessibilityServiceProvider(AccessibilityServiceProvider
      provider) {
    synchronized (lock) {
      accessibilityProviders.remove(provider);
    }
  }

  /**
   * Starts obtaining context information, using the first source that is
   * available.
   */
  private void startReporting() {
    // Order sets priority: RCS, then activity monitor, then accessibility. The first source that
    // starts returns, so only one of them runs at a time.
    LOG.info("Starting context information reporting");
    // Lean on the RCS if we can.
    if (rcsSource.enable()) {
      LOG.info("Using context information from the RCS");
      return;
    }

    // If we can't use the RCS, go with the activity monitor.
    if (activityMonitorSource.start()) {
      LOG.info("Using context information from the activity monitor");
      return;
    }

    // As a last resort we can try with the accessibility service.
    if (accessibilitySource.start()) {
      LOG.info("Using context information from the accessibility service");
      return;
    }

    LOG.warning("No context information source available");
  }

  /**
   * Stops obtaining context information from all sources.
   */
  private void stopReporting() {
    // Stops every source, each guarded by its own flag. Then it clears the cache so the next
    // dispatch always notifies, and drops the accessibility requirement.
    accessibilitySource.stop();
    activityMonitorSource.stop();
    rcsSource.disable();
    contextInformation = null;
    contextFlags = 0;
    accessibilityRequired = false;
  }

  /**
   * Dispatches context information to all listeners.
   * @param information The new context information.
   * @param flags The flags for the information.
   */
  private void dispatchContextInformation(final
      ArrayList<CapturedContextInformation> information, final int flags) {
    // Sends when nothing is cached, the list differs or the flags differ. ArrayList.equals
    // compares items with equals, and CapturedInfo keeps Object identity, so newly built items
    // always count as different while two empty lists match. Example: an empty list with flags 4
    // dispatched twice notifies listeners once.
    if (contextInformation == null || !information.equals(contextInformation)
        || flags != this.contextFlags) {
      // Send an update.
      for (Set<Listener> listenerSet : listeners.values()) {
        for (Listener listener : listenerSet) {
          listener.contextInformationChanged(information, flags);
        } // End inner loop
      } // End outer loop
    } // End if.
    // Cached even when nothing was sent, so addListener can hand a new listener the latest state.
    contextInformation = information;
    this.contextFlags = flags;
  }

  /**
   * Called by a source as the need for the accessibility service changes.
   * Posts out an accessibility service required notification if appropriate.
   * @param setRequired Whether the accessibility service is now required.
   */
  private void setAccessibilityRequired(final boolean setRequired) {
    // Example: false then true notifies every provider; true then true notifies none; true then
    // false clears the flag without any call.
    if (!accessibilityRequired && setRequired) {
      for (AccessibilityServiceProvider provider : accessibilityProviders) {
        provider.accessibilityServiceRequired();
      }
    }

    accessibilityRequired = setRequired;
  }

  @Override
  public void onRemoteControlAvailable(RemoteControl newRemote) {
    synchronized (lock) {
      // Stored before starting, because RcsSource.sendEnableRequest reads this field.
      remoteControl = newRemote;
      if (!listeners.isEmpty()) {
        startReporting();
      }
    }
  }

  @Override
  public void onRemoteControlLost() {
    synchronized (lock) {
      // Stops before clearing the field so that rcsSource.disable() can still send its disable
      // request.
      stopReporting();
      remoteControl = null;
    }
  }
}
