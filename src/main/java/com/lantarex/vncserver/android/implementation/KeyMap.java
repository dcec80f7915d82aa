/*
 * Builds lookup tables that map VNC key codes to Android key codes plus meta state, so incoming
 * key events can be turned into Android keys. The constructor first loads the fixed tables into
 * keysByUnicode and keysByScanCode. buildTables then adds every character the device keyboard
 * layout can produce, and records which accent-plus-letter pairs make composed characters. lookup
 * serves the character table; resolve either reads the second table or builds a Key directly from
 * a supplied code; getDeadKeyChars returns the accent and base letter for a composed character.
 * After construction these three methods only read the maps.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.lantarex.mirrorlink.VNCMirrorLinkKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class maintains a mapping between keycodes used in the VNC protocol and
 * android keycodes.
 */
public class KeyMap
{
    /**
     * Represents a specific key and modifiers.
     */
    public static class Key
    {
        /**
         * @param pId the id of this key press.
         */
        public Key(final int pKeyCode, final int pMetaState, final boolean pShifted, final boolean pFromCharacter, final long pId)
        {
            keyCode = pKeyCode;
            metaState = pMetaState;
            shifted = pShifted;
            fromCharacter = pFromCharacter;
            id = pId;
        }

        /**
         * Delegates with fromCharacter false and the fixed id 0xffffff, so every keycode-only Key
         * carries that same id.
         */
        public Key(final int pKeyCode, final int pMetaState, final boolean pShifted)
        {
            this(pKeyCode, pMetaState, pShifted, false, 0xffffff);
        }

        /**
         * Create a Key that only carries an id.
         * keyCode and metaState are set to 0 and shifted is set to false.
         * @param pId the id of this key press
         */
        public Key(final boolean pFromCharacter, final long pId)
        {
            this(0, 0, false, pFromCharacter, pId);
        }

        /**
         * Create a Key for a key mapped by keycode.
         * shifted is set to false.
         */
        public Key(final int pKeyCode, final int pMetaState)
        {
            this(pKeyCode, pMetaState, false);
        }

        /**
         * Create a Key for a key mapped by keycode.
         * metaState is set to 0.
         */
        public Key(final int pKeyCode, final boolean pShifted)
        {
            this(pKeyCode, 0, pShifted);
        }

        /**
         * Create a Key for a key mapped by keycode.
         * metaState set to 0 and shifted set to false.
         */
        public Key(final int pKeyCode)
        {
            this(pKeyCode, 0);
        }

        /**
         * Copies all five fields, including fromCharacter and id, which equals ignores.
         */
        public Key(final Key rhs)
        {
            this(rhs.keyCode, rhs.metaState, rhs.shifted, rhs.fromCharacter, rhs.id);
        }

        @Override
        public boolean equals(final Object rhs)
        {
            boolean retval;

            if (this == rhs)
            {
                retval = true;
            }
            else if (rhs instanceof Key)
            {
                Key key = (Key)rhs;
                // Only keyCode, metaState and shifted decide equality; fromCharacter and id are
                // ignored. A character-table entry and a keycode-only Key with the same keycode,
                // meta state and shift therefore compare equal despite different ids.
                retval = ((keyCode == key.keyCode)
                          && (metaState == key.metaState)
                          && (shifted == key.shifted));
            }
            else
            {
                retval = false;
            }

            return retval;
        }

        @Override
        public int hashCode()
        {
            // Uses the same three fields as equals, so equal keys hash alike; for example keyCode
            // 7, metaState 0 and unshifted gives 41*48 + 0 + 29 = 1997.
            return (41 * (41 + keyCode)) + metaState + (shifted ? 17 : 29);
        }

        @Override
        public String toString()
        {
            // The id is a long printed with %08x, so values wider than eight hex digits print in
            // full.
            return String.format("Key(0x%08x, %08x, %s, %s, 0x%08x)", keyCode, metaState, shifted ? "true" : "false", fromCharacter ? "true" : "false", id);
        }

        /**
         * Android keycode to post, or 0 for an id-only Key built by lookup.
         */
        final int keyCode;
        /**
         * Android meta-state bits to hold with the key.
         */
        final int metaState;
        /**
         * Set true by newEntryWithFlag, by newCharEntry as called here, and by resolve when a scan
         * code is given.
         */
        final boolean shifted;
        /**
         * True for entries from newEntryWithMeta and newCharEntry, and for id-only keys from
         * lookup.
         */
        final boolean fromCharacter;
        /**
         * The VNC code itself for character-table and id-only keys, and 0xffffff for keycode-only
         * keys.
         */
        final long id;
    }

    /**
     * One table row pairing a VNC code with the Key it maps to; used only while the maps are being
     * populated.
     */
    private static class KeyMapping
    {
        long code;
        Key key;
    }

    /**
     * Keycode-only entry with meta 0, unshifted and the default id.
     */
    private KeyMapping newEntry(final long pCode, final int pKeyCode)
    {
        KeyMapping retval = new KeyMapping();
        retval.code = pCode;
        retval.key = new Key(pKeyCode);
        return retval;
    }

    /**
     * Same as newEntry, but the caller chooses the shifted flag.
     */
    private KeyMapping newEntryWithFlag(final long pCode, final int pKeyCode, final boolean pShifted)
    {
        KeyMapping retval = new KeyMapping();
        retval.code = pCode;
        retval.key = new Key(pKeyCode, pShifted);
        return retval;
    }

    /**
     * Delegates with meta 0, so unlike newEntry it sets fromCharacter and uses the code as the id.
     */
    private KeyMapping newPlainEntry(final long pCode, final int pKeyCode)
    {
        return newEntryWithMeta(pCode, pKeyCode, 0);
    }

    /**
     * Marks the entry fromCharacter, and its id repeats the VNC code.
     */
    private KeyMapping newEntryWithMeta(final long pCode, final int pKeyCode, final int pMetaState)
    {
        KeyMapping retval = new KeyMapping();
        retval.code = pCode;
        retval.key = new Key(pKeyCode, pMetaState, false, true, pCode);
        return retval;
    }

    /**
     * Like newPlainEntry, but with the shifted flag taken from the caller; every use in
     * primaryMappings passes true.
     */
    private KeyMapping newCharEntry(final long pCode, final int pKeyCode, boolean pShifted)
    {
        KeyMapping retval = new KeyMapping();
        retval.code = pCode;
        retval.key = new Key(pKeyCode, 0, pShifted, true, pCode);
        return retval;
    }

    /**
     * Maps each code in pFirst..pLast inclusive to successive keycodes starting at pKeyCode. For
     * example, 48..57 with KEYCODE_0 maps 48 to KEYCODE_0, 49 to KEYCODE_1 and so on, which relies
     * on Android's digit keycodes being consecutive. The list is empty when pFirst is greater than
     * pLast.
     */
    private Collection<KeyMapping> createRange(long pFirst, long pLast, int pKeyCode)
    {
        ArrayList<KeyMapping> retval = new ArrayList<KeyMapping>();

        for (long i = pFirst; i <= pLast; i++)
        {
            retval.add(newEntry(i, pKeyCode++));
        }

        return retval;
    }

    private void populate(Map<Long, Key> pMap, final Collection<KeyMapping> pList)
    {
        for (KeyMapping entry : pList)
        {
            // Rows are applied in list order, so a later row with the same code replaces an
            // earlier one, as happens for the repeated 0x00 and 0x01 rows in secondaryMappings.
            pMap.put(entry.code, entry.key);
        }
    }

    /**
     * Key mappings that do not depend on the keyboard layout.
     */
    private final Collection<KeyMapping> primaryMappings = Arrays.asList(
        newEntry(0xff08, KeyEvent.KEYCODE_DEL),
        newEntry(0xff09, KeyEvent.KEYCODE_TAB),
        newEntry(0xff1b, KeyEvent.KEYCODE_BACK),
        newEntry(0xff54, KeyEvent.KEYCODE_DPAD_DOWN),
        newEntry(0xff51, KeyEvent.KEYCODE_DPAD_LEFT),
        newEntry(0xff53, KeyEvent.KEYCODE_DPAD_RIGHT),
        newEntry(0xff52, KeyEvent.KEYCODE_DPAD_UP),
        newEntry(0xffe9, KeyEvent.KEYCODE_SOFT_LEFT),
        newEntry(0xffea, KeyEvent.KEYCODE_SOFT_RIGHT),
        newEntry(0xff0d, KeyEvent.KEYCODE_ENTER),
        newEntry(0xffab, KeyEvent.KEYCODE_PLUS),
        newEntry(0xffad, KeyEvent.KEYCODE_MINUS),
        newEntry(0xffaa, KeyEvent.KEYCODE_STAR),
        newEntry(0xffaf, KeyEvent.KEYCODE_SLASH),
        newEntry(0xff8d, KeyEvent.KEYCODE_ENTER),
        newEntry(0xffae, KeyEvent.KEYCODE_PERIOD),
        newEntry(0xff50, KeyEvent.KEYCODE_MOVE_HOME),
        newEntry(0xff57, KeyEvent.KEYCODE_MOVE_END),

        // Key codes
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_RIGHT_0, KeyEvent.KEYCODE_DPAD_RIGHT),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_LEFT_0, KeyEvent.KEYCODE_DPAD_LEFT),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_UP_0, KeyEvent.KEYCODE_DPAD_UP),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_DOWN_0, KeyEvent.KEYCODE_DPAD_DOWN),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_PUSH_0, KeyEvent.KEYCODE_DPAD_CENTER),
        newPlainEntry(VNCMirrorLinkKeys.XK_DEVICE_OK, KeyEvent.KEYCODE_ENTER),
        newPlainEntry(VNCMirrorLinkKeys.XK_DEVICE_SEARCH, KeyEvent.KEYCODE_SEARCH),

        newCharEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, true),
        newCharEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, true),
        newCharEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_STOP, KeyEvent.KEYCODE_MEDIA_STOP, true),
        newCharEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, true),
        newCharEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_REWIND, true),
        newCharEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT, true),
        newCharEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS, true),
        newCharEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_PHOTO, KeyEvent.KEYCODE_CAMERA, true),
        newCharEntry(VNCMirrorLinkKeys.XK_DEVICE_SOFT_LEFT, KeyEvent.KEYCODE_SOFT_LEFT, true),
        newCharEntry(VNCMirrorLinkKeys.XK_DEVICE_SOFT_RIGHT, KeyEvent.KEYCODE_SOFT_RIGHT, true),
        newCharEntry(VNCMirrorLinkKeys.XK_DEVICE_PHONE_CALL, KeyEvent.KEYCODE_CALL, true),
        newCharEntry(VNCMirrorLinkKeys.XK_DEVICE_PHONE_END, KeyEvent.KEYCODE_ENDCALL, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_0, KeyEvent.KEYCODE_0, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_1, KeyEvent.KEYCODE_1, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_2, KeyEvent.KEYCODE_2, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_3, KeyEvent.KEYCODE_3, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_4, KeyEvent.KEYCODE_4, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_5, KeyEvent.KEYCODE_5, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_6, KeyEvent.KEYCODE_6, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_7, KeyEvent.KEYCODE_7, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_8, KeyEvent.KEYCODE_8, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_9, KeyEvent.KEYCODE_9, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_POUND, KeyEvent.KEYCODE_POUND, true),
        newCharEntry(VNCMirrorLinkKeys.XK_ITU_KEY_ASTERIX, KeyEvent.KEYCODE_STAR, true),
        newCharEntry(VNCMirrorLinkKeys.XK_DEVICE_DELETE, KeyEvent.KEYCODE_DEL, true),
        newCharEntry(VNCMirrorLinkKeys.XK_DEVICE_BACKWARD, KeyEvent.KEYCODE_BACK, true),
        newCharEntry(VNCMirrorLinkKeys.XK_DEVICE_HOME, KeyEvent.KEYCODE_HOME, true),
        newCharEntry(VNCMirrorLinkKeys.XK_DEVICE_MENU, KeyEvent.KEYCODE_MENU, true),

        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_ROTATE_x_0, KeyEvent.KEYCODE_BUTTON_L1),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_ROTATE_X_0, KeyEvent.KEYCODE_BUTTON_R1),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_ROTATE_y_0, KeyEvent.KEYCODE_BUTTON_L2),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_ROTATE_Y_0, KeyEvent.KEYCODE_BUTTON_R2),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_ROTATE_z_0, KeyEvent.KEYCODE_TAB),

        newEntryWithMeta(VNCMirrorLinkKeys.XK_KNOB_2D_ROTATE_Z_0, KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON),

        newPlainEntry(VNCMirrorLinkKeys.XK_DEVICE_CLEAR, KeyEvent.KEYCODE_CLEAR),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_UP_RIGHT_0, KeyEvent.KEYCODE_BUTTON_1),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_UP_LEFT_0, KeyEvent.KEYCODE_BUTTON_2),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_DOWN_RIGHT_0, KeyEvent.KEYCODE_BUTTON_3),
        newPlainEntry(VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_DOWN_LEFT_0, KeyEvent.KEYCODE_BUTTON_4),

        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_0, KeyEvent.KEYCODE_F1),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_1, KeyEvent.KEYCODE_F2),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_2, KeyEvent.KEYCODE_F3),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_3, KeyEvent.KEYCODE_F4),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_4, KeyEvent.KEYCODE_F5),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_5, KeyEvent.KEYCODE_F6),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_6, KeyEvent.KEYCODE_F7),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_7, KeyEvent.KEYCODE_F8),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_8, KeyEvent.KEYCODE_F9),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_9, KeyEvent.KEYCODE_F10),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_10, KeyEvent.KEYCODE_F11),
        newPlainEntry(VNCMirrorLinkKeys.XK_FUNCTION_KEY_11, KeyEvent.KEYCODE_F12),

        newPlainEntry(VNCMirrorLinkKeys.XK_DEVICE_ZOOM_IN, KeyEvent.KEYCODE_ZOOM_IN),
        newPlainEntry(VNCMirrorLinkKeys.XK_DEVICE_ZOOM_OUT, KeyEvent.KEYCODE_ZOOM_OUT),

        newPlainEntry(VNCMirrorLinkKeys.XK_DEVICE_APPLICATION, KeyEvent.KEYCODE_APP_SWITCH),
        newPlainEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_MUTE, KeyEvent.KEYCODE_VOLUME_MUTE),
        newPlainEntry(VNCMirrorLinkKeys.XK_MULTIMEDIA_UNMUTE, KeyEvent.KEYCODE_VOLUME_MUTE));

    /**
     * Key mappings looked up by resolve() when no scan code is supplied.
     */
    private final Collection<KeyMapping> secondaryMappings = Arrays.asList(
        newEntryWithFlag(106, KeyEvent.KEYCODE_DPAD_DOWN, true),
        newEntryWithFlag(107, KeyEvent.KEYCODE_DPAD_UP, true),
        newEntryWithFlag(104, KeyEvent.KEYCODE_DPAD_LEFT, true),
        newEntryWithFlag(108, KeyEvent.KEYCODE_DPAD_RIGHT, true),
        newEntryWithFlag(0x00, KeyEvent.KEYCODE_SOFT_LEFT, true),
        newEntryWithFlag(0x01, KeyEvent.KEYCODE_SOFT_RIGHT, true),
        newEntryWithFlag(83, KeyEvent.KEYCODE_DPAD_CENTER, true),
        newEntryWithFlag(68, KeyEvent.KEYCODE_BACK, true),
        newEntryWithFlag(77, KeyEvent.KEYCODE_MENU, true),
        newEntryWithFlag(42, KeyEvent.KEYCODE_STAR, true),
        newEntryWithFlag(35, KeyEvent.KEYCODE_POUND, true),
        newEntryWithFlag(80, KeyEvent.KEYCODE_POWER, true),
        newEntryWithFlag(45, KeyEvent.KEYCODE_VOLUME_DOWN, true),
        newEntryWithFlag(43, KeyEvent.KEYCODE_VOLUME_UP, true),
        newEntryWithFlag(72, KeyEvent.KEYCODE_HOME, true),
        newEntryWithFlag(66, KeyEvent.KEYCODE_BACK, true),
        newEntryWithFlag(0x00, KeyEvent.KEYCODE_SOFT_LEFT, true),
        newEntryWithFlag(0x01, KeyEvent.KEYCODE_SOFT_RIGHT, true),
        newEntryWithFlag(0x02, KeyEvent.KEYCODE_CALL, true),
        newEntryWithFlag(0x03, KeyEvent.KEYCODE_ENDCALL, true));

    /**
     * Wrapped in an outer collection so the constructor can loop over groups of ranges; holds
     * codes 48..57 for keysByScanCode.
     */
    private final Collection<Collection<?>> digitMappings = Arrays.asList(
        createRange(48, 57, KeyEvent.KEYCODE_0));

    /**
     * Maps keysyms 0xffb0..0xffb9 onto KEYCODE_0..KEYCODE_9 in keysByUnicode.
     */
    private final Collection<Collection<?>> numpadMappings = Arrays.asList(
        createRange(0xffb0, 0xffb9, KeyEvent.KEYCODE_0));

    public KeyMap()
    {
        keysByUnicode = new HashMap<Long, Key>();
        keysByScanCode = new HashMap<Long, Key>();
        deadKeyChars = new HashMap<Long, char[]>();

        // The fixed tables go in first, so registerKey, which runs later inside buildTables,
        // replaces any code that the device layout also produces.
        populate(keysByUnicode, primaryMappings);
        populate(keysByScanCode, secondaryMappings);

        // Numpad digits are independent from numlock.  Therefore we map the
        // numpad digit keysyms to the normal digit keysyms as some keyboard
        // maps use one and some use the other.
        for (Collection<?> entryList : numpadMappings)
        {
            // The unchecked cast holds because numpadMappings only contains lists built by
            // createRange.
            populate(keysByUnicode, (Collection<KeyMapping>)entryList);
        }

        // Create mappings for the digit rows.
        for (Collection<?> entryList : digitMappings)
        {
            // Same unchecked cast as above; digitMappings holds only createRange output.
            populate(keysByScanCode, (Collection<KeyMapping>)entryList);
        }

        // Must run after the maps are created, since registerKey and putDeadKeyChars write into
        // them.
        buildTables();
    }

    /**
     * Inclusive range of character values that buildTables probes for dead-key accents.
     */
    private static int combiningStart = 768;
    private static int combiningEnd = 776;

    void buildTables()
    {
        // Probes each keycode below getMaxKeyCode under four meta states. Because registerKey
        // overwrites, the last call wins when several produce the same character: the unmodified
        // key beats shift, which beats alt, which beats the symbol layer.
        int maxKeyCode = KeyEvent.getMaxKeyCode();
        for (int keyCode = 0; keyCode < maxKeyCode; keyCode++)
        {
            // Fetch the character on the symbol layer
            registerKey(keyCode, KeyEvent.META_SYM_ON);

            // Fetch the character with left alt held
            registerKey(keyCode, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);

            // Fetch the shifted letter (uppercase) or shifted punctuation or
            // symbol, depending on keyboard map
            registerKey(keyCode, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);

            // Fetch the unmodified letter (lowercase)
            registerKey(keyCode, 0);
        }

        // Second pass: loads the character map for the same device value that registerKey uses,
        // then finds the key that types each probed character.
        KeyCharacterMap km = KeyCharacterMap.load(InputInjector.getVirtualDeviceId());
        for (int ch = combiningStart; ch <= combiningEnd; ch++)
        {
            char[] text = new char[] { (char)ch };
            // getEvents returns null when the character can't be typed with this map, and such
            // characters are skipped.
            android.view.KeyEvent[] events = km.getEvents(text);
            if (events != null)
            {
                int combining = 0;
                // Find a KeyCode to map it to.
                for (int eventIndex = 0; eventIndex < events.length; eventIndex++)
                {
                    // Stops at the first event whose KeyCharacterMap.get result has the top bit
                    // (KeyCharacterMap.COMBINING_ACCENT) set; if none has it, combining keeps the
                    // last event's value and no pairs are recorded.
                    combining = km.get(events[eventIndex].getKeyCode(), events[eventIndex].getMetaState());
                    if ((combining & KeyCharacterMap.COMBINING_ACCENT) != 0)
                    {
                        break;
                    }
                }
                // Only when an accent key was found is its flag cleared, leaving the accent
                // character that getDeadChar combines with each ASCII letter.
                if ((combining & KeyCharacterMap.COMBINING_ACCENT) != 0)
                {
                    // Now iterate the alphabet
                    combining = combining & KeyCharacterMap.COMBINING_ACCENT_MASK;
                    int base;
                    for (base = 'A'; base <= 'Z'; base++)
                    {
                        // getDeadChar returns 0 when the accent and letter have no composed form,
                        // so only real compositions are stored.
                        int c = KeyCharacterMap.getDeadChar(combining, base);
                        if (c != 0)
                        {
                            // Keyed by the composed character; if a later letter yields the same
                            // composed character, it replaces the stored pair.
                            putDeadKeyChars(c, ch, base);
                        }
                    }
                    for (base = 'a'; base <= 'z'; base++)
                    {
                        int c = KeyCharacterMap.getDeadChar(combining, base);
                        if (c != 0)
                        {
                            putDeadKeyChars(c, ch, base);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the combining character followed by the base letter; the casts to char keep only the
     * low 16 bits.
     */
    private void putDeadKeyChars(long composedChar, int combining, int base)
    {
        char[] value = new char[2];
        value[0] = (char)combining;
        value[1] = (char)base;
        deadKeyChars.put(composedChar, value);
    }

    /**
     * Returns the accent and base letter for a composed character, or null when buildTables
     * recorded none.
     */
    char[] getDeadKeyChars(long composedChar)
    {
        return deadKeyChars.get(composedChar);
    }

    void registerKey(int keyCode, int metaState)
    {
        KeyEvent ke;
        long time;
        time = SystemClock.uptimeMillis();
        // Builds a synthetic ACTION_DOWN event with repeat 0 and the given meta state, passing
        // InputInjector.getVirtualDeviceId() in the device-id position, so the character is read
        // from that device's layout.
        ke = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0, metaState, InputInjector.getVirtualDeviceId(), 0);

        // getUnicodeChar returns 0 when the key produces no character under this meta state, and
        // such keys are not recorded.
        int unicodeChar = ke.getUnicodeChar(metaState);
        if (unicodeChar != 0)
        {
            Key key = new Key(keyCode, metaState);
            // Keyed by the character value; an existing entry, including one from the fixed
            // tables, is replaced.
            keysByUnicode.put((long)unicodeChar, key);
        }
    }

    /**
     * Lookup the corresponding key event for the specified unicode char.
     * @param pKeySym the key symbol to look up
     * @param pNormalize divert private keysyms to virtual keys.
     */
    public Key lookup(final long pKeySym, final boolean pNormalize)
    {
        // A direct hit in keysByUnicode is returned whatever pNormalize says.
        Key key = keysByUnicode.get(pKeySym);
        if ((key == null) && pNormalize)
        {
            // Fallback only for codes in 0x30000000..0x3000ffff inclusive that are missing from
            // the table. It returns an id-only Key with keyCode 0; for example 0x30000500 yields
            // id 0x30000500, while with pNormalize false the result is null.
            if ((pKeySym >= (0x30000000))
                && (pKeySym <= (0x30000000 + 0xffff)))
            {
                key = new Key(true, pKeySym);
            }
        }
        return key;
    }

    /**
     * Resolve a received VNC key event to the Key which should be posted.
     * @param scanCode the scan code for the key press, or 0 if not supplied
     * @param unicode the keycode to use when a scan code is supplied, otherwise the code to look up
     */
    public Key resolve(final long scanCode, final long unicode)
    {
        // A nonzero scan code means unicode already holds the Android keycode. It is truncated to
        // int and wrapped with meta 0 and shifted true.
        if (scanCode != 0)
        {
            return new Key((int)unicode, 0, true);
        }
        else
        {
            // Otherwise unicode is looked up in keysByScanCode; for example 48 gives KEYCODE_0,
            // and unmapped values return null.
            return keysByScanCode.get(unicode);
        }
    }

    /**
     * Character or keysym value to Key, filled by the fixed tables, the numpad range and
     * registerKey.
     */
    private Map<Long, Key> keysByUnicode;
    /**
     * Table that resolve reads when no scan code is supplied.
     */
    private Map<Long, Key> keysByScanCode;
    /**
     * Composed character to its accent and base-letter pair, filled by buildTables.
     */
    private Map<Long, char[]> deadKeyChars;
}
