/*
 * Told when the display orientation has changed and when the server needs the application to
 * change it.
 */
package com.lantarex.vncserver.android;

public interface VncServerOrientationListener {
    public void displayOrientationChangedCb(int orientation);

    public void displayOrientationChangeNeededCb(int orientation);
}
