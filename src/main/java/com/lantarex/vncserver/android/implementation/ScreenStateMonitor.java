/*
 * Reports to listeners whether the screen is off or locked, but only while remote control is
 * available and at least one listener exists. A receiver for screen-off, screen-on and
 * user-present broadcasts is registered only when both conditions hold. Each event recomputes the
 * state from PowerManager and KeyguardManager rather than from the intent.
 */
package com.lantarex.vncserver.android.implementation;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.RemoteControl;

import java.util.HashSet;

/* Tracks whether the screen is off or locked and notifies listeners while
 * remote control is available.
 */
public class ScreenStateMonitor implements RemoteControlListener {
    public interface ScreenStateListener {
        void onScreenStateChanged(boolean locked);
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // The intent's action is not examined; the state is read afresh.
            notifyListeners();
        }
    }
    private Context context;
    private KeyguardManager keyguardManager;
    private PowerManager powerManager;
    private IntentFilter intentFilter;
    private ScreenStateReceiver receiver;
    private HashSet<ScreenStateListener> listeners = new HashSet<ScreenStateListener>();
    private boolean controlAvailable;

    ScreenStateMonitor(Context context) {
        this.context = context;

        keyguardManager = (KeyguardManager)this.context.getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
    }

    /**
     * Unregisters and drops all listeners; a later addListener registers again if control is
     * available.
     */
    synchronized void stop() {
        unregisterReceiver();
        listeners.clear();
    }

    synchronized void addListener(ScreenStateListener listener) {
        boolean wasEmpty = listeners.isEmpty();
        listeners.add(listener);
        // The first listener triggers registration, which notifies everyone, including it; later
        // listeners get the current state directly, and nothing is sent while control is
        // unavailable.
        if (wasEmpty && controlAvailable) {
            registerReceiver();
        } else if (controlAvailable) {
            listener.onScreenStateChanged(isScreenLocked());
        }
    }

    synchronized void removeListener(ScreenStateListener listener) {
        listeners.remove(listener);
        // Removing the last listener stops broadcasts, even if control is still available.
        if (listeners.isEmpty()) {
            unregisterReceiver();
        }
    }

    private void registerReceiver() {
        // The null check keeps the receiver from being registered twice.
        if (receiver == null) {
            receiver = new ScreenStateReceiver();
            context.registerReceiver(receiver, intentFilter);
            // Sends the current state right away, since no broadcast arrives until the screen
            // state changes.
            notifyListeners();
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void notifyListeners() {
        boolean locked = isScreenLocked();
        for (ScreenStateListener listener : listeners) {
            listener.onScreenStateChanged(locked);
        }
    }

    @Override
    public synchronized void onRemoteControlAvailable(RemoteControl remote) {
        controlAvailable = true;
        // With no listeners, registration waits for the first addListener.
        if (!listeners.isEmpty()) {
            registerReceiver();
        }
    }

    @Override
    public synchronized void onRemoteControlLost() {
        controlAvailable = false;
        // Listeners are kept, so they resume getting updates once control returns.
        unregisterReceiver();
    }

    public boolean isScreenLocked() {
        // True when the screen is off or the keyguard restricts input, so a dark but unlocked
        // screen also counts as locked.
        return !powerManager.isScreenOn() || keyguardManager.inKeyguardRestrictedInputMode();
    }
}
