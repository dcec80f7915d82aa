/*
 * Receives the outcome of a remote feature check added with VncServer.addRemoteFeatureCheck; the
 * handle is the value that call returned. remoteFeatureCheckFailed returns what the server
 * passes back to the core.
 */
package com.lantarex.vncserver.android;

public interface VncRemoteFeatureCheckListener {
    public void remoteFeatureCheckSucceeded(VncServer server, int handle, int result);

    public boolean remoteFeatureCheckFailed(VncServer server, int handle);
}
