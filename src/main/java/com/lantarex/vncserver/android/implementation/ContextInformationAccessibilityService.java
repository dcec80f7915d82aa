/*
 * Publishes two facts to any number of listeners: whether the accessibility service is connected,
 * and the package and class of the latest accessibility event. The service instance writes static
 * state (component, enabled) under one static lock. Each change is posted as a Runnable to every
 * listener's own Handler, so callbacks run on the listener's thread and never under the lock.
 * Listeners are held only weakly, and entries whose referents were collected are pruned on the
 * next notification. A newly added listener is sent the current enabled flag at once and, if one
 * is known, the last component.
 */
package com.lantarex.vncserver.android.implementation;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.logging.Logger;

public class ContextInformationAccessibilityService extends AccessibilityService
{
    /**
     * Both methods are called from Runnables posted to the Handler in the listener's
     * ListenerEntry, never on the thread that caused the change.
     */
    public interface ContextInformationListener
    {
        public void onServiceStateChanged(boolean enabled);
        public void onFocusChanged(ComponentName topComponent);
    }

    /**
     * Pairs a callback with the Handler its notifications are posted to. The registry keeps only a
     * weak reference to this object, so the caller must hold it strongly for as long as it wants
     * callbacks.
     */
    public static class ListenerEntry
    {
        public ListenerEntry(ContextInformationListener callback, Handler handler)
        {
            this.callback = callback;
            this.handler = handler;
        }
        public ContextInformationListener getCallback()
        {
            return callback;
        }
        public Handler getHandler()
        {
            return handler;
        }
        
        private final ContextInformationListener callback;
        private final Handler handler;
    }
    
    /**
     * Carries one enabled value captured at posting time, so each change is delivered with its own
     * value even if the static flag changes again before the Runnable runs.
     */
    private static class EnabledNotifier implements Runnable
    {
        public EnabledNotifier(ContextInformationListener callback, boolean enabled)
        {
            this.callback = callback;
            this.enabled = enabled;
        }

        public void run()
        {
            callback.onServiceStateChanged(enabled);   
        }
        
        private final ContextInformationListener callback;
        private final boolean enabled;
    }
    
    private static class ComponentNotifier implements Runnable
    {
        public ComponentNotifier(ContextInformationListener callback, ComponentName component)
        {
            this.callback = callback;
            this.component = component;
        }

        public void run()
        {
            callback.onFocusChanged(component);   
        }
        
        private final ContextInformationListener callback;
        private final ComponentName component;
    }
    
    /**
     * WeakReference does not override equals, so the set compares by identity: adding the same
     * entry twice stores two references and that listener is notified twice per change.
     */
    private static final HashSet<WeakReference<ListenerEntry> > listeners= new HashSet<WeakReference<ListenerEntry>>();
    private static ComponentName component = null;
    private static boolean enabled = false;
    /**
     * Guards listeners, component and enabled; getLiveListeners changes the set and relies on its
     * caller holding this lock.
     */
    private static Object lock = new Object();

    public static void addListener(ListenerEntry listener)
    {
        final ComponentName currentComponent;
        final boolean currentEnabled;
        synchronized (lock)
        {
            listeners.add(new WeakReference<ListenerEntry>(listener));
            logger.info("Accessibility service adding listener");
            currentComponent = component;
            currentEnabled = enabled;
        }
        // Posting happens outside the lock, from values copied inside it; the enabled state is
        // always replayed, the component only if an event has been seen since the last unbind.
        listener.getHandler().post(new EnabledNotifier(listener.getCallback(), currentEnabled));
        if (null == currentComponent)
        {
            // nothing more to do
            return;
        }
        listener.getHandler().post(new ComponentNotifier(listener.getCallback(), currentComponent));
    }

    public static void removeListener(ListenerEntry listener)
    {
        synchronized(lock)
        {
            HashSet<WeakReference<ListenerEntry> > stale = new HashSet<WeakReference<ListenerEntry> >();
            for (WeakReference<ListenerEntry> weak_listener: listeners)
            {
                ListenerEntry l = weak_listener.get();
                // A null argument matches every entry and empties the set; otherwise only
                // references to this exact entry go, and references already cleared by the
                // collector are left for getLiveListeners.
                if (null != listener && l != listener)
                {
                    // just removing one listener
                    continue;
                }
                stale.add(weak_listener);
                logger.info("Accessibility service removing listener");
            }
            // Removal waits until after the loop because changing a HashSet during a for-each over
            // it throws ConcurrentModificationException.
            listeners.removeAll(stale);
        }
    }

    // find and remove all the expired entries from the set of listeners
    // return the set of valid listeners
    private static HashSet<ListenerEntry> getLiveListeners()
    {
        HashSet<ListenerEntry> live = new HashSet<ListenerEntry>();
        HashSet<WeakReference<ListenerEntry> > dead = new HashSet<WeakReference<ListenerEntry> >();
        for (WeakReference<ListenerEntry> weak_listener : listeners)
        {
            ListenerEntry l = weak_listener.get();
            if (null == l)
            {
                dead.add(weak_listener);
                logger.info("Accessibility service removing lost listener");
                continue;
            }
            live.add(l);
        }
        listeners.removeAll(dead);
        return live;
    }
    
    private static void notifyComponentChanged(ComponentName component)
    {
        final HashSet<ListenerEntry> live;
        synchronized (lock)
        {
            // The component is stored before the snapshot, so a listener added at the same moment
            // is either in the snapshot or reads the new value itself in addListener.
            ContextInformationAccessibilityService.component = component;
            live = getLiveListeners();
        }
        for (ListenerEntry l: live)
        {
            l.getHandler().post(new ComponentNotifier(l.getCallback(), component));
        }
    }
    
    private static void notifyEnabledChanged(boolean enabled)
    {
        final HashSet<ListenerEntry> live;
        synchronized (lock)
        {
            ContextInformationAccessibilityService.enabled = enabled;
            live = getLiveListeners();
        }
        for (ListenerEntry l: live)
        {
            l.getHandler().post(new EnabledNotifier(l.getCallback(), enabled));
        }
    }
    
    private static void clearComponent()
    {
        synchronized (lock)
        {
            ContextInformationAccessibilityService.component = null;
        }
    }
    
    @Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();
        logger.info("Accessibility service connected");
        // Every registered listener is told the service is now enabled.
        notifyEnabledChanged(true); 
    }
    
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        if (null == event)
        {
            return;
        }
        CharSequence packageName = event.getPackageName();
        CharSequence className = event.getClassName();
        // Events lacking a package or class name cannot form a ComponentName and are dropped.
        if (null == packageName || null == className)
        {
            return;
        }
        // Ignore plain View events coming from this package
        if (packageName.equals(getPackageName()) && className.equals(View.class.getCanonicalName()))
        {
            return;
        }
        // The event type is not checked, so the stored component follows the source of whatever
        // event came last.
        notifyComponentChanged(new ComponentName(packageName.toString(), className.toString()));
    }

    @Override
    public void onInterrupt()
    {
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        logger.info("Accessibility service unbound");
        // The component is cleared first so listeners added after unbinding get only the disabled
        // state and no stale component.
        clearComponent();
        notifyEnabledChanged(false);
        return super.onUnbind(intent);
    }
    
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
}
