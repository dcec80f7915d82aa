/*
 * SortedMultiValueMap's rules: value sets come out in key order whatever the order of adding,
 * removing a value takes it from under its key, and removing the last value empties the map.
 */
package com.lantarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SortedMultiValueMapTest {
    @Test
    public void valuesInKeyOrderAndEmptyAfterLastRemoval() {
        MultiValueMap<Integer, String> map = new SortedMultiValueMap<Integer, String>();
        map.addValue(17, "c");
        map.addValue(3, "a");
        map.addValue(17, "d");
        map.addValue(3, "b");
        assertEquals("[a, b, c, d]", flatten(map).toString());

        map.removeValue("a");
        map.removeValue("b");
        map.removeValue("c");
        assertEquals("[d]", flatten(map).toString());
        assertFalse(map.isEmpty());
        map.removeValue("d");
        assertTrue(map.isEmpty());
    }

    private static List<String> flatten(MultiValueMap<Integer, String> map) {
        List<String> all = new ArrayList<String>();
        for (Set<String> set : map.values()) {
            all.addAll(set);
        }
        return all;
    }
}
