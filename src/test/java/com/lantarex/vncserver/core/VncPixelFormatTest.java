/*
 * VncPixelFormat's equality rule: true-colour formats compare every field, palette formats only
 * depth, bits per pixel and the true-colour flag, and equal formats hash alike.
 */
package com.lantarex.vncserver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class VncPixelFormatTest {
    @Test
    public void equalityDependsOnColourMode() {
        VncPixelFormat rgb = VncPixelFormat.RGB_888;
        VncPixelFormat pal = VncPixelFormat.PAL_8;
        assertEquals(rgb, new VncPixelFormat(24, 32, false, true, 16, 8, 0, 255, 255, 255));
        assertNotEquals(rgb, new VncPixelFormat(rgb).setBigEndianFlag(true));
        assertNotEquals(rgb, new VncPixelFormat(rgb).setBlueMax(127));
        assertEquals(pal, new VncPixelFormat(pal).setBigEndianFlag(true).setRedShift(3));
        assertEquals(pal.hashCode(), new VncPixelFormat(pal).setBigEndianFlag(true).setRedShift(3).hashCode());
        assertNotEquals(pal, new VncPixelFormat(pal).setDepth(7));
        assertNotEquals(pal, VncPixelFormat.RGB_332);
    }
}
