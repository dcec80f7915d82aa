/*
 * Describes the MirrorLink keycode ranges as intervals from minKeycode up to but not including
 * maxKeycode, each with its own rule for reading support from an event configuration. A keycode's
 * array slot is keycode minus minKeycode, and toArray, fromArray and createEmptyArray all share
 * this layout with the native arrays. Five single instances are exposed as static fields, and each
 * subclass only supplies isKeySupported.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.mirrorlink.EventConfiguration;
import com.lantarex.mirrorlink.VNCServerEventConfiguration;

import java.util.Map;
import java.util.Set;

/**
 * A contiguous range of MirrorLink keycodes, and how to tell whether an event
 * configuration supports each of them.
 */
abstract class KeyRange {
    protected int minKeycode;
    protected int maxKeycode;
    
    /**
     * Creates a new KeyRange.
     * 
     * @param minKeycode The smallest keycode which could be in the range
     * @param maxKeycode One past the maximum keycode in the range
     */
    KeyRange(int minKeycode, int maxKeycode) {
        // A range must hold at least one keycode, since maxKeycode itself is excluded.
        if (minKeycode >= maxKeycode) {
            throw new RuntimeException("Minimum keycode must be less than maximum keycode");
        }

        this.minKeycode = minKeycode;
        this.maxKeycode = maxKeycode;
    }
    
    /**
     * Determines if a given keycode could be part of this range.
     * 
     * @param keycode The keycode to check
     * 
     * @return true if it is part of the range; false otherwise
     */
    boolean contains(int keycode) {
        return keycode >= minKeycode && keycode < maxKeycode;
    }
    
    /**
     * Accumulates all keys supported by the event configuration within this range.
     * 
     * @param keysSupported The keyset to add supported keys to
     * @param config The event configuration to check
     */
    void collectSupportedKeys(Set<Integer> keysSupported, 
            VNCServerEventConfiguration config) {
        // Every keycode in the range is tested, so the cost grows with the range size; the
        // function range alone has 256 keys.
        for (int keycode = minKeycode; keycode < maxKeycode; ++keycode) {
            if (isSupported(keycode, config)) {
                keysSupported.add(keycode);
            }
        }
    }

    /**
     * Creates an integer array, initialised to zero, which can store a mapping
     * for the keys within this range.
     * 
     * @return An array representing the range, initialised with zeros, for use
     * with the native code    
     */
    int[] createEmptyArray() {
        return new int[(maxKeycode - minKeycode)];
    }
    
    /**
     * Creates an array based on the mapping information in a map.  Keys in this
     * range that are not in the map will be initialised to zero.
     * 
     * @param map The key mapping
     * @return A converted mapping
     */
    int[] toArray(Map<Integer, Integer> map) {
        int[] nativeMapping = new int[maxKeycode - minKeycode];
        
        for (int keycode = minKeycode; keycode < maxKeycode; ++keycode) {
            // Keys missing from the map keep the default 0 in their slot.
            if (map.containsKey(keycode)) {
                nativeMapping[keycode - minKeycode] = map.get(keycode);
            }
        }
        
        return nativeMapping;
    }
    
    /**
     * Converts an array of events to a map, adding them to the target passed in. 
     * Only positive entries in the array will be added.
     * 
     * @param map The target map to update
     * @param nativeMapping The native mapping to add
     */
    void fromArray(Map<Integer, Integer> map, int[] nativeMapping) {
        // A null map or array adds nothing and returns quietly, unlike a size mismatch, which
        // throws.
        if (map == null || nativeMapping == null) {
            return;
        }
        
        if (nativeMapping.length != maxKeycode - minKeycode) {
            throw new RuntimeException("JNI array size does not match size of keys");
        } 
        
        for (int keycode = minKeycode; keycode < maxKeycode; ++keycode) {
            int target = nativeMapping[keycode - minKeycode];                    
            
            // Only positive targets are added, so a 0, which toArray writes for unmapped keys,
            // reads back as no entry.
            if (target > 0) {
                map.put(keycode, target);
            }
        }
    }

    private boolean isSupported(int keycode, VNCServerEventConfiguration config) {
        return contains(keycode) && isKeySupported(keycode, config);
    }

    protected abstract boolean isKeySupported(int mappableKey,
            VNCServerEventConfiguration config);
    
    private static class KnobKeyRange extends KeyRange {
        // Knob key support bit for each action (low nibble); shifted by 8 bits per axis.
        private static final int[] KNOB_MASKS = {
            1, 1, 2, 4, 4, 2, 4, 4, 8, 16, 32, 32, 64, 64, 128, 128
        };
        
        KnobKeyRange() {
            super(KEY_KNOB_BASE, KEY_KNOB_TOP);
        }

        @Override
        protected boolean isKeySupported(int mappableKey, VNCServerEventConfiguration config) {
            int mask = knobMaskFor(mappableKey);                      
            return (config.getKnobKeySupport() & mask) != 0;
        }
        
        private int knobMaskFor(int keycode) {
            // Bits 4 and 5 of the keycode select the axis (0 to 3 across the 64-key range), and
            // the low 4 bits select the action. Example: 0x30000013 gives axis 1 and action 3;
            // KNOB_MASKS[3] is 4, so the mask is 4 << 8 = 0x400.
            int axis = (keycode >> KEY_KNOB_AXIS_SHIFT) & 3;
            int action = keycode & 15;
            
            return KNOB_MASKS[action] << (8 * axis);
        }
    }
    
    private static class MiscKeyRange extends KeyRange {
        MiscKeyRange() {
            super(KEY_MISC_BASE, KEY_MISC_TOP);
        }

        @Override
        protected boolean isKeySupported(int mappableKey,
                VNCServerEventConfiguration config) {
            // Every key in the misc range depends only on bit 0 of the misc support value.
            return (config.getMiscKeySupport() & EventConfiguration.MISC_KEY_SUPPORT_ITU) != 0;
        }
    }
    
    private static class DeviceKeyRange extends KeyRange {
        DeviceKeyRange() {
            super(KEY_DEVICE_BASE, KEY_DEVICE_TOP);
        }

        @Override
        protected boolean isKeySupported(int mappableKey,
                VNCServerEventConfiguration config) {
            // Each of the 32 device keys has its own bit, numbered by its offset from minKeycode.
            int maskBit = 1 << (mappableKey - minKeycode);
            return (config.getDeviceKeySupport() & maskBit) != 0;
        }
    }
    
    private static class FunctionKeyRange extends KeyRange {
        FunctionKeyRange() {
            super(KEY_FUNCTION_BASE, KEY_FUNCTION_TOP);
        }

        @Override
        protected boolean isKeySupported(int mappableKey,
                VNCServerEventConfiguration config) {
            // Function keys are supported by count rather than by mask: only the first n keys of
            // the range count, where n is the configured number.
            return (mappableKey - minKeycode) < config.getNumFunctionKeysSupported();
        }
    }
    
    private static class MultimediaKeyRange extends KeyRange {
        MultimediaKeyRange() {
            super(KEY_MULTIMEDIA_BASE, KEY_MULTIMEDIA_TOP);
        }
        
        @Override
        protected boolean isKeySupported(int mappableKey,
                VNCServerEventConfiguration config) {
            // Each multimedia key has one bit, at offset 0 to 9 from minKeycode.
            int maskBit = 1 << (mappableKey - minKeycode);
            return (config.getMultimediaKeySupport() & maskBit) != 0;
        }
    }
    
    private static final int KEY_KNOB_BASE = 0x30000000;
    private static final int KEY_KNOB_TOP = 0x30000040;

    /**
     * Shift that moves a knob keycode's axis bits down to bit 0.
     */
    private static final int KEY_KNOB_AXIS_SHIFT = 4;
    
    private static final int KEY_DEVICE_BASE = 0x30000200;
    private static final int KEY_DEVICE_TOP = 0x30000220;

    private static final int KEY_FUNCTION_BASE = 0x30000300;
    private static final int KEY_FUNCTION_TOP = 0x30000400;

    /**
     * This range starts where the function range ends; since each range excludes its top, the two
     * do not overlap.
     */
    private static final int KEY_MULTIMEDIA_BASE = 0x30000400;
    private static final int KEY_MULTIMEDIA_TOP = 0x3000040A;
    
    private static final int KEY_MISC_BASE = 0x30000100;
    private static final int KEY_MISC_TOP = 0x3000010C;
    
    /**
     * These are shared single instances; KeyEventMapper lists them in its own fixed order for the
     * native arrays.
     */
    static final KeyRange KNOB_KEYS = new KnobKeyRange();
    static final KeyRange MISC_KEYS = new MiscKeyRange();
    static final KeyRange DEVICE_KEYS = new DeviceKeyRange();
    static final KeyRange FUNCTION_KEYS = new FunctionKeyRange();
    static final KeyRange MULTIMEDIA_KEYS = new MultimediaKeyRange();
}
