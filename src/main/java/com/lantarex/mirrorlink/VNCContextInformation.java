/*
 * Holds a fixed snapshot of six integers that describe an application's context for a server
 * session: an application ID, two trust levels, an application category, a content category and a
 * content-rules mask. The constructor sets all six once. After that they are only read back
 * through the getters or printed by toString, and nothing in the class validates, masks or
 * interprets them. The public constants give the encodings: trust levels are single small values,
 * while application categories pack a base category into the upper 16 bits and a subcategory into
 * the lower 16. Visual content categories are independent single-bit flags, so several can be ORed
 * into one value.
 */
package com.lantarex.mirrorlink;

/**
 * Captures the context information for a server MirrorLink session.
 */
public class VNCContextInformation
{
    /** Unknown trust level rule */
    public final static int TRUST_LEVEL_UNKNOWN = 0x00;
    /** User configured trust level rule */
    public final static int TRUST_LEVEL_USER_CONFIGURATION = 0x40;
    /** Self-registered application trust level rule */
    public final static int TRUST_LEVEL_SELF_REGISTERED_APPLICATION = 0x60;
    /** Registered application trust level rule */
    public final static int TRUST_LEVEL_REGISTERED_APPLICATION = 0x80;
    /** Application certificate trust level rule */
    public final static int TRUST_LEVEL_APPLICATION_CERTIFICATE = 0xA0;


    /** Application category mask */
    public final static int APPLICATION_CATEGORY_MASK                      = 0xFFFF << 16;

    /** Unknown application category */
    public final static int APPLICATION_CATEGORY_UNKNOWN                   = 0x00;

    /** Base UI application category */
    public final static int APPLICATION_CATEGORY_UI                        = 0x01 << 16;
    /** Home screen UI application category */
    public final static int APPLICATION_CATEGORY_UI_HOME_SCREEN            = 0x01 <<  0 | APPLICATION_CATEGORY_UI;
    /** Menu UI application category */
    public final static int APPLICATION_CATEGORY_UI_MENU                   = 0x01 <<  1 | APPLICATION_CATEGORY_UI;
    /** Notification UI application category */
    public final static int APPLICATION_CATEGORY_UI_NOTIFICATION           = 0x03 <<  0 | APPLICATION_CATEGORY_UI;
    /** Application listing UI application category */
    public final static int APPLICATION_CATEGORY_UI_APPLICATION_LISTING    = 0x01 <<  2 | APPLICATION_CATEGORY_UI;
    /** Settings UI application category */
    public final static int APPLICATION_CATEGORY_UI_SETTINGS               = 0x05 <<  0 | APPLICATION_CATEGORY_UI;
    /** Immersive home screen UI application category */
    public final static int APPLICATION_CATEGORY_IMMERSIVE_HOME_SCREEN     = 0x06 <<  0 | APPLICATION_CATEGORY_UI;

    /** Base phone application category */
    public final static int APPLICATION_CATEGORY_PHONE                     = 0x02 << 16;
    /** Phone contact list application category */
    public final static int APPLICATION_CATEGORY_PHONE_CONTACT_LIST        = 0x01 <<  0 | APPLICATION_CATEGORY_PHONE;
    /** Phone call log application category */
    public final static int APPLICATION_CATEGORY_PHONE_CALL_LOG            = 0x01 <<  1 | APPLICATION_CATEGORY_PHONE;
    /** Immersive phone call application category */
    public final static int APPLICATION_CATEGORY_PHONE_IMMERSIVE_CALL      = 0x03 <<  0 | APPLICATION_CATEGORY_PHONE;

    /** Base media application category */
    public final static int APPLICATION_CATEGORY_MEDIA                     = 0x03 << 16;
    /** Media music application category */
    public final static int APPLICATION_CATEGORY_MEDIA_MUSIC               = 0x01 <<  0 | APPLICATION_CATEGORY_MEDIA;
    /** Media video application category */
    public final static int APPLICATION_CATEGORY_MEDIA_VIDEO               = 0x01 <<  1 | APPLICATION_CATEGORY_MEDIA;
    /** Media gaming application category */
    public final static int APPLICATION_CATEGORY_MEDIA_GAMING              = 0x03 <<  0 | APPLICATION_CATEGORY_MEDIA;
    /** Media image application category */
    public final static int APPLICATION_CATEGORY_MEDIA_IMAGE               = 0x01 <<  2 | APPLICATION_CATEGORY_MEDIA;

    /** Base messaging application category */
    public final static int APPLICATION_CATEGORY_MESSAGING                 = 0x04 << 16;
    /** Short Message Service (SMS) application category */
    public final static int APPLICATION_CATEGORY_MESSAGING_SMS             = 0x01 <<  0 | APPLICATION_CATEGORY_MESSAGING;
    /** Multimedia Message Service (MMS) application category */
    public final static int APPLICATION_CATEGORY_MESSAGING_MMS             = 0x01 <<  1 | APPLICATION_CATEGORY_MESSAGING;
    /** E-mail application category */
    public final static int APPLICATION_CATEGORY_MESSAGING_EMAIL           = 0x03 <<  0 | APPLICATION_CATEGORY_MESSAGING;

    /** Navigation application category */
    public final static int APPLICATION_CATEGORY_NAVIGATION                = 0x05 << 16;

    /** Base browser application category */
    public final static int APPLICATION_CATEGORY_BROWSER                   = 0x06 << 16;
    /** Application store browser application category */
    public final static int APPLICATION_CATEGORY_BROWSER_APPLICATION_STORE = 0x01 <<  0 | APPLICATION_CATEGORY_BROWSER;

    /** Base productivity application category */
    public final static int APPLICATION_CATEGORY_PRODUCTIVITY               = 0x07 << 16;
    /** Document viewer productivity application category */
    public final static int APPLICATION_CATEGORY_PRODUCTIVITY_DOCUMENT_VIEWER  = 0x01 <<  0 | APPLICATION_CATEGORY_PRODUCTIVITY;
    /** Document editor productivity application category */
    public final static int APPLICATION_CATEGORY_PRODUCTIVITY_DOCUMENT_EDITOR  = 0x01 <<  1 | APPLICATION_CATEGORY_PRODUCTIVITY;

    /** Base information application category */
    public final static int APPLICATION_CATEGORY_INFORMATION               = 0x08 << 16;
    /** The news item of the information application category */
    public final static int APPLICATION_CATEGORY_INFORMATION_NEWS          = 0x01 <<  0 | APPLICATION_CATEGORY_INFORMATION;
    /** The weather item of the information application category */
    public final static int APPLICATION_CATEGORY_INFORMATION_WEATHER       = 0x01 <<  1 | APPLICATION_CATEGORY_INFORMATION;
    /** The stocks item of the information application category */
    public final static int APPLICATION_CATEGORY_INFORMATION_STOCKS        = 0x03 <<  0 | APPLICATION_CATEGORY_INFORMATION;
    /** The travel item of the information application category */
    public final static int APPLICATION_CATEGORY_INFORMATION_TRAVEL        = 0x01 <<  2 | APPLICATION_CATEGORY_INFORMATION;
    /** The sports item of the information application category */
    public final static int APPLICATION_CATEGORY_INFORMATION_SPORTS        = 0x05 <<  0 | APPLICATION_CATEGORY_INFORMATION;
    /** The clock item of the information application category */
    public final static int APPLICATION_CATEGORY_INFORMATION_CLOCK         = 0x06 <<  0 | APPLICATION_CATEGORY_INFORMATION;

    /** Social networking category */
    public final static int APPLICATION_CATEGORY_SOCIAL_NETWORKING         = 0x09 << 16;

    /** Base PIM (Personal Information Management) application category */
    public final static int APPLICATION_CATEGORY_PIM                       = 0x0A << 16;
    /** PIM calendar application category */
    public final static int APPLICATION_CATEGORY_PIM_CALENDAR              = 0x01 <<  0 | APPLICATION_CATEGORY_PIM;
    /** PIM notes application category */
    public final static int APPLICATION_CATEGORY_PIM_NOTES                 = 0x01 <<  1 | APPLICATION_CATEGORY_PIM;

    /** Base "no UI" application category */
    public final static int APPLICATION_CATEGORY_NO_UI                   = 0xF0 << 24;
    /** "No UI" server-side application category */
    public final static int APPLICATION_CATEGORY_NO_UI_SERVER            = 0x01 <<  0 | APPLICATION_CATEGORY_NO_UI;
    /** "No UI" client-side application category */
    public final static int APPLICATION_CATEGORY_NO_UI_CLIENT            = 0x01 <<  1 | APPLICATION_CATEGORY_NO_UI;
    /** "No UI" voice command engine application category */
    public final static int APPLICATION_CATEGORY_NO_UI_VOICE_COMMAND_ENGINE = 0x01 << 4 | APPLICATION_CATEGORY_NO_UI;
    /** "No UI" conversational audio application category */
    public final static int APPLICATION_CATEGORY_NO_UI_CONVERSATIONAL_AUDIO = 0x01 << 5 | APPLICATION_CATEGORY_NO_UI;

    /** Switch to client native UI application category */
    public final static int APPLICATION_CATEGORY_SWITCH_TO_CLIENT_NATIVE_UI = 0xF000FFFF;

    /** Testing and certification application category mask */
    public final static int APPLICATION_CATEGORY_TESTING_AND_CERTIFICATION  = 0xFFFE << 16;

    
    /** Base system application category */
    public final static int APPLICATION_CATEGORY_SYSTEM                     = 0xFFFF << 16;
    /** Unlock PIN system application category */
    public final static int APPLICATION_CATEGORY_SYSTEM_INPUT_UNLOCK_PIN    = 0xFFFF0001;
    /** Bluetooth PIN system application category */
    public final static int APPLICATION_CATEGORY_SYSTEM_INPUT_BLUETOOTH_PIN = 0xFFFF0002;
    /** Other password system application category */
    public final static int APPLICATION_CATEGORY_SYSTEM_INPUT_OTHER_PASSWORD = 0xFFFF000F;
    /** Voice command confirmation system application category */
    public final static int APPLICATION_CATEGORY_SYSTEM_VOICE_COMMAND_CONFIRMATION = 0xFFFF0010;

    
    /** Unknown visual content category */
    public final static int VISUAL_CONTENT_CATEGORY_UNKNOWN = 0x00;
    
    /** Text visual content category */
    public final static int VISUAL_CONTENT_CATEGORY_TEXT = 0x01;
    
    /** Video visual content category */
    public final static int VISUAL_CONTENT_CATEGORY_VIDEO = 0x02;
    
    /** Image visual content category */
    public final static int VISUAL_CONTENT_CATEGORY_IMAGE = 0x04;
    
    /** Vector graphics visual content category */
    public final static int VISUAL_CONTENT_CATEGORY_GRAPHICS_VECTOR = 0x0008;
    
    /** 3D graphics visual content category */
    public final static int VISUAL_CONTENT_CATEGORY_GRAPHICS_3D     = 0x0010;
    
    /** UI controls visual content category */
    public final static int VISUAL_CONTENT_CATEGORY_UI     = 0x0020;
    
    /** Car mode visual content category */
    public final static int VISUAL_CONTENT_CATEGORY_CAR_MODE = 0x00010000;
    
    /** Miscellaneous visual content category */
    public final static int VISUAL_CONTENT_CATEGORY_MISC = 0x80000000;

    
    /**
     * Caller-supplied application ID, kept exactly as passed and shown in hex by toString.
     */
    private int applicationUniqueId;

    /**
     * Both trust levels are expected to hold a TRUST_LEVEL_ constant; these rise numerically from
     * 0x00 (unknown) to 0xA0 (application certificate) in the order declared, but any int is
     * accepted and kept unchanged.
     */
    private int applicationCategoryTrustLevel;
    private int contentCategoryTrustLevel;

    /**
     * Base category in the upper 16 bits, subcategory in the lower 16. Example:
     * APPLICATION_CATEGORY_MEDIA_GAMING is 0x03 | (0x03 << 16) = 0x00030003, and ANDing it with
     * APPLICATION_CATEGORY_MASK (0xFFFF0000) leaves 0x00030000, the MEDIA base. Subcategories are
     * small numbers, not bit flags: UI_NOTIFICATION's low half is 3, which contains both
     * UI_HOME_SCREEN's 1 and UI_MENU's 2, so compare the low half for equality instead of testing
     * bits.
     */
    private int applicationCategory;
    /**
     * Holds an OR of VISUAL_CONTENT_CATEGORY_ bits, e.g. TEXT | IMAGE = 0x05.
     * VISUAL_CONTENT_CATEGORY_MISC is 0x80000000, the sign bit, so any value containing it is
     * negative; test each flag with (contentCategory & flag) != 0, never with a greater-than-zero
     * check.
     */
    private int contentCategory;

    /**
     * Rules-followed mask; no constants in this class define its bits, so it is stored and printed
     * as given.
     */
    private int contentRulesFollowed;

    /**
     * Returns the application unique ID of the client.
     */
    public int getApplicationUniqueId()
    {
        return applicationUniqueId;
    }

    /**
     * Returns the application category trust level.
     */
    public int getApplicationCategoryTrustLevel()
    {
        // Returned value is whatever the constructor received; it is not checked against the
        // TRUST_LEVEL_ constants.
        return applicationCategoryTrustLevel;
    }

    /**
     * Returns the content category trust level.
     */
    public int getContentCategoryTrustLevel()
    {
        return contentCategoryTrustLevel;
    }

    /**
     * Returns the application categories.
     */
    public int getApplicationCategory()
    {
        // Returns base and subcategory combined; AND with APPLICATION_CATEGORY_MASK to get the
        // base alone. NO_UI values are negative because 0xF0 << 24 sets the sign bit.
        // SWITCH_TO_CLIENT_NATIVE_UI (0xF000FFFF) masks to the NO_UI base 0xF0000000. Every SYSTEM
        // value, e.g. 0xFFFF0001, masks to 0xFFFF0000, which is both the SYSTEM base and the mask
        // itself.
        return applicationCategory;
    }

    /**
     * Returns the content categories.
     */
    public int getContentCategory()
    {
        // Returns every content bit at once; the int is negative whenever the MISC bit is set.
        return contentCategory;
    }

    /**
     * Returns the content rules that are followed.
     */
    public int getContentRulesFollowed()
    {
        return contentRulesFollowed;
    }


    /**
     * Returns a string representation of this class instance.
     */
    public String toString()
    {
        // Builds one labelled line per field. Integer.toHexString prints the unsigned
        // two's-complement form, so APPLICATION_CATEGORY_NO_UI_SERVER shows as 0xf0000001 rather
        // than a negative number; digits are lower case with no leading zeros, e.g.
        // TRUST_LEVEL_USER_CONFIGURATION prints as 0x40.
        StringBuffer string = new StringBuffer();
        string.append("VNCContextInformation\n");
        string.append("    - applicationUniqueId           = 0x" + Integer.toHexString(applicationUniqueId) + "\n");
        string.append("    - applicationCategoryTrustLevel = 0x" + Integer.toHexString(applicationCategoryTrustLevel) + "\n");
        string.append("    - contentCategoryTrustLevel     = 0x" + Integer.toHexString(contentCategoryTrustLevel) + "\n");
        string.append("    - applicationCategory           = 0x" + Integer.toHexString(applicationCategory) + "\n");
        string.append("    - contentCategory               = 0x" + Integer.toHexString(contentCategory) + "\n");
        // This last line gets no trailing newline, unlike the final line of the other toString
        // methods in this package.
        string.append("    - contentRulesFollowed          = 0x" + Integer.toHexString(contentRulesFollowed));
        return string.toString();
    }


    /**
     * Constructor.
     *
     * @param applicationUniqueId the application unique ID of the client
     * @param applicationCategoryTrustLevel the application category trust level
     * @param contentCategoryTrustLevel the content category trust level
     * @param applicationCategory the application categories
     * @param contentCategory the content categories
     * @param contentRulesFollowed the content rules followed
     */
    public VNCContextInformation(int applicationUniqueId, int applicationCategoryTrustLevel, int contentCategoryTrustLevel,
        int applicationCategory, int contentCategory, int contentRulesFollowed)
    {
        // Stores each value exactly as passed, with no range check or masking. All six parameters
        // are ints and the two trust levels come before the two categories, so arguments passed in
        // the wrong order still compile.
        this.applicationUniqueId = applicationUniqueId;

        this.applicationCategoryTrustLevel = applicationCategoryTrustLevel;
        this.contentCategoryTrustLevel = contentCategoryTrustLevel;

        this.applicationCategory = applicationCategory;
        this.contentCategory = contentCategory;

        this.contentRulesFollowed = contentRulesFollowed;
    }
}
