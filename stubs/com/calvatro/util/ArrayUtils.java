/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * The elements of an array or collection as text, joined by the separator.
     */
    public static String join(Object values, String separator) {
        return join(values, separator, "");
    }

    /**
     * The elements of an array or collection joined by the separator, each one between two copies
     * of wrap.
     */
    public static String join(Object values, String separator, String wrap) {
        Collection<?> items = values instanceof Collection ? (Collection<?>) values : Arrays.asList((Object[]) values);
        return items.stream().map(v -> wrap + v + wrap).collect(Collectors.joining(separator));
    }
}
