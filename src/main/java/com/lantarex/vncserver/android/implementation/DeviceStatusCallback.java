/*
 * Deferred task that holds an old and a new device status. Executing it hands both to
 * mirrorLinkListener, old first, to signal that a device status send is needed.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.mirrorlink.VNCDeviceStatus;

class DeviceStatusCallback extends AutomotiveVncServer.CallbackTask
{
    final AutomotiveVncServer server;
    final VNCDeviceStatus oldStatus;
    final VNCDeviceStatus newStatus;

    DeviceStatusCallback(AutomotiveVncServer server, VNCDeviceStatus oldStatus, VNCDeviceStatus newStatus)
    {
        server.super();
        this.server = server;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    @Override
    public void execute()
    {
        server.mirrorLinkListener.mlDeviceStatusSendNeededCb(oldStatus, newStatus);
    }
}
