/*
 * Defines the integer codes for every key and knob event that can be sent over MirrorLink. The
 * class is abstract and holds only static constants, so it is never instantiated and callers read
 * the fields directly. Every code has 0x30000000 in its upper bits, and the next byte picks the
 * group: 0x00 knobs, 0x01 ITU keys, 0x02 device keys, 0x03 function keys and 0x04 multimedia keys.
 * Within a group the lowest byte numbers the key, so codes stay unique as long as a new key takes
 * an unused low byte in its own group.
 */
package com.lantarex.mirrorlink;

/**
 * A collection of all keys that can be sent over a MirrorLink connection.
 */
public abstract class VNCMirrorLinkKeys {
	/**
	 * ITU codes are 0x30000100 plus the digit, so XK_ITU_KEY_7 is 0x30000107; the asterisk and
	 * pound keys continue the run at 0x0A and 0x0B rather than using character values.
	 */
	public static final int XK_ITU_KEY_0                = 0x30000100;
	public static final int XK_ITU_KEY_1                = 0x30000101;
	public static final int XK_ITU_KEY_2                = 0x30000102;
	public static final int XK_ITU_KEY_3                = 0x30000103;
	public static final int XK_ITU_KEY_4                = 0x30000104;
	public static final int XK_ITU_KEY_5                = 0x30000105;
	public static final int XK_ITU_KEY_6                = 0x30000106;
	public static final int XK_ITU_KEY_7                = 0x30000107;
	public static final int XK_ITU_KEY_8                = 0x30000108;
	public static final int XK_ITU_KEY_9                = 0x30000109;
	public static final int XK_ITU_KEY_ASTERIX          = 0x3000010A;
	public static final int XK_ITU_KEY_POUND            = 0x3000010B;

	/**
	 * Device keys fill the low byte from 0x00 to 0x0F of group 0x02 with no gaps, from
	 * XK_DEVICE_PHONE_CALL at 0x30000200 to XK_DEVICE_MENU at 0x3000020F.
	 */
	public static final int XK_DEVICE_PHONE_CALL        = 0x30000200;
	public static final int XK_DEVICE_PHONE_END         = 0x30000201;
	public static final int XK_DEVICE_SOFT_LEFT         = 0x30000202;
	public static final int XK_DEVICE_SOFT_MIDDLE       = 0x30000203;
	public static final int XK_DEVICE_SOFT_RIGHT        = 0x30000204;
	public static final int XK_DEVICE_APPLICATION       = 0x30000205;
	public static final int XK_DEVICE_OK                = 0x30000206;
	public static final int XK_DEVICE_DELETE            = 0x30000207;
	public static final int XK_DEVICE_ZOOM_IN           = 0x30000208;
	public static final int XK_DEVICE_ZOOM_OUT          = 0x30000209;
	public static final int XK_DEVICE_CLEAR             = 0x3000020A;
	public static final int XK_DEVICE_FORWARD           = 0x3000020B;
	public static final int XK_DEVICE_BACKWARD          = 0x3000020C;
	public static final int XK_DEVICE_HOME              = 0x3000020D;
	public static final int XK_DEVICE_SEARCH            = 0x3000020E;
	public static final int XK_DEVICE_MENU              = 0x3000020F;


	/**
	 * Multimedia keys use group 0x04 even though they are declared before the function keys in
	 * group 0x03; declaration order has no effect on the values, so group by code when adding
	 * keys.
	 */
	public static final int XK_MULTIMEDIA_PLAY          = 0x30000400;
	public static final int XK_MULTIMEDIA_PAUSE         = 0x30000401;
	public static final int XK_MULTIMEDIA_STOP          = 0x30000402;
	public static final int XK_MULTIMEDIA_FORWARD       = 0x30000403;
	public static final int XK_MULTIMEDIA_REWIND        = 0x30000404;
	public static final int XK_MULTIMEDIA_NEXT          = 0x30000405;
	public static final int XK_MULTIMEDIA_PREVIOUS      = 0x30000406;
	public static final int XK_MULTIMEDIA_MUTE          = 0x30000407;
	public static final int XK_MULTIMEDIA_UNMUTE        = 0x30000408;
	public static final int XK_MULTIMEDIA_PHOTO         = 0x30000409;


	/**
	 * Function key n has code 0x30000300 + n for n from 0 to 12, so XK_FUNCTION_KEY_10 is
	 * 0x3000030A; the numbering starts at key 0.
	 */
	public static final int XK_FUNCTION_KEY_0           = 0x30000300;
	public static final int XK_FUNCTION_KEY_1           = 0x30000301;
	public static final int XK_FUNCTION_KEY_2           = 0x30000302;
	public static final int XK_FUNCTION_KEY_3           = 0x30000303;
	public static final int XK_FUNCTION_KEY_4           = 0x30000304;
	public static final int XK_FUNCTION_KEY_5           = 0x30000305;
	public static final int XK_FUNCTION_KEY_6           = 0x30000306;
	public static final int XK_FUNCTION_KEY_7           = 0x30000307;
	public static final int XK_FUNCTION_KEY_8           = 0x30000308;
	public static final int XK_FUNCTION_KEY_9           = 0x30000309;
	public static final int XK_FUNCTION_KEY_10          = 0x3000030A;
	public static final int XK_FUNCTION_KEY_11          = 0x3000030B;
	public static final int XK_FUNCTION_KEY_12          = 0x3000030C;


	/**
	 * Knob codes pack two fields into the low byte. Bits 4 to 7 hold the knob index 0 to 3, which
	 * is the suffix in the name. Bits 0 to 3 hold the action: 0 for shift right through 0x9 for
	 * pull, and 0xA to 0xF for the rotations. For example, XK_KNOB_2D_SHIFT_UP_2 is 0x30000000 |
	 * (2 << 4) | 2 = 0x30000022.
	 */
	public static final int XK_KNOB_2D_SHIFT_RIGHT_0    = 0x30000000;
	public static final int XK_KNOB_2D_SHIFT_RIGHT_1    = 0x30000010;
	public static final int XK_KNOB_2D_SHIFT_RIGHT_2    = 0x30000020;
	public static final int XK_KNOB_2D_SHIFT_RIGHT_3    = 0x30000030;

	/**
	 * Shift left is action 1, so each of its codes is the matching shift-right code plus one.
	 */
	public static final int XK_KNOB_2D_SHIFT_LEFT_0     = 0x30000001;
	public static final int XK_KNOB_2D_SHIFT_LEFT_1     = 0x30000011;
	public static final int XK_KNOB_2D_SHIFT_LEFT_2     = 0x30000021;
	public static final int XK_KNOB_2D_SHIFT_LEFT_3     = 0x30000031;

	public static final int XK_KNOB_2D_SHIFT_UP_0       = 0x30000002;
	public static final int XK_KNOB_2D_SHIFT_UP_1       = 0x30000012;
	public static final int XK_KNOB_2D_SHIFT_UP_2       = 0x30000022;
	public static final int XK_KNOB_2D_SHIFT_UP_3       = 0x30000032;

	public static final int XK_KNOB_2D_SHIFT_UP_RIGHT_0 = 0x30000003;
	public static final int XK_KNOB_2D_SHIFT_UP_RIGHT_1 = 0x30000013;
	public static final int XK_KNOB_2D_SHIFT_UP_RIGHT_2 = 0x30000023;
	public static final int XK_KNOB_2D_SHIFT_UP_RIGHT_3 = 0x30000033;

	public static final int XK_KNOB_2D_SHIFT_UP_LEFT_0  = 0x30000004;
	public static final int XK_KNOB_2D_SHIFT_UP_LEFT_1  = 0x30000014;
	public static final int XK_KNOB_2D_SHIFT_UP_LEFT_2  = 0x30000024;
	public static final int XK_KNOB_2D_SHIFT_UP_LEFT_3  = 0x30000034;

	public static final int XK_KNOB_2D_SHIFT_DOWN_0     = 0x30000005;
	public static final int XK_KNOB_2D_SHIFT_DOWN_1     = 0x30000015;
	public static final int XK_KNOB_2D_SHIFT_DOWN_2     = 0x30000025;
	public static final int XK_KNOB_2D_SHIFT_DOWN_3     = 0x30000035;

	public static final int XK_KNOB_2D_SHIFT_DOWN_RIGHT_0 = 0x30000006;
	public static final int XK_KNOB_2D_SHIFT_DOWN_RIGHT_1 = 0x30000016;
	public static final int XK_KNOB_2D_SHIFT_DOWN_RIGHT_2 = 0x30000026;
	public static final int XK_KNOB_2D_SHIFT_DOWN_RIGHT_3 = 0x30000036;

	public static final int XK_KNOB_2D_SHIFT_DOWN_LEFT_0  = 0x30000007;
	public static final int XK_KNOB_2D_SHIFT_DOWN_LEFT_1  = 0x30000017;
	public static final int XK_KNOB_2D_SHIFT_DOWN_LEFT_2  = 0x30000027;
	public static final int XK_KNOB_2D_SHIFT_DOWN_LEFT_3  = 0x30000037;

	/**
	 * Push and pull take actions 8 and 9, so XK_KNOB_2D_SHIFT_PULL_3 is 0x30000000 | (3 << 4) | 9
	 * = 0x30000039.
	 */
	public static final int XK_KNOB_2D_SHIFT_PUSH_0       = 0x30000008;
	public static final int XK_KNOB_2D_SHIFT_PUSH_1       = 0x30000018;
	public static final int XK_KNOB_2D_SHIFT_PUSH_2       = 0x30000028;
	public static final int XK_KNOB_2D_SHIFT_PUSH_3       = 0x30000038;

	public static final int XK_KNOB_2D_SHIFT_PULL_0       = 0x30000009;
	public static final int XK_KNOB_2D_SHIFT_PULL_1       = 0x30000019;
	public static final int XK_KNOB_2D_SHIFT_PULL_2       = 0x30000029;
	public static final int XK_KNOB_2D_SHIFT_PULL_3       = 0x30000039;

	/**
	 * The rotate constants come in pairs whose names differ only in the case of the axis letter.
	 * Each case is its own constant with its own action value: x at 0xA and X at 0xB, then y, Y, z
	 * and Z at 0xC to 0xF.
	 */
	public static final int XK_KNOB_2D_ROTATE_x_0         = 0x3000000A;
	public static final int XK_KNOB_2D_ROTATE_x_1         = 0x3000001A;
	public static final int XK_KNOB_2D_ROTATE_x_2         = 0x3000002A;
	public static final int XK_KNOB_2D_ROTATE_x_3         = 0x3000003A;

	public static final int XK_KNOB_2D_ROTATE_X_0         = 0x3000000B;
	public static final int XK_KNOB_2D_ROTATE_X_1         = 0x3000001B;
	public static final int XK_KNOB_2D_ROTATE_X_2         = 0x3000002B;
	public static final int XK_KNOB_2D_ROTATE_X_3         = 0x3000003B;

	public static final int XK_KNOB_2D_ROTATE_y_0         = 0x3000000C;
	public static final int XK_KNOB_2D_ROTATE_y_1         = 0x3000001C;
	public static final int XK_KNOB_2D_ROTATE_y_2         = 0x3000002C;
	public static final int XK_KNOB_2D_ROTATE_y_3         = 0x3000003C;

	public static final int XK_KNOB_2D_ROTATE_Y_0         = 0x3000000D;
	public static final int XK_KNOB_2D_ROTATE_Y_1         = 0x3000001D;
	public static final int XK_KNOB_2D_ROTATE_Y_2         = 0x3000002D;
	public static final int XK_KNOB_2D_ROTATE_Y_3         = 0x3000003D;

	public static final int XK_KNOB_2D_ROTATE_z_0         = 0x3000000E;
	public static final int XK_KNOB_2D_ROTATE_z_1         = 0x3000001E;
	public static final int XK_KNOB_2D_ROTATE_z_2         = 0x3000002E;
	public static final int XK_KNOB_2D_ROTATE_z_3         = 0x3000003E;

	public static final int XK_KNOB_2D_ROTATE_Z_0         = 0x3000000F;
	public static final int XK_KNOB_2D_ROTATE_Z_1         = 0x3000001F;
	public static final int XK_KNOB_2D_ROTATE_Z_2         = 0x3000002F;
	public static final int XK_KNOB_2D_ROTATE_Z_3         = 0x3000003F;
}
