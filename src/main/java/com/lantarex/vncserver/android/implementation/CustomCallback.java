/*
 * Deferred task that passes a named custom call and its Bundle of extras to the server's
 * callbackHandler, without reading either value.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.Bundle;

class CustomCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final String callbackName;
    final Bundle extras;

    CustomCallback(AutomotiveVncServer server, String callbackName, Bundle extras)
    {
        server.super();
        this.server = server;
        this.callbackName = callbackName;
        this.extras = extras;
    }

    @Override
    public void execute()
    {
        server.callbackHandler.customRemoteControlServiceCb(callbackName, extras);
    }
}
