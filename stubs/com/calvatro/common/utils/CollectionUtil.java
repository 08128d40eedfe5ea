/*
 * Stand-in for the maker's common library, written from its callers in this project.
 */
package com.calvatro.common.utils;

import java.util.Collection;

public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
