/*
 * Receives custom callbacks from the remote control service and the outcome of a request to
 * restore the orientation lock.
 */
package com.lantarex.vncserver.android;

import android.os.Bundle;

public interface VncServerCallbackHandler {
    public void customRemoteControlServiceCb(String name, Bundle extras);

    public void restoreOrientationLockCb(boolean restoreRequested, int orientation);
}
