/*
 * Deferred task that turns the user name and credential bytes into Strings and passes them to the
 * application listener for checking.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class AuthCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final byte[] userName;
    final byte[] credential;

    AuthCallback(AutomotiveVncServer server, byte[] userName, byte[] credential)
    {
        server.super();
        this.server = server;
        this.userName = userName;
        this.credential = credential;
    }

    @Override
    public void execute()
    {
        try
        {
            // new String(byte[]) decodes with the platform default charset. A null array also
            // throws a NullPointerException, which the catch below turns into a rejection.
            server.listener.authCb(server, new String(userName), new String(credential));
        }
        catch (RuntimeException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
            // A failed listener call answers the core with false, so authentication is refused.
            server.core.acceptAuth(false);
        }
    }
}
