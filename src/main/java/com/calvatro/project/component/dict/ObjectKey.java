package com.calvatro.project.component.dict;

import java.util.Arrays;
import java.util.Objects;

/**
 * A dictionary key compared by value. Wrapping a key that is already an ObjectKey (for example an
 * ArrayKey) gives a key equal to it.
 */
public class ObjectKey {

    private final Object key;

    public ObjectKey(Object key) {
        this.key = key instanceof ObjectKey ? ((ObjectKey) key).key : key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectKey && Objects.deepEquals(key, ((ObjectKey) o).key);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{key});
    }

    @Override
    public String toString() {
        return Arrays.deepToString(new Object[]{key});
    }
}
