/*
 * Holds the bit-flag constants that describe a display: framebuffer behaviour, accepted pixel
 * formats and resize factors. Each constant in a group is one distinct bit, so a capability set is
 * built by OR-ing constants into a single int and tested with AND. The NONE values are zero and
 * stand for an empty set. The class is abstract and has nothing but constants, so a subclass such
 * as VNCClientDisplayConfiguration can use the names without a prefix and keep the combined masks
 * in its own int fields.
 */
package com.lantarex.mirrorlink;

/*
 * This should not be instantiated.
 */
public abstract class DisplayConfiguration {

    /* Framebuffer configuration flags. */
    public static final int FRAMEBUFFER_CONFIGURATION_SERVERSIDE_ORIENTATION_SWITCH 
        = 0x00000001;
    /**
     * Framebuffer flags use the low six bits, 0x01 to 0x20; for example 0x05 is the serverside
     * orientation switch plus upscaling.
     */
    public static final int FRAMEBUFFER_CONFIGURATION_SERVERSIDE_ROTATION
        = 0x00000002;
    public static final int FRAMEBUFFER_CONFIGURATION_UPSCALING 
        = 0x00000004;
    public static final int FRAMEBUFFER_CONFIGURATION_DOWNSCALING 
        = 0x00000008;
    public static final int FRAMEBUFFER_CONFIGURATION_REPLACE_EMPTY_UPDATES
        = 0x00000010;
    public static final int FRAMEBUFFER_CONFIGURATION_SUPPORTS_FRAMEBUFFER_ALTERNATIVE_TEXT
        = 0x00000020;

    /* Pixel format support flags. */
    public static final int PIXELFORMAT_SUPPORT_NONE
        = 0x00000000;

    /**
     * Pixel format bits are spread out: 32-bit formats at 0x01 to 0x100, 24-bit at 0x8000, 16-bit
     * from 0x10000 to 0x800000, and grayscale above that. Because NONE is zero, it must be
     * compared with == and cannot be tested with AND.
     */
    public static final int PIXELFORMAT_SUPPORT_ARGB888_32
        = 0x00000001;

    public static final int PIXELFORMAT_SUPPORT_ANY_32
        = 0x00000080;

    public static final int PIXELFORMAT_SUPPORT_RGB888_32
        = 0x00000100;

    public static final int PIXELFORMAT_SUPPORT_ANY_24 
        = 0x00008000;

    public static final int PIXELFORMAT_SUPPORT_RGB565_16 
        = 0x00010000;

    public static final int PIXELFORMAT_SUPPORT_RGB555_16 
        = 0x00020000;

    public static final int PIXELFORMAT_SUPPORT_RGB444_16
        = 0x00040000;

    public static final int PIXELFORMAT_SUPPORT_RGB_343_16
        = 0x00080000;

    public static final int PIXELFORMAT_SUPPORT_ANY_16
        = 0x00800000;

    public static final int PIXELFORMAT_SUPPORT_GRAYSCALE_16
        = 0x01000000;

    public static final int PIXELFORMAT_SUPPORT_GRAYSCALE_8
        = 0x02000000;

    /* Resize factor flags. */
    public static final int RESIZE_FACTOR_NONE = 0x00000000;
    /**
     * Each ratio is its own bit, so several can be offered at once; for example RESIZE_FACTOR_1_2
     * | RESIZE_FACTOR_1_4 is 0x0000000A.
     */
    public static final int RESIZE_FACTOR_1_1 = 0x00000001;
    public static final int RESIZE_FACTOR_1_2 = 0x00000002;
    public static final int RESIZE_FACTOR_1_3 = 0x00000004;
    public static final int RESIZE_FACTOR_1_4 = 0x00000008;
    public static final int RESIZE_FACTOR_1_5 = 0x00000010;
    public static final int RESIZE_FACTOR_1_6 = 0x00000020;
    public static final int RESIZE_FACTOR_1_8 = 0x00000040;
    public static final int RESIZE_FACTOR_1_10 = 0x00000080;
    public static final int RESIZE_FACTOR_1_16 = 0x00000100;
    public static final int RESIZE_FACTOR_1_32 = 0x00000200;
    public static final int RESIZE_FACTOR_2_3 = 0x00000400;
    public static final int RESIZE_FACTOR_3_4 = 0x00000800;
}
