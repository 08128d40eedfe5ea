/*
 * Stand-in for the maker's MyBatis paging library, written from its callers in this project: holds
 * the function that tells whether the current request may skip the page size limit.
 */
package com.calvatro.db.mybatis.interceptor;

import java.util.function.Supplier;

public class OdyPageDialectHelper {

    private static volatile Supplier<Boolean> skipLimitFunction = () -> false;

    private OdyPageDialectHelper() {
    }

    public static void setSkipLimitFunction(Supplier<Boolean> function) {
        skipLimitFunction = function;
    }

    public static boolean isSkipLimit() {
        return skipLimitFunction.get();
    }
}
