/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.date;

public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * A duration as text, e.g. 3723004 ms gives "1h2m3s4ms".
     */
    public static String getSpentTimeText(long millis) {
        long h = millis / 3600000, m = millis / 60000 % 60, s = millis / 1000 % 60, ms = millis % 1000;
        return (h > 0 ? h + "h" : "") + (h + m > 0 ? m + "m" : "") + (h + m + s > 0 ? s + "s" : "") + ms + "ms";
    }
}
