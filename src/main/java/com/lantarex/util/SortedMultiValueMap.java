/*
 * MultiValueMap whose keys are kept in their natural order (for an enum, the order of its
 * constants), so values() gives the value sets from the lowest key to the highest. Within one key
 * values keep the order they were added in. values() returns copies, so a caller may change the map
 * while it iterates them (a listener removing itself while it is being called).
 */
package com.lantarex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class SortedMultiValueMap<K extends Comparable<? super K>, V> implements MultiValueMap<K, V> {

    private final TreeMap<K, Set<V>> map = new TreeMap<K, Set<V>>();

    @Override
    public void addValue(K key, V value) {
        Set<V> set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<V>();
            map.put(key, set);
        }
        set.add(value);
    }

    @Override
    public void removeValue(V value) {
        for (Iterator<Set<V>> iterator = map.values().iterator(); iterator.hasNext();) {
            Set<V> set = iterator.next();
            if (set.remove(value) && set.isEmpty()) {
                iterator.remove();
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Collection<Set<V>> values() {
        List<Set<V>> copy = new ArrayList<Set<V>>(map.size());
        for (Set<V> set : map.values()) {
            copy.add(new LinkedHashSet<V>(set));
        }
        return copy;
    }
}
