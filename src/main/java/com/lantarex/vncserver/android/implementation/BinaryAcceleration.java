/*
 * Asks a newly connected remote control service to switch on its accelerated (binary) framebuffer
 * path before the service is used. A service that does not know the request (null reply) has
 * nothing to switch on; a reply with a nonzero err is a failure, reported as
 * IllegalStateException.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteControl;

final class BinaryAcceleration {
    private BinaryAcceleration() {
    }

    static void enable(Context context, RemoteControl remoteControl)
            throws RemoteControl.ServiceExitedException {
        Bundle params = new Bundle();
        params.putInt("v", 1);
        params.putBoolean("enable", true);
        Bundle result = remoteControl.customClientRequest("com.lantarex.binaryAcceleration", params);
        if (result != null && result.getInt("err") != 0) {
            throw new IllegalStateException("binary acceleration failed: " + result.getInt("err"));
        }
    }
}
