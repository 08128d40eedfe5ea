/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;

import org.apache.commons.lang3.reflect.TypeUtils;

public class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * The class that the type gives to the interface's type argument idx (through superclasses and
     * super-interfaces), or null when it is not bound to a class.
     */
    public static <T> Class<T> getInterfaceGenericType(Class<?> type, Class<?> iface, int idx) {
        return getClassFromType(getParameterizedTypeByInterface(type, iface, idx), null);
    }

    /**
     * As {@link #getInterfaceGenericType}, but the argument as declared (a ParameterizedType for
     * Foo&lt;Bar&gt;).
     */
    public static Type getParameterizedTypeByInterface(Class<?> type, Class<?> iface, int idx) {
        Map<TypeVariable<?>, Type> args = TypeUtils.getTypeArguments(type, iface);
        return args == null ? null : args.get(iface.getTypeParameters()[idx]);
    }

    public static <T> Class<T> getClassFromType(Type type, Class<T> defaultClass) {
        if (type instanceof Class) {
            return (Class<T>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<T>) ((ParameterizedType) type).getRawType();
        }
        return defaultClass;
    }
}
