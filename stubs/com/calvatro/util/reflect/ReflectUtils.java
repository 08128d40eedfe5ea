/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.reflect;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.reflect.TypeUtils;
import org.springframework.beans.BeanUtils;

public class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * The setter of the property, null when there is none.
     */
    public static Method setter4Safe(Class<?> clazz, String property) {
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(clazz, property);
        return pd != null ? pd.getWriteMethod() : null;
    }

    /**
     * The fields declared by the class (and its superclasses when withSuper, theirs first), static
     * ones only when withStatic, that pass the filter (all when it is null).
     */
    public static List<Field> getDeclaredFields(Class<?> clazz, Predicate<Field> filter, boolean withSuper, boolean withStatic) {
        List<Field> fields = new ArrayList<>();
        if (withSuper && clazz.getSuperclass() != null) {
            fields.addAll(getDeclaredFields(clazz.getSuperclass(), filter, true, withStatic));
        }
        for (Field field : clazz.getDeclaredFields()) {
            if ((withStatic || !Modifier.isStatic(field.getModifiers())) && (filter == null || filter.test(field))) {
                fields.add(field);
            }
        }
        return fields;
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
