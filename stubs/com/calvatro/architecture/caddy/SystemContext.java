/*
 * Stand-in for the maker's architecture library (request context), written from its callers in this
 * project: the per-thread context of the request, filled by SystemContextFilter.
 */
package com.calvatro.architecture.caddy;

import java.util.HashMap;
import java.util.Map;

public class SystemContext {

    public static final String USER_TICKET = "UserTicket";
    public static final String COMPANY_ID = "companyId_";
    public static final String LOCALE = "locale_";

    private static final ThreadLocal<Map<String, String>> context = ThreadLocal.withInitial(HashMap::new);

    private SystemContext() {
    }

    public static String get(String key) {
        return context.get().get(key);
    }

    public static void put(String key, String value) {
        if (value == null) {
            context.get().remove(key);
        } else {
            context.get().put(key, value);
        }
    }

    public static String getLocale() {
        return get(LOCALE);
    }

    public static Long getCompanyId() {
        String companyId = get(COMPANY_ID);
        return companyId != null ? Long.valueOf(companyId) : null;
    }

    public static void setCompanyId(Long companyId) {
        put(COMPANY_ID, companyId != null ? companyId.toString() : null);
    }

    /**
     * A copy, so that it can be handed to another thread.
     */
    public static Map<String, String> getContextMap() {
        return new HashMap<>(context.get());
    }

    public static void setContextMap(Map<String, String> map) {
        context.set(map != null ? new HashMap<>(map) : new HashMap<>());
    }

    public static void clean() {
        context.remove();
    }
}
