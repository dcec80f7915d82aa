/*
 * Stands in for the renderer's (com.lantarex.render) exception for a surface or context that
 * cannot be used.
 */
package com.lantarex.render;

public class RenderException extends GrabException {
    public RenderException(String message) {
        super(message);
    }
}
