/*
 * Deferred task that logs an error code and exception, reports them to the application listener,
 * and then marks the connection as no longer tearing down.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class ErrorCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final int code;
    final Exception exception;

    ErrorCallback(AutomotiveVncServer server, int code, Exception exception)
    {
        server.super();
        this.server = server;
        this.code = code;
        this.exception = exception;
    }

    @Override
    public void execute()
    {
        AutomotiveVncServer.LOGGER.info("Error: code " + code + " exc: " + exception);
        try
        {
            // A runtime exception from the listener is caught and logged, so the flag reset below
            // still runs.
            server.listener.errorCb(server, code, exception);
        }
        catch (RuntimeException e)
        {
            AutomotiveVncServer.LOGGER.log(Level.SEVERE, "Caught exception from application: ", e);
        }
        server.connectionTearingDown.set(false);
    }
}
