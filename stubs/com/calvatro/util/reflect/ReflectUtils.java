/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.reflect;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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
}
