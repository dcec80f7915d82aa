/*
 * A map from keys to sets of values. values() gives the sets in the map's key order; removeValue
 * takes a value out from under every key, and a key whose last value is removed is dropped, so a
 * map whose values have all been removed is empty.
 */
package com.lantarex.util;

import java.util.Collection;
import java.util.Set;

public interface MultiValueMap<K, V> {

    /** Adds the value to the set held under the key. */
    void addValue(K key, V value);

    /** Removes the value from under every key that holds it. */
    void removeValue(V value);

    boolean isEmpty();

    void clear();

    /** The non-empty value sets, one a key, in key order. */
    Collection<Set<V>> values();
}
