/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util;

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
     * types; entries without a property are ignored.
     */
    public static <T> T map2Bean(Map<String, ?> map, Class<T> type) {
        BeanWrapper bean = new BeanWrapperImpl(type);
        bean.setPropertyValues(new MutablePropertyValues(map), true, true);
        return (T) bean.getWrappedInstance();
    }

    public static <T> T copyProperties(Object source, Class<T> type) {
        T target = org.springframework.beans.BeanUtils.instantiateClass(type);
        org.springframework.beans.BeanUtils.copyProperties(source, target);
        return target;
    }

    /**
     * The bean's readable properties (but class) by name.
     */
    public static Map<String, Object> bean2Map(Object bean) {
        BeanWrapper wrapper = new BeanWrapperImpl(bean);
        Map<String, Object> map = new LinkedHashMap<>();
        for (java.beans.PropertyDescriptor property : wrapper.getPropertyDescriptors()) {
            if (property.getReadMethod() != null && !"class".equals(property.getName())) {
                map.put(property.getName(), wrapper.getPropertyValue(property.getName()));
            }
        }
        return map;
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
