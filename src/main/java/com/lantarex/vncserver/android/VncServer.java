/*
 * The public face of the server SDK: an application creates a server (AutomotiveVncServer),
 * licenses it, lets it listen or connect over a bearer, and drives the session and its MirrorLink
 * messages through these methods; events come back through the listeners given to the server.
 */
package com.lantarex.vncserver.android;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;

import com.lantarex.mirrorlink.VNCContextInformation;
import com.lantarex.mirrorlink.VNCDeviceStatus;
import com.lantarex.mirrorlink.VNCFramebufferBlockingNotification;
import com.lantarex.mirrorlink.VNCServerDisplayConfiguration;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;
import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerInfo;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncLicenseNotValidException;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Every method here is abstract, so all behaviour belongs to the subclass the application is
 * given; the declared exceptions are the only failure contract this class itself fixes.
 */
public abstract class VncServer {
    public abstract void destroy();

    public abstract void reset();

    /**
     * The overload without the flag leaves the choice of waiting for a flush to the
     * implementation.
     */
    public abstract void reset(boolean waitForFlush);

    public abstract void bell() throws VncException;

    public abstract int getState();

    public abstract boolean isConnectionTearingDown();

    public abstract void listen(int port) throws VncException;

    /**
     * The encoder must implement the whole VncH264Encoder contract, including
     * getNearestSupportedResolution returning a VncSizeInt, since the server may query resolutions
     * before calling startEncoder.
     */
    public abstract void setH264Encoder(VncH264Encoder h264Encoder, boolean debugModeEnabled)
            throws VncException;

    public abstract void connect(String address, int port) throws VncException;

    /**
     * VncCommandString decodes Base64 values in the URL-safe alphabet, so a value containing '/'
     * does not get through its parser; use '-' and '_' instead.
     */
    public abstract void connect(VncCommandString cmd) throws VncException;

    public abstract void accept(boolean ok) throws VncException;

    public abstract void setDesktopName(String name);

    public abstract void generateKey(int keySize) throws VncException;

    public abstract void setKey(byte[] keyPair) throws VncException;

    public abstract byte[] getServerSignature();

    public abstract void acceptRemoteKey(boolean ok) throws VncException;

    public abstract void setEncryption(int encrType) throws VncException;

    public abstract int getEncryption();

    public abstract void setAuthentication(int authType) throws VncException;

    public abstract int getAuthentication();

    /**
     * The name string is only resolved at run time, so a wrong or non-bearer class name cannot be
     * caught by the compiler.
     */
    public abstract void addBearer(String bearerName, String className);

    /**
     * The bound Class<? extends VncBearer> lets the compiler reject non-bearer classes; the
     * built-in TCP bearers report themselves as "L" and "C" in getBearerInfo.
     */
    public abstract void addBearer(String bearerName, Class<? extends VncBearer> bearerClass);

    public abstract Enumeration<VncBearerInfo> getBearerInfo();

    public abstract void authenticate(boolean ok) throws VncException;

    public abstract void login(String username, String password) throws VncException;

    public abstract void freeze(boolean freeze) throws VncException;

    public abstract void enableFeature(int feature, boolean enable);

    public abstract String getVersionString();

    public abstract void setUserData(Object userData);

    public abstract Object getUserData();

    public abstract void injectKeyEvent(KeyEvent ev);

    public abstract Bundle customRemoteControlServiceRequest(String name, Bundle payload)
            throws VncException;

    public abstract String getBluetoothAdapterAddress();

    /**
     * The returned handle is the value to pass to sendExtensionMessage, and the same handle
     * reaches the VncExtensionListener, so a listener can tell several extensions apart.
     */
    public abstract VncExtension registerExtension(String name, VncExtensionListener handler)
            throws VncException;

    /**
     * Only payload[payloadOffset .. payloadOffset + payloadLength) is the message, matching the
     * data, offset and length that extensionMessageReceived hands the listener.
     */
    public abstract void sendExtensionMessage(
            VncExtension extension, byte[] payload, int payloadOffset, int payloadLength)
            throws VncException;

    public abstract void checkRemoteControlAvailable() throws VncException;

    public abstract List<VncRemoteControlInfo> getRemoteControlInfo() throws VncException;

    /**
     * remoteControl is meant to be one of the VncRemoteControlInfo entries from
     * getRemoteControlInfo; the boolean sets or clears the blacklisting.
     */
    public abstract void blacklistRemoteControl(VncRemoteControlInfo remoteControl,
            boolean blacklist) throws VncException;

    /**
     * VncLicenseNotValidException is declared next to VncException, so a caller can catch the
     * invalid-license case in its own handler.
     */
    public abstract byte[] addLicense(String licenseText)
            throws VncLicenseNotValidException, VncException;

    public abstract void addLicenseFeature(int featureId, byte[] featureKey) throws VncException;

    public abstract void provideLicenseFeature(int featureId) throws VncException;

    /**
     * The returned int is the handle that both VncRemoteFeatureCheckListener callbacks receive,
     * letting one listener serve several checks.
     */
    public abstract int addRemoteFeatureCheck(int[] featureIds,
            VncRemoteFeatureCheckListener listener) throws VncException;

    public abstract void mlSendServerDisplayConfiguration(VNCServerDisplayConfiguration sdc)
            throws VncException;

    public abstract void mlSendServerEventConfiguration(VNCServerEventConfiguration sec)
            throws VncException;

    public abstract void mlRequestSendDeviceStatus() throws VncException;

    public abstract void mlSendDeviceStatus(VNCDeviceStatus deviceStatus) throws VncException;

    /**
     * Each pair ties a screen rectangle to the MirrorLink context information for that area.
     */
    public abstract void mlSetContextInformation(
            List<Pair<Rect, VNCContextInformation>> contextInformation) throws VncException;

    public abstract void mlSetContextInformationAndInvalidate(
            List<Pair<Rect, VNCContextInformation>> contextInformation) throws VncException;

    public abstract void mlSetEventMapping(Map<Integer, Integer> entries) throws VncException;

    public abstract Map<Integer, Integer> mlGetEventMapping() throws VncException;

    /**
     * Takes the client key code delivered by
     * VncServerMirrorLinkListener.mlEventMappingRequestReceivedCb to answer that request.
     */
    public abstract void mlSendEventMappingRequestReply(int clientKeyCode) throws VncException;

    public abstract void mlFrameBufferBlockingNotificationHandled() throws VncException;

    public abstract void mlFrameBufferBlockingNotificationHandled(
            VNCFramebufferBlockingNotification notification) throws VncException;

    /**
     * Uses the same notification type that mlFramebufferBlockingNotificationReceivedCb delivers to
     * the MirrorLink listener.
     */
    public abstract void mlTriggerFrameBufferBlockingNotification(
            VNCFramebufferBlockingNotification notification) throws VncException;

    public abstract VncOrientationManager getOrientationManager();

    public abstract VncContextInformationManager getContextInformationManager();

    public abstract VncDisplayInformationManager getDisplayInformationManager();

    /**
     * A listener that returns true from mlKeyEventReceived stops that key event from being
     * injected.
     */
    public abstract void mlRegisterKeyEventListener(VncMirrorLinkKeyEventListener listener);

    public abstract void mlUnregisterKeyEventListener(VncMirrorLinkKeyEventListener listener);

    public abstract void setRemoteControlServicePackage(String packageName);
}
