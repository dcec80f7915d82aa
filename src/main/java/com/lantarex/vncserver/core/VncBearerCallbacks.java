/*
 * Lets a bearer submit feature numbers for a check that answers true or false.
 */
package com.lantarex.vncserver.core;

public interface VncBearerCallbacks {
    public boolean localFeatureCheck(int featureNumbers[])
            throws VncException;
}
