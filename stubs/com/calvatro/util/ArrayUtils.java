/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * The values joined by the separator, each one between two copies of wrap.
     */
    public static String join(Object[] values, String separator, String wrap) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? separator : "").append(wrap).append(values[i]).append(wrap);
        }
        return sb.toString();
    }
}
