/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.lantarex.vncserver.android.implementation;

public interface Marker
{
}
