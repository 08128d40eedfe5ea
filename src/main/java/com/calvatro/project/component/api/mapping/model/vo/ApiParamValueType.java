/*
 * Resolves a stored type code to one of six constants, each pairing the code with the Java class
 * that a value of that type is converted to.
 */
package com.calvatro.project.component.api.mapping.model.vo;

import java.math.BigDecimal;

/**
 * Value types of mapped fields, by the code stored with a mapping (no code: the value as it is).
 */
public enum ApiParamValueType {

    STRING("string", String.class),
    INTEGER("integer", Integer.class),
    LONG("long", Long.class),
    NUMBER("number", BigDecimal.class),
    BOOLEAN("boolean", Boolean.class),
    OBJECT("object", Object.class);

    private final String code;

    private final Class<?> type;

    ApiParamValueType(String code, Class<?> type) {
        this.code = code;
        this.type = type;
    }

    /**
     * Matches case-insensitively by a linear scan of values(), so "Long" and "LONG" both give
     * LONG; null or empty gives OBJECT, and any other unmatched code throws
     * IllegalArgumentException.
     */
    public static ApiParamValueType from(String code) {
        if (code == null || code.isEmpty()) {
            return OBJECT;
        }
        for (ApiParamValueType value : values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown value type: " + code);
    }

    public Class<?> getType() {
        return type;
    }
}
