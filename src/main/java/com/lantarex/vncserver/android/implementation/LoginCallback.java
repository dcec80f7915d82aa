/*
 * Deferred task that reports the login outcome and whether the session is secure to the
 * application listener.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class LoginCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final boolean success;
    final boolean secure;

    LoginCallback(AutomotiveVncServer server, boolean success, boolean secure)
    {
        server.super();
        this.server = server;
        this.success = success;
        this.secure = secure;
    }

    @Override
    public void execute()
    {
        try
        {
            server.listener.loginCb(server, success, secure);
        }
        catch (RuntimeException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
            // If the listener fails with a runtime exception, the core gets a login response
            // with a null user and null password.
            server.core.provideAuth(null, null);
        }
    }
}
