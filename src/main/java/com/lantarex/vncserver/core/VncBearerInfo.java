/*
 * Exposes a bearer's name, full name, description and version as plain strings.
 */
package com.lantarex.vncserver.core;

public interface VncBearerInfo {
    public String getName();
    public String getFullName();
    public String getDescription();
    public String getVersionString();
}
