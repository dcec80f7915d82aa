/*
 * Stands in for the renderer's (com.lantarex.render) exception for a frame source that cannot
 * be drawn.
 */
package com.lantarex.render;

public class FrameException extends GrabException {
    public FrameException(String message) {
        super(message);
    }
}
