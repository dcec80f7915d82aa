/*
 * What the session side gives VncServerCore and ExternalH264Encoder: the core's upcalls from the
 * native server (forwarded by its setDelegate methods) and the encoder's requests to the session.
 * AutomotiveVncServer implements it; each member is the AutomotiveVncServer handler of that event.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;
import android.os.Bundle;

import com.lantarex.mirrorlink.VNCAudioBlockingNotification;
import com.lantarex.mirrorlink.VNCClientDisplayConfiguration;
import com.lantarex.mirrorlink.VNCClientEventConfiguration;
import com.lantarex.mirrorlink.VNCDeviceStatus;
import com.lantarex.mirrorlink.VNCFramebufferBlockingNotification;
import com.lantarex.mirrorlink.VNCServerDisplayConfiguration;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncPixelFormat;

import java.nio.ByteBuffer;

/**
 * Collects in one type every call from the native core or the H.264 encoder into the session:
 * authentication and licence results, the viewer's size, scaling and encoding requests, MirrorLink
 * configuration, blocking and event mapping, extension traffic, connection status, teardown and
 * framebuffer access. Most members only report an event and return nothing. Seven answer the
 * caller: getInputSession, onRemoteFeatureCheckFailed, completeServerSetup, getState,
 * isWideScreen, customRemoteControlServiceRequest and getFramebufferBuffer. The core reaches these
 * through its setDelegate methods, so an implementation must be ready before the core is set up.
 */
interface ServerDelegate {
    Object getInputSession();

    void onRemoteTextReceived(byte[] encoded);

    void onServerKeyReceived(byte[] serverKey, byte[] signature);

    void onRfb3Authentication(byte[] userName, byte[] password);

    void onRfb3AuthenticationComplete(boolean success, boolean secure);

    void onDesktopSizeRequired(int width, int height);

    void requestScaling(int scaleWidth, int scaleHeight, boolean keepAspect);

    void onRemoteFeatureCheckSucceeded(int runtimeIndex, int result);

    boolean onRemoteFeatureCheckFailed(int runtimeIndex);

    void onLicenseExpired(byte[] serial);

    void onMissingFeatures(int[] features, boolean connectionTerminating);

    void sendSamsungRequest(String str);

    void onMlConnectionReceived(VNCServerDisplayConfiguration configuration);

    void onMlClientDisplayConfiguration(VNCClientDisplayConfiguration configuration,
            VNCServerEventConfiguration eventConfiguration);

    void onMlClientEventConfiguration(VNCClientEventConfiguration configuration);

    void onMlAudioBlockingNotification(VNCAudioBlockingNotification notification);

    void onMlFramebufferBlockingNotification(Rect rect,
            VNCFramebufferBlockingNotification notification);

    void onMlDeviceStatusSendRequired(VNCDeviceStatus status, VNCDeviceStatus defaultStatus);

    void onMlEventMappingRequest(int clientKeyCode, int serverKeyCode);

    void onMlResubmitContextInformation(int width, int height);

    void onMlFramebufferUnblocked();

    void notifyAcceptRequested(String address);

    void notifyListening(String address);

    void reportError(int errorCode);

    /**
     * Runs on the ServerThread under the core monitor before ServerInit; the session is then
     * prepared through ServerThread.prepareSession, or ended through ServerThread.abort if it
     * cannot start.
     */
    int completeServerSetup();

    int getState();

    void onExtensionEnabled(String extension, boolean active);

    void onExtensionMessage(String extension, byte[] data);

    /**
     * ServerThread.endSession calls this first, before the core is stopped and the pumps are
     * joined, so the connection and its helpers are still in place while it runs.
     */
    void onConnectionTearingDown();

    void onPixelFormatChanged(VncPixelFormat vncPixelFormat);

    void onSetEncodings(int[] encodings);

    boolean isWideScreen();

    void resetAsync();

    Bundle customRemoteControlServiceRequest(String name, Bundle payload) throws VncException;

    ByteBuffer getFramebufferBuffer();

    void onFrameWhileBlanked();

    void reblank();
}
