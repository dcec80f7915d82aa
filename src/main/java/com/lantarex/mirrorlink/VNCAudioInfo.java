/*
 * Holds only constants that name audio content categories as single bits, so a set of categories
 * is an OR of them. UNKNOWN is zero, and MISC uses the top bit, which makes it negative as an int.
 */
package com.lantarex.mirrorlink;

/**
 * In VNCAudioInfo the user can find the different audio content category 
 * supported
 */
public class VNCAudioInfo {

    public static final int AUDIO_CONTENT_CATEGORY_UNKNOWN         = 0x00000000;
    public static final int AUDIO_CONTENT_CATEGORY_PHONE_AUDIO 	   = 0x00000001;
    public static final int AUDIO_CONTENT_CATEGORY_MEDIA_AUDIO_OUT = 0x00000002;
    public static final int AUDIO_CONTENT_CATEGORY_MEDIA_AUDIO_IN  = 0x00000004;
    public static final int AUDIO_CONTENT_CATEGORY_VOICE_COMMAND_OUT = 0x00000008;
    public static final int AUDIO_CONTENT_CATEGORY_VOICE_COMMAND_IN  = 0x00000010;
    public static final int AUDIO_CONTENT_CATEGORY_MISC = 0x80000000;

}
