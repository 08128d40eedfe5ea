/*
 * Stand-in for the maker's sequence service client (remote id service, which can't be had): hands
 * out unique, increasing ids in this process, starting from the clock (microseconds), so that ids
 * keep increasing across restarts.
 */
package com.calvatro.architecture.oseq.client;

import java.util.concurrent.atomic.AtomicLong;

public class SEQUtil {

    private static final AtomicLong LAST = new AtomicLong();

    private SEQUtil() {
    }

    public static Long getUUID() {
        return LAST.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
    }
}
