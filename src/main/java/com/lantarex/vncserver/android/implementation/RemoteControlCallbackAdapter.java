/*
 * Forwards RemoteControl standard and custom callbacks to one ClientEventListener, adding the
 * client id fixed at construction so the listener can tell which client each event belongs to.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.Bundle;
import android.os.RemoteControl;

// A class which adapts the standard and custom remote control callback interfaces
// into a single ClientEventListener interface
public class RemoteControlCallbackAdapter implements RemoteControl.ICallbacks, RemoteControl.ICustomCallbacks
{
    public interface ClientEventListener
    {
        public void onConnectionStatus(long clientId, int connectionState);
        public void onDeviceInfoChanged(long clientId);
        public void onFeatureStateChanged(long clientId, boolean readAuth, boolean writeAuth);
        public void onCustomCallback(long clientId, String requestId, Bundle response);
    }

    public RemoteControlCallbackAdapter(long clientId, ClientEventListener listener)
    {
        this.clientId = clientId;
        this.listener = listener;
    }

    // ICallbacks implementation
    public void connectionStatus(int status) { listener.onConnectionStatus(clientId, status); }
    public void deviceInfoChanged() { listener.onDeviceInfoChanged(clientId); }
    /**
     * authorizationChanged is reported as onFeatureStateChanged, passing its read and write flags
     * through unchanged.
     */
    public void authorizationChanged(boolean read, boolean write) { listener.onFeatureStateChanged(clientId, read, write); }

    // ICustomCallbacks implementation
    @Override
    public void customCallback(String requestId, Bundle response)
    {
        listener.onCustomCallback(clientId, requestId, response);
    }

    /**
     * Attached to every forwarded event.
     */
    private final long clientId;
    private final ClientEventListener listener;
}
