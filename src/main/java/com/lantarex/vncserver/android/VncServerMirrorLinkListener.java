/*
 * Receives the MirrorLink handshake and session messages that the application answers itself:
 * the viewer's display and event configurations, device status requests, audio and framebuffer
 * blocking notifications and event mapping requests.
 */
package com.lantarex.vncserver.android;

import android.graphics.Rect;

import com.lantarex.mirrorlink.VNCAudioBlockingNotification;
import com.lantarex.mirrorlink.VNCClientDisplayConfiguration;
import com.lantarex.mirrorlink.VNCClientEventConfiguration;
import com.lantarex.mirrorlink.VNCDeviceStatus;
import com.lantarex.mirrorlink.VNCFramebufferBlockingNotification;
import com.lantarex.mirrorlink.VNCServerDisplayConfiguration;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;

import java.util.Map;

/**
 * Each callback carries MirrorLink message objects that the application answers through the
 * matching VncServer ml* methods.
 */
public interface VncServerMirrorLinkListener {
    /**
     * The server answers with its own VNCServerDisplayConfiguration through
     * VncServer.mlSendServerDisplayConfiguration.
     */
    public void mlConnectionReceivedCb(VNCServerDisplayConfiguration configuration);

    public void mlClientDisplayConfigurationReceivedCb(
            VNCClientDisplayConfiguration clientDisplayConfiguration,
            VNCServerEventConfiguration eventConfiguration);

    public void mlClientEventConfigurationReceivedCb(
            VNCClientEventConfiguration clientEventConfiguration, Map<Integer, Integer> mappings);

    /**
     * Gives both the old and the new status, so the listener can send just what changed through
     * mlSendDeviceStatus.
     */
    public void mlDeviceStatusSendNeededCb(VNCDeviceStatus oldStatus, VNCDeviceStatus newStatus);

    public void mlAudioBlockingNotificationReceivedCb(
            VNCAudioBlockingNotification notification);

    public void mlFramebufferBlockingNotificationReceivedCb(Rect rect,
            VNCFramebufferBlockingNotification notification);

    /**
     * The reply goes back through VncServer.mlSendEventMappingRequestReply with this
     * clientKeyCode.
     */
    public void mlEventMappingRequestReceivedCb(int clientKeyCode, int serverKeyCode);
}
