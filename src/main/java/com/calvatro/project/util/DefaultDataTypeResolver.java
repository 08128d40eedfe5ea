package com.calvatro.project.util;

import java.math.BigDecimal;
import java.util.Date;

/**
 * int, long, decimal (or double), date and boolean name their classes; any other name, and none,
 * gives String.
 */
public class DefaultDataTypeResolver implements IDataTypeResolver {

    @Override
    public Class<?> resolve(String dataType) {
        if (dataType == null) {
            return String.class;
        }
        switch (dataType.trim().toLowerCase()) {
            case "int":
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
            case "double":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "boolean":
                return Boolean.class;
            default:
                return String.class;
        }
    }
}
