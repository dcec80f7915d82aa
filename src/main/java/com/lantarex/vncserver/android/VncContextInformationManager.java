/*
 * Tells the app what is on the phone's screen: the activity in front, the area it covers and its
 * flag bits, as a list delivered to each registered Listener whenever it changes. Listeners are
 * called in the order of their ListenerPriority. AccessibilityServiceProviders are told when the
 * information can only come from the accessibility service and that service is not enabled.
 * AutomotiveVncServer.getContextInformationManager hands out the implementation.
 */
package com.lantarex.vncserver.android;

import android.content.ComponentName;
import android.graphics.Rect;

import java.util.List;

public abstract class VncContextInformationManager {

    /** Receives the context information whenever it changes. */
    public interface Listener {
        /**
         * @param information One entry per item on screen.
         * @param flags Bits for the whole report: polled 1, synchronous 2, estimated 4.
         */
        void contextInformationChanged(List<CapturedContextInformation> information, int flags);
    }

    /** Order in which listeners are called. */
    public enum ListenerPriority {
        NORMAL
    }

    /** One item on screen. */
    public interface CapturedContextInformation {
        ComponentName getActivity();

        /** The item's area in display coordinates. */
        Rect getRect();

        /** Item bits: 1 for a system item (such as the keyguard). */
        int getFlags();
    }

    /** Told when the accessibility service must be enabled to get context information. */
    public interface AccessibilityServiceProvider {
        void accessibilityServiceRequired();
    }

    /** Adds a listener with priority NORMAL. */
    public abstract void addListener(Listener listener);

    /** Adds a listener, or moves it to the given priority if already added. */
    public abstract void addListener(Listener listener, ListenerPriority priority);

    public abstract void removeListener(Listener listener);

    public abstract void addAccessibilityServiceProvider(AccessibilityServiceProvider provider);

    public abstract void removeAccessibilityServiceProvider(AccessibilityServiceProvider provider);
}
