/*
 * Receives the session events of a VncServer on its Handler thread: listening, connecting,
 * connected, disconnected and failure, the accept request, authentication and login, key
 * generation and the viewer's key, the desktop size the viewer requires, and the result of a
 * remote control service check.
 */
package com.lantarex.vncserver.android;

public interface VncServerListener {
    public void listeningCb(VncServer server, String address);

    public void connectingCb(VncServer server);

    public void acceptRequested(VncServer server, String address);

    public void connectedCb(VncServer server, String remoteAddress);

    public void runningCb(VncServer server);

    public void disconnectedCb(VncServer server);

    public void errorCb(VncServer server, int errorCode, Exception exception);

    public void authCb(VncServer server, String userName, String credential);

    public void loginCb(VncServer server, boolean success, boolean secure);

    public void remoteKeyCb(VncServer server, byte[] keyId, byte[] remoteKey);

    public void keygenCb(VncServer server, byte[] keyData);

    public void desktopSizeRequested(VncServer server, int width, int height);

    public void remoteControlAvailableCb(VncServer server, int errorCode);
}
