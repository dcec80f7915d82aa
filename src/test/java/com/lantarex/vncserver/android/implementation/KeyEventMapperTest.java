/*
 * KeyEventMapper's native mapping arrays: one array per key range in a fixed order, indexed by
 * keycode minus the range start, converted back to the same map; unmappable keys and a wrong
 * number of arrays are refused.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lantarex.vncserver.core.VncException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class KeyEventMapperTest {
    @Test
    public void mapsToArraysAndBack() throws VncException {
        // There is one key in each of the five ranges, which start at 0x30000000, 0x30000100,
        // 0x30000200, 0x30000300 and 0x30000400. A key lands at the index keycode minus its range
        // start, so 0x3000010b goes to arrays[1][0x0b].
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(0x30000001, 0x30000000);
        map.put(0x3000010b, 0x30000100);
        map.put(0x30000205, 0x3000020d);
        map.put(0x30000300, 0x30000201);
        map.put(0x30000409, 0x30000400);
        int[][] arrays = KeyEventMapper.toNativeArrays(map);
        int[][] empty = KeyEventMapper.createEmptyMappingArrays();
        // These are the array lengths for each range, the same for converted and empty arrays; the
        // second range has 0x0c entries, so its last key is 0x3000010b.
        int[] sizes = { 0x40, 0x0c, 0x20, 0x100, 0x0a };
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], arrays[i].length);
            assertEquals(sizes[i], empty[i].length);
        }
        assertEquals(0x30000000, arrays[0][1]);
        assertEquals(0x30000100, arrays[1][0x0b]);
        assertEquals(0x3000020d, arrays[2][5]);
        assertEquals(0x30000201, arrays[3][0]);
        assertEquals(0x30000400, arrays[4][9]);
        assertEquals(map, KeyEventMapper.fromNativeArrays(arrays));
    }

    @Test
    public void refusesUnmappableKeysAndWrongArrays() {
        // 0x3000010c and 0x3000040a are each one past the end of their range, and 0x20 falls in no
        // range; each one fails with code 60.
        for (int key : new int[] { 0x3000010c, 0x3000040a, 0x20 }) {
            Map<Integer, Integer> map = new HashMap<Integer, Integer>();
            map.put(key, 1);
            try {
                KeyEventMapper.toNativeArrays(map);
                fail();
            } catch (VncException e) {
                assertEquals(60, e.errorCode);
            }
        }
        try {
            // Four arrays instead of the five ranges are refused.
            KeyEventMapper.fromNativeArrays(new int[4][]);
            fail();
        } catch (RuntimeException e) {
            // expected
        }
    }
}
