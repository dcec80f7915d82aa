/*
 * Defines bit masks that describe which input events are supported: knob encoders, device keys,
 * multimedia keys, miscellaneous keys and pointer or touch features. Each group is meant for its
 * own int, so the same bit positions are reused across groups. For example, bit 0 is both
 * KNOB_KEY_SUPPORT_SHIFT_X_0 and DEVICE_KEY_SUPPORT_PHONE_CALL, so a mask only makes sense next to
 * the field it belongs to. Most values are single bits combined with OR. The pointer group also
 * packs multi-bit fields, a touch count and a pressure value, which are read with a MASK and SHIFT
 * pair.
 */
package com.lantarex.mirrorlink;

/*
 * This should not be instantiated.
 */
public abstract class EventConfiguration {

    /*
     * Knob key support flags (for each of the four encoders)
     */

    /* Flags for encoder 0: */
    public static final int KNOB_KEY_SUPPORT_SHIFT_X_0 = (1 << 0);
    /**
     * Each of the four encoders gets one byte with the same eight-bit layout, so the encoder-n
     * flag is the encoder-0 flag shifted left by 8*n; for example ROTATE_Z_0 is 1<<7 and
     * ROTATE_Z_2 is 1<<23.
     */
    public static final int KNOB_KEY_SUPPORT_SHIFT_Y_0 = (1 << 1);
    public static final int KNOB_KEY_SUPPORT_SHIFT_XY_0 = (1 << 2);
    public static final int KNOB_KEY_SUPPORT_PUSH_Z_0 = (1 << 3);
    public static final int KNOB_KEY_SUPPORT_PULL_Z_0 = (1 << 4);
    public static final int KNOB_KEY_SUPPORT_ROTATE_X_0 = (1 << 5);
    public static final int KNOB_KEY_SUPPORT_ROTATE_Y_0 = (1 << 6);
    public static final int KNOB_KEY_SUPPORT_ROTATE_Z_0 = (1 << 7);

    /* Flags for encoder 1: */
    public static final int KNOB_KEY_SUPPORT_SHIFT_X_1 = (1 << 8);
    public static final int KNOB_KEY_SUPPORT_SHIFT_Y_1 = (1 << 9);
    public static final int KNOB_KEY_SUPPORT_SHIFT_XY_1 = (1 << 10);
    public static final int KNOB_KEY_SUPPORT_PUSH_Z_1 = (1 << 11);
    public static final int KNOB_KEY_SUPPORT_PULL_Z_1 = (1 << 12);
    public static final int KNOB_KEY_SUPPORT_ROTATE_X_1 = (1 << 13);
    public static final int KNOB_KEY_SUPPORT_ROTATE_Y_1 = (1 << 14);
    public static final int KNOB_KEY_SUPPORT_ROTATE_Z_1 = (1 << 15);

    /* Flags for encoder 2: */
    public static final int KNOB_KEY_SUPPORT_SHIFT_X_2 = (1 << 16);
    public static final int KNOB_KEY_SUPPORT_SHIFT_Y_2 = (1 << 17);
    public static final int KNOB_KEY_SUPPORT_SHIFT_XY_2 = (1 << 18);
    public static final int KNOB_KEY_SUPPORT_PUSH_Z_2 = (1 << 19);
    public static final int KNOB_KEY_SUPPORT_PULL_Z_2 = (1 << 20);
    public static final int KNOB_KEY_SUPPORT_ROTATE_X_2 = (1 << 21);
    public static final int KNOB_KEY_SUPPORT_ROTATE_Y_2 = (1 << 22);
    public static final int KNOB_KEY_SUPPORT_ROTATE_Z_2 = (1 << 23);

    /* Flags for encoder 3: */
    public static final int KNOB_KEY_SUPPORT_SHIFT_X_3 = (1 << 24);
    public static final int KNOB_KEY_SUPPORT_SHIFT_Y_3 = (1 << 25);
    public static final int KNOB_KEY_SUPPORT_SHIFT_XY_3 = (1 << 26);
    public static final int KNOB_KEY_SUPPORT_PUSH_Z_3 = (1 << 27);
    public static final int KNOB_KEY_SUPPORT_PULL_Z_3 = (1 << 28);
    public static final int KNOB_KEY_SUPPORT_ROTATE_X_3 = (1 << 29);
    public static final int KNOB_KEY_SUPPORT_ROTATE_Y_3 = (1 << 30);
    /**
     * 1 << 31 sets the sign bit, so this constant is 0x80000000, which is Integer.MIN_VALUE. A
     * knob mask with this bit set is negative, and shifting it right with >> copies the sign bit
     * into the upper bits, while >>> does not.
     */
    public static final int KNOB_KEY_SUPPORT_ROTATE_Z_3 = (1 << 31);

    /* Device keys. */
    public static final int DEVICE_KEY_SUPPORT_PHONE_CALL = (1 << 0);
    public static final int DEVICE_KEY_SUPPORT_PHONE_END = (1 << 1);
    public static final int DEVICE_KEY_SUPPORT_SOFT_LEFT = (1 << 2);
    public static final int DEVICE_KEY_SUPPORT_SOFT_MIDDLE = (1 << 3);
    public static final int DEVICE_KEY_SUPPORT_SOFT_RIGHT = (1 << 4);
    public static final int DEVICE_KEY_SUPPORT_APPLICATION = (1 << 5);
    public static final int DEVICE_KEY_SUPPORT_OK = (1 << 6);
    public static final int DEVICE_KEY_SUPPORT_DELETE = (1 << 7);
    public static final int DEVICE_KEY_SUPPORT_ZOOM_IN = (1 << 8);
    public static final int DEVICE_KEY_SUPPORT_ZOOM_OUT = (1 << 9);
    public static final int DEVICE_KEY_SUPPORT_CLEAR = (1 << 10);
    public static final int DEVICE_KEY_SUPPORT_FORWARD = (1 << 11);
    public static final int DEVICE_KEY_SUPPORT_BACKWARD = (1 << 12);
    public static final int DEVICE_KEY_SUPPORT_HOME = (1 << 13);
    public static final int DEVICE_KEY_SUPPORT_SEARCH = (1 << 14);
    public static final int DEVICE_KEY_SUPPORT_MENU = (1 << 15);
    /**
     * 0xffff covers exactly bits 0 to 15, the sixteen device-key flags above; a device key at bit
     * 16 or higher would fall outside it.
     */
    public static final int DEVICE_KEY_SUPPORT_ALL = 0xffff;

    /* Multimedia keys. */
    public static final int MULTIMEDIA_KEY_SUPPORT_PLAY = (1 << 0);
    public static final int MULTIMEDIA_KEY_SUPPORT_PAUSE = (1 << 1);
    public static final int MULTIMEDIA_KEY_SUPPORT_STOP = (1 << 2);
    public static final int MULTIMEDIA_KEY_SUPPORT_FORWARD = (1 << 3);
    public static final int MULTIMEDIA_KEY_SUPPORT_REWIND = (1 << 4);
    public static final int MULTIMEDIA_KEY_SUPPORT_NEXT = (1 << 5);
    public static final int MULTIMEDIA_KEY_SUPPORT_PREVIOUS = (1 << 6);
    public static final int MULTIMEDIA_KEY_SUPPORT_MUTE = (1 << 7);
    public static final int MULTIMEDIA_KEY_SUPPORT_UNMUTE = (1 << 8);
    public static final int MULTIMEDIA_KEY_SUPPORT_PHOTO = (1 << 9);

    /* Miscellaneous keys. */
    public static final int MISC_KEY_SUPPORT_ITU = (1 << 0);
    public static final int MISC_KEY_SUPPORT_VIRTUAL_KEYBOARD_TRIGGER = (1 << 1);
    public static final int MISC_KEY_SUPPORT_KEY_EVENT_LISTING = (1 << 2);
    public static final int MISC_KEY_SUPPORT_EVENT_MAPPING = (1 << 3);
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_0 = (1 << 8);
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_1 = (1 << 9);
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_2 = (1 << 10);
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_3 = (1 << 11);
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_4 = (1 << 12);
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_5 = (1 << 13);
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_6 = (1 << 14);
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_7 = (1 << 15);

    /**
     * A pointer value packs several fields into one int: bits 0-1 are event-type flags, bits 8-15
     * one flag per button, bits 16-23 a touch count and bits 24-31 a pressure value.
     */
    public static final int POINTER_SUPPORT_POINTER_EVENTS = (1 << 0);
    public static final int POINTER_SUPPORT_TOUCH_EVENTS = (1 << 1);
    public static final int POINTER_SUPPORT_POINTER_BUTTON_1 = (1 << 8);
    public static final int POINTER_SUPPORT_POINTER_BUTTON_2 = (1 << 9);
    public static final int POINTER_SUPPORT_POINTER_BUTTON_3 = (1 << 10);
    public static final int POINTER_SUPPORT_POINTER_BUTTON_4 = (1 << 11);
    public static final int POINTER_SUPPORT_POINTER_BUTTON_5 = (1 << 12);
    public static final int POINTER_SUPPORT_POINTER_BUTTON_6 = (1 << 13);
    public static final int POINTER_SUPPORT_POINTER_BUTTON_7 = (1 << 14);
    public static final int POINTER_SUPPORT_POINTER_BUTTON_8 = (1 << 15);
    /**
     * 0xff << 8 is 0xFF00, which matches exactly POINTER_SUPPORT_POINTER_BUTTON_1 through _8.
     */
    public static final int POINTER_SUPPORT_POINTER_BUTTON_MASK = (0xff << 8);
    /**
     * Touch count is stored as a number, not as single bits. (value &
     * POINTER_SUPPORT_TOUCH_COUNT_MASK) >>> POINTER_SUPPORT_TOUCH_COUNT_MASK_SHIFT gives the count
     * minus one, so COUNT_3 is 0x20000 and decodes to 2. COUNT_1 is zero, so a value with no bits
     * in this byte reads as one touch. Because of this, compare the masked value with == and do
     * not test it with AND.
     */
    public static final int POINTER_SUPPORT_TOUCH_COUNT_1 = (0x0 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_2 = (0x1 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_3 = (0x2 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_4 = (0x3 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_5 = (0x4 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_6 = (0x5 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_7 = (0x6 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_8 = (0x7 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_9 = (0x8 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_10 = (0x9 << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_MASK = (0xff << 16);
    public static final int POINTER_SUPPORT_TOUCH_COUNT_MASK_SHIFT = 16;
    /**
     * 0xff << 24 is 0xFF000000, a negative int. After masking, >>
     * POINTER_SUPPORT_TOUCH_EVENT_PRESSURE_MASK_SHIFT sign-extends any value of 0x80 or more,
     * while >>> gives the plain 0 to 255 byte.
     */
    public static final int POINTER_SUPPORT_TOUCH_EVENT_PRESSURE_MASK = (0xff << 24);
    public static final int POINTER_SUPPORT_TOUCH_EVENT_PRESSURE_MASK_SHIFT = 24;
    /**
     * These mask and shift pairs apply to the misc key field even though they sit after the
     * pointer constants. 0xFF00 spans MISC_KEY_SUPPORT_FUNCTION_KEY_0 to _7, so masking and
     * shifting right by 8 turns function key n into bit n.
     */
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_MASK = (0xff << 8);
    public static final int MISC_KEY_SUPPORT_FUNCTION_KEY_SHIFT = 8;
    /**
     * 0x1 << 3 is the same bit as MISC_KEY_SUPPORT_EVENT_MAPPING; after shifting by 3 it reads as
     * 0 or 1.
     */
    public static final int MISC_KEY_SUPPORT_KEY_MAPPING_MASK = (0x1 << 3);
    public static final int MISC_KEY_SUPPORT_KEY_MAPPING_SHIFT = 3;
}
