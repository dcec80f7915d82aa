/*
 * The handle registerExtension gives the application for one extension: its name, the listener
 * told of its state and messages, whether the viewer has it enabled, and the id the native core
 * gave it for the current session.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;

class ExtensionImpl implements VncExtension {
    String name;
    VncExtensionListener listener;
    boolean enabled;
    int extensionId;
}
