package com.calvatro.project.component.api.mapping.util;

/**
 * One field of a mapping: the value at fromPath (read as fromType) goes to toPath as toType.
 * Paths are property names, dotted for nested objects.
 */
public class JsonMappingItem {

    final String fromPath;

    final String toPath;

    final Class<?> fromType;

    final Class<?> toType;

    public JsonMappingItem(String fromPath, String toPath, Class<?> fromType, Class<?> toType) {
        this.fromPath = fromPath;
        this.toPath = toPath;
        this.fromType = fromType;
        this.toType = toType;
    }
}
