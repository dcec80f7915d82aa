/*
 * Integer codes for server states, held in a final class whose private constructor blocks
 * instantiation.
 */
package com.lantarex.vncserver.core;

public final class VncServerState {
    public final static int VNC_STATE_DISCONNECTED = 0;
    public final static int VNC_STATE_AWAITING_KEY = 1;
    public final static int VNC_STATE_GENERATING_KEY = 2;
    public final static int VNC_STATE_LISTENING = 3;
    public final static int VNC_STATE_CONNECTING = 4;
    public final static int VNC_STATE_CONNECTING_RELAY = 5;
    public final static int VNC_STATE_ACCEPTING = 6;
    public final static int VNC_STATE_ACCEPT_REMOTE_KEY = 7;
    public final static int VNC_STATE_AUTH = 8;
    public final static int VNC_STATE_REVERSE_AUTH = 9;
    public final static int VNC_STATE_SETUP = 10;
    public final static int VNC_STATE_HANDSHAKING = 11;
    public final static int VNC_STATE_RUNNING = 12;
    /**
     * Codes 50 to 53 form a separate band after the consecutive run from 0 to 12, and 100 stands
     * apart again, so any range test on these states must allow for the gaps.
     */
    public final static int VNC_STATE_ML_AWAITING_SERVER_DISPLAY_CONFIGURATION = 50;
    public final static int VNC_STATE_ML_AWAITING_CLIENT_DISPLAY_CONFIGURATION = 51;
    public final static int VNC_STATE_ML_AWAITING_SERVER_EVENT_CONFIGURATION = 52;
    public final static int VNC_STATE_ML_AWAITING_CLIENT_EVENT_CONFIGURATION = 53;
    public final static int VNC_STATE_EXITING = 100;

    private VncServerState() {
    }
}
