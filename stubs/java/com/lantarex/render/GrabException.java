/*
 * Stands in for the renderer's (com.lantarex.render) base exception: drawing a frame into the
 * encoder's input surface failed.
 */
package com.lantarex.render;

public class GrabException extends Exception {
    public GrabException(String message) {
        super(message);
    }
}
