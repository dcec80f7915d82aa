/*
 * Describes one available remote control service: whether it can inject motion events and key
 * events. Instances come from VncServer.getRemoteControlInfo.
 */
package com.lantarex.vncserver.android;

public interface VncRemoteControlInfo {
    public boolean getMotionInjectionSupport();

    public boolean getKeyInjectionSupport();
}
