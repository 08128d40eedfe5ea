/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.io;

public class Closer {

    private Closer() {
    }

    /**
     * Closes each one that is not null, ignoring failures.
     */
    public static void close(AutoCloseable... closeables) {
        for (AutoCloseable c : closeables) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ignored) {
                // quiet by design
            }
        }
    }
}
