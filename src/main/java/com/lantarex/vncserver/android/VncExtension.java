/*
 * Opaque handle to an extension registered with VncServer.registerExtension; the application
 * passes it back to sendExtensionMessage and receives it in its VncExtensionListener.
 */
package com.lantarex.vncserver.android;

public interface VncExtension {
}
