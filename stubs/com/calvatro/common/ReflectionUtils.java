/*
 * Stand-in for the maker's common library, written from its callers in this project.
 */
package com.calvatro.common;

import java.lang.reflect.Method;

public class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * A method by name and parameter types: declared in the class itself when declared is true,
     * else public and possibly inherited.
     */
    public static Method getMethod(Class<?> clazz, String name, boolean declared, Class<?>... parameterTypes) {
        try {
            return declared ? clazz.getDeclaredMethod(name, parameterTypes) : clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
