/*
 * Stand-in for the maker's tracing library, written from its callers in this project: there is no
 * trace service here, so a trace is an id kept for the thread between begin and remove.
 */
package com.calvatro.architecture.trace.session;

import java.util.UUID;

public class TraceSession {

    private static final ThreadLocal<String> traceId = new ThreadLocal<>();

    private TraceSession() {
    }

    public static void begin() {
        traceId.set(UUID.randomUUID().toString().replace("-", ""));
    }

    public static void remove() {
        traceId.remove();
    }
}
