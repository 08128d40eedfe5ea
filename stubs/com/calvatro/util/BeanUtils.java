/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.MutablePropertyValues;

public class BeanUtils {

    private BeanUtils() {
    }

    /**
     * A new bean with the map's entries set on the properties of the same name, converted to their
     * types; entries without a property, and the ignored ones, are left out.
     */
    public static <T> T map2Bean(Map<String, ?> map, Class<T> type, String... ignoreProps) {
        BeanWrapper bean = new BeanWrapperImpl(type);
        MutablePropertyValues values = new MutablePropertyValues(map);
        for (String prop : ignoreProps) {
            values.removePropertyValue(prop);
        }
        bean.setPropertyValues(values, true, true);
        return (T) bean.getWrappedInstance();
    }

    /**
     * The readable properties of a bean (but its class) by name.
     */
    public static Map<String, Object> bean2Map(Object bean) {
        BeanWrapper wrapper = new BeanWrapperImpl(bean);
        Map<String, Object> map = new LinkedHashMap<>();
        for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
            if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
                map.put(pd.getName(), wrapper.getPropertyValue(pd.getName()));
            }
        }
        return map;
    }

    public static <T> T copyProperties(Object source, Class<T> type) {
        T target = org.springframework.beans.BeanUtils.instantiateClass(type);
        org.springframework.beans.BeanUtils.copyProperties(source, target);
        return target;
    }

    /**
     * Each bean as a map of the named properties only.
     */
    public static List<Map<String, Object>> beans2MapsByIncludeGetters(List<?> beans, String... properties) {
        List<Map<String, Object>> result = new ArrayList<>(beans.size());
        for (Object bean : beans) {
            BeanWrapper wrapper = new BeanWrapperImpl(bean);
            Map<String, Object> map = new LinkedHashMap<>();
            for (String property : properties) {
                map.put(property, wrapper.getPropertyValue(property));
            }
            result.add(map);
        }
        return result;
    }
}
