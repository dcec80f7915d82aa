/*
 * Builds and checks the server's MirrorLink key event setup. It fills in an event configuration,
 * validates one against the MirrorLink version, derives a remapping of client keys to server keys,
 * and converts mappings to and from per-range int arrays for native code. All the array
 * conversions use KEY_RANGES in one fixed order, so array i belongs to the same KeyRange in both
 * directions. An instance exists only after validateConfiguration passes, and buildKeyMapping then
 * combines the stored server configuration with a client's configuration.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.mirrorlink.EventConfiguration;
import com.lantarex.mirrorlink.VNCClientEventConfiguration;
import com.lantarex.mirrorlink.VNCMirrorLinkKeys;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;
import com.lantarex.vncserver.core.VncException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts between the various VNCServerEventConfiguration classes and the 
 * corresponding native data structures.
 */
class KeyEventMapper {
    private static final Logger logger = Logger.getLogger("MirrorLinkEventManager");

    /**
     * Error code passed to VncException when an argument is null or badly formed.
     */
    private static final int ERROR_INVALID_ARG = 60;
    /**
     * Error code passed to VncException when a feature flag is not allowed at the current
     * MirrorLink version.
     */
    private static final int ERROR_DEPRECATED = 68;
    /**
     * Knob keys that a MirrorLink 1.3 server, and a client without pointer events, must support:
     * Z axis push, X axis shift, Y axis shift and Z axis rotate.
     */
    static final int REQUIRED_KNOB_KEYS = EventConfiguration.KNOB_KEY_SUPPORT_PUSH_Z_0
            | EventConfiguration.KNOB_KEY_SUPPORT_SHIFT_X_0
            | EventConfiguration.KNOB_KEY_SUPPORT_SHIFT_Y_0
            | EventConfiguration.KNOB_KEY_SUPPORT_ROTATE_Z_0;
    
    /**
     * Constructs a new VNCServerEventConfiguration for the default locale, with extra key
     * support added and the pointer type replaced if requested.
     * 
     * @param original  The original server configuration
     * @param pointerId The pointer type to advertise, or null to leave it unchanged
     * 
     * @return A modified configuration, or null if the original was null
     */
    static VNCServerEventConfiguration withPointerDevice(VNCServerEventConfiguration original, 
            Integer pointerId) {
        if (original == null) {
            return null;
        }

        // Fixed masks are OR'd onto the original bits, so nothing the original advertised is lost.
        // knobKeys always includes all of 0x8b and deviceKeys always includes 0x1000, which are
        // the bits validateConfiguration requires at the current version.
        int knobKeys = original.getKnobKeySupport() | 0xef; 
        int deviceKeys = original.getDeviceKeySupport() | 0xf7e0; 
        int miscKeys = original.getMiscKeySupport() | 0xc08; 
        int multimediaKeys = original.getMultimediaKeySupport() | 0x3ff;

        int pointerSupport = original.getPointerSupport();

        // Only the top byte holds the pointer type: the low 24 bits are kept and pointerId fills
        // bits 24 to 31. Example: 0x12345678 with pointerId 2 becomes 0x02345678.
        if (pointerId != null) {
            pointerSupport &= 0xffffff;
            pointerSupport |= pointerId << 24;
        }

        // The default locale's language and country fill both the keyboard fields and the UI
        // fields, whatever the original held.
        return new VNCServerEventConfiguration(
                Locale.getDefault().getLanguage(), 
                Locale.getDefault().getCountry(),
                Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry(),
                knobKeys, 
                deviceKeys, 
                multimediaKeys,
                miscKeys,
                pointerSupport);
    }
    
    /**
     * Performs validation on the VNCServerEventConfiguration structure.
     * 
     * @param mirrorLinkVersion The MirrorLink event list version
     * @param config The configuration to validate
     * 
     * @throws VncException if the configuration is invalid
     */
    static void validateConfiguration(MirrorLinkVersion mirrorLinkVersion,
                                      VNCServerEventConfiguration config) 
                                      throws VncException {
        if (config == null) {
            throw new VncException(ERROR_INVALID_ARG);
        }

        // Null codes are rejected before the length check below, so length() is never called on
        // null; both paths log the same message.
        if (config.getKeyboardLanguage() == null ||
            config.getKeyboardCountry() == null ||
            config.getUiLanguage() == null ||
            config.getUiCountry() == null) {
            logger.severe("UI and country keyboard/language codes must be " + 
                        "exactly two characters long");
            throw new VncException(ERROR_INVALID_ARG);
        } 
        
        // Check that the country and language strings are the correct size.
        if (config.getKeyboardLanguage().length() != 2 ||
            config.getKeyboardCountry().length() != 2 ||
            config.getUiLanguage().length() != 2 ||
            config.getUiCountry().length() != 2) {
            logger.severe("UI and country keyboard/language codes must be " + 
                        "exactly two characters long");
             throw new VncException(ERROR_INVALID_ARG);
        }

        // The stricter checks below apply only at or above MirrorLinkVersion.CURRENT. Older
        // versions pass once the locale-code checks succeed.
        if (mirrorLinkVersion.isAtLeast(MirrorLinkVersion.CURRENT)) {
            // These miscellaneous key event masks were deprecated in MirrorLink 1.3
            int miscKeys = config.getMiscKeySupport();
            // Deprecated capabilities fail with ERROR_DEPRECATED rather than ERROR_INVALID_ARG,
            // and the checks stop at the first one found.
            if (config.isITUKeySupported()) {
                logger.log(Level.SEVERE, "ITU Keypad support is deprecated for " + 
                        "MirrorLink 1.3 servers.");
                throw new VncException(ERROR_DEPRECATED);
            }
            
            if (config.isVirtualKeyboardTriggerSupported()) {
                logger.log(Level.SEVERE, "Virtual Keyboard Trigger support is deprecated for " + 
                        "MirrorLink 1.3 servers.");
                throw new VncException(ERROR_DEPRECATED);
            }
            
            if (config.isKeyEventListingSupported()) {
                logger.log(Level.SEVERE, "Key Event Listing support is deprecated for " + 
                        "MirrorLink 1.3 servers.");
                throw new VncException(ERROR_DEPRECATED);
            } 
            
            if (!config.isEventMappingSupported()) {
                logger.log(Level.SEVERE, "MirrorLink 1.3 servers must support event mapping");
                throw new VncException(ERROR_INVALID_ARG);
            }
            
            int knobMask = REQUIRED_KNOB_KEYS;
            int knobSupported = config.getKnobKeySupport();
            
            // All four bits of knobMask must be set; for example, a support value of 0x0b lacks
            // 0x80 and is rejected.
            if ((knobSupported & knobMask) != knobMask) {
                logger.log(Level.SEVERE, "MirrorLink 1.3 Servers must support the following Knob Key events:");
                logger.log(Level.SEVERE, "    Z axis push");
                logger.log(Level.SEVERE, "    X axis shift");
                logger.log(Level.SEVERE, "    Y axis shift");
                logger.log(Level.SEVERE, "    Z axis rotate");
                logger.log(Level.SEVERE, "Supported knob keys: " + knobSupported);
                
                throw new VncException(ERROR_INVALID_ARG);
            }
            
            int deviceSupported = config.getDeviceKeySupport();
            int devMask = EventConfiguration.DEVICE_KEY_SUPPORT_BACKWARD;
            
            // Bit 12 (0x1000) of the device support value must be set.
            if ((deviceSupported & devMask) == 0) {
                logger.log(Level.SEVERE, "MirrorLink 1.3 Servers must support the backward device key.");
                logger.log(Level.SEVERE, "Supported device keys: " + deviceSupported);
             
                throw new VncException(ERROR_INVALID_ARG);            
            }
        }
    }
    
    /**
     * Determines if a given keycode is part of the High MirrorLink keyset.
     * 
     * @param keycode The keycode to examine
     * 
     * @return true if the keycode is part of the High MirrorLink keyset; false otherwise
     */
    private static boolean isMappableKeysym(int keycode) {
        // A keycode is mappable if it falls inside any entry of KEY_RANGES; each range excludes
        // its upper bound.
        for (KeyRange keyRange : KEY_RANGES) {
            if (keyRange.contains(keycode)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Creates arrays with enough space to map every keyspace (see KEY_RANGES). 
     * The arrays are pre-populated with zeros.
     * 
     * @return empty mapping arrays, one per key range
     */
    static int[][] createEmptyMappingArrays() {
        // Makes one zero-filled array per range in KEY_RANGES order, sized so that the index is
        // the keycode minus the range's minimum.
        int[][] emptyMappings = new int[KEY_RANGES.length][];

        for (int rangeIdx = 0; rangeIdx < KEY_RANGES.length; ++rangeIdx) {
            emptyMappings[rangeIdx] = KEY_RANGES[rangeIdx].createEmptyArray();
        }

        return emptyMappings;
    }
    
    /**
     * Converts a map of keycodes to targets into one array per KEY_RANGES entry, indexed by
     * keycode minus the range's minimum, with 0 where a key has no mapping. A null map, or any key
     * outside every range, fails with ERROR_INVALID_ARG before any array is built.
     */
    static int[][] toNativeArrays(Map<Integer, Integer> maps) throws VncException {
        if (maps == null) {
            throw new VncException(ERROR_INVALID_ARG);
        }

        for (int keycode : maps.keySet()) {
            if (!isMappableKeysym(keycode)) {
                logger.severe(String.format(
                    Locale.US, 
                    "Mapping of key symbol 0x%08x attempted - this is " +
                    "not a mappable high MirrorLink keysym.",
                    keycode));
                throw new VncException(ERROR_INVALID_ARG);
            }
        }        
        
        int[][] nativeMappings = new int[KEY_RANGES.length][];
        
        for (int rangeIdx = 0; rangeIdx < KEY_RANGES.length; ++rangeIdx) {
            nativeMappings[rangeIdx] = KEY_RANGES[rangeIdx].toArray(maps);
        }

        return nativeMappings;
    }
    
    /**
     * The reverse of toNativeArrays. nativeMapping must hold one array per KEY_RANGES entry in the
     * same order, or a RuntimeException is thrown. Each range adds only its positive entries, so 0
     * reads back as unmapped.
     */
    static Map<Integer, Integer> fromNativeArrays(int[][] nativeMapping) {
        if (nativeMapping.length != KEY_RANGES.length) {
            throw new RuntimeException("Event Mapping JNI arrays does not match " +
                    "MirrorLink Key Set");
        }
        
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        
        for (int rangeIdx = 0; rangeIdx < KEY_RANGES.length; ++rangeIdx) {
            KEY_RANGES[rangeIdx].fromArray(result, nativeMapping[rangeIdx]);
        }

        return result;
    }
    
    private final MirrorLinkVersion mirrorLinkVersion;

    private final VNCServerEventConfiguration serverConfiguration;
    
    /**
     * Validation runs before the fields are set, so an instance always holds a configuration that
     * passed validateConfiguration for its version.
     */
    KeyEventMapper(MirrorLinkVersion mirrorLinkVersion, 
              VNCServerEventConfiguration serverConfiguration) throws VncException {
        validateConfiguration(mirrorLinkVersion, serverConfiguration);
        
        this.mirrorLinkVersion = mirrorLinkVersion;
        this.serverConfiguration = serverConfiguration;
    }
    
    /**
     * Builds the initial keyboard event mapping between the server and client.
     * 
     * @param clientConfig The client configuration to compare against
     * 
     * @return A mapping between client key and server key, or an empty map if the server
     * does not support event mapping.
     */
    Map<Integer, Integer> buildKeyMapping(VNCClientEventConfiguration clientConfig) {
        // Each entry goes from a key the client may send to the server key it stands for.
        Map<Integer, Integer> keyMap = new HashMap<Integer, Integer>();

        if (!serverConfiguration.isEventMappingSupported()) {
            return keyMap;
        }
        
        // Every server-supported key first maps to itself; the remaps below overwrite only the
        // entries for client keys.
        final Set<Integer> serverKeys = getSupportedKeys(serverConfiguration);

        for (Integer serverKey : serverKeys) {
            keyMap.put(serverKey, serverKey);
        }
        
        // Remapping happens only below MirrorLinkVersion.CURRENT and only when the client also
        // supports event mapping; otherwise the result is the identity map.
        if (mirrorLinkVersion.isAtLeast(MirrorLinkVersion.CURRENT) ||
                !clientConfig.isEventMappingSupported()) {
            return keyMap;
        }

        final Set<Integer> clientKeys = getSupportedKeys(clientConfig);
        
        // Entries are handled in table order, so an earlier server key can take a client key that
        // a later entry would also want.
        for (int[] priorities : remapCandidates) {
            int serverKey = priorities[0];
            
            // Don't remap anything that the server doesn't support.
            if (!serverKeys.contains(serverKey)) {
                continue;
            }

            // Do nothing if the client already supports it
            if (clientKeys.contains(serverKey)) {
                continue;
            }

            // Try remapping keys if the client doesn't support this key.
            boolean mapped = false;
            for (int i = 1; i < priorities.length; ++i) {
                int remapCandidate = priorities[i];

                // A candidate can be used only if the client supports it and it is unmapped or
                // still mapped to itself. remapTarget is unboxed for the comparison, so values are
                // compared, not references.
                Integer remapTarget = keyMap.get(remapCandidate);
                if (!clientKeys.contains(remapCandidate) || remapTarget != null 
                    && remapTarget != remapCandidate) {
                    continue;
                }
                
                // Example: if the server supports 0x3000020D and the client lacks it but has
                // 0x3000020B still mapped to itself, then 0x3000020B now maps to 0x3000020D.
                keyMap.put(remapCandidate, serverKey);
                mapped = true;
                logger.info("Remapped the key 0x" + Integer.toHexString(remapCandidate) + 
                        " to 0x" + Integer.toHexString(serverKey));
                break;
            }
            
            // Try looking for a remapping from a function key.
            if (!mapped) {
                // As a fallback, the first client function key above FUNCTION_KEYS.minKeycode that
                // is not already remapped is used. Client support is judged by the function key
                // count alone.
                int numFuncKeys = clientConfig.getNumFunctionKeysSupported();
                for (int i = 0; i < numFuncKeys; ++i) {
                    int remapCandidate = KeyRange.FUNCTION_KEYS.minKeycode + i;

                    Integer remapTarget = keyMap.get(remapCandidate);
                    if (remapTarget != null && remapTarget != remapCandidate) {
                        continue;
                    }
                    
                    keyMap.put(remapCandidate, serverKey);
                    logger.info("Remapped the key 0x" + Integer.toHexString(remapCandidate) + 
                            " to 0x" + Integer.toHexString(serverKey));
                    break;
                }
            }
        }
        
        return keyMap;
    }
    
    /**
     * Gathers every keycode that some range reports as supported by config; it is called for both
     * the server and the client configuration.
     */
    private Set<Integer> getSupportedKeys(
            VNCServerEventConfiguration config) {
        HashSet<Integer> keysSupported = new HashSet<Integer>();

        for (KeyRange keyRange : KEY_RANGES) {
            keyRange.collectSupportedKeys(keysSupported, config);
        }

        return keysSupported;
    }
    
    /**
     * Keys to remap for clients that lack them: the first entry is the server key, the rest
     * are client keys that may stand in for it, in order of preference.
     */
    private static final int[][] remapCandidates = {
        { VNCMirrorLinkKeys.XK_DEVICE_HOME, VNCMirrorLinkKeys.XK_DEVICE_FORWARD },
        { VNCMirrorLinkKeys.XK_DEVICE_MENU, VNCMirrorLinkKeys.XK_DEVICE_APPLICATION },
        { VNCMirrorLinkKeys.XK_DEVICE_BACKWARD, VNCMirrorLinkKeys.XK_DEVICE_CLEAR },
        { VNCMirrorLinkKeys.XK_DEVICE_SEARCH, VNCMirrorLinkKeys.XK_DEVICE_SOFT_LEFT },
        { VNCMirrorLinkKeys.XK_DEVICE_CLEAR, VNCMirrorLinkKeys.XK_DEVICE_SOFT_MIDDLE },
        { VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_RIGHT_0 },
        { VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_LEFT_0 },
        { VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_UP_0 },
        { VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_DOWN_0 },
        { VNCMirrorLinkKeys.XK_KNOB_2D_SHIFT_PUSH_0 },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_PLAY },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_PAUSE },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_STOP },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_FORWARD },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_REWIND },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_NEXT },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_PREVIOUS },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_MUTE },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_UNMUTE },
        { VNCMirrorLinkKeys.XK_MULTIMEDIA_PHOTO },
        { VNCMirrorLinkKeys.XK_DEVICE_PHONE_CALL },
        { VNCMirrorLinkKeys.XK_DEVICE_PHONE_END },
        { VNCMirrorLinkKeys.XK_DEVICE_SOFT_LEFT },
        { VNCMirrorLinkKeys.XK_DEVICE_SOFT_MIDDLE },
        { VNCMirrorLinkKeys.XK_DEVICE_SOFT_RIGHT },
        { VNCMirrorLinkKeys.XK_DEVICE_APPLICATION },
        { VNCMirrorLinkKeys.XK_DEVICE_OK },
        { VNCMirrorLinkKeys.XK_DEVICE_DELETE },
        { VNCMirrorLinkKeys.XK_DEVICE_ZOOM_IN },
        { VNCMirrorLinkKeys.XK_DEVICE_ZOOM_OUT },
        { VNCMirrorLinkKeys.XK_DEVICE_FORWARD },
    };
    
    /**
     * This fixed order is shared by all the native array conversions, so reordering it changes
     * which array index belongs to which range.
     */
    private static final KeyRange[] KEY_RANGES = {
        KeyRange.KNOB_KEYS,
        KeyRange.MISC_KEYS,
        KeyRange.DEVICE_KEYS,
        KeyRange.FUNCTION_KEYS,
        KeyRange.MULTIMEDIA_KEYS
    };    
}
