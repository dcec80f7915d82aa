/*
 * Callbacks for a RemoteControl connection becoming available and being lost.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.RemoteControl;

public interface RemoteControlListener
{
    void onRemoteControlAvailable(RemoteControl remoteControl);
    void onRemoteControlLost();
}
