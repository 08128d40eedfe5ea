/*
 * Stand-in for the maker's Excel library (on Apache POI), written from its callers in this project.
 */
package com.calvatro.util.excel.parser;

import com.calvatro.util.value.ConvertParam;

/**
 * The type a column's cells are converted to, with its conversion options.
 */
public class ColDataType {

    private final Class<?> type;
    private final ConvertParam convertParam;

    private ColDataType(Class<?> type, ConvertParam convertParam) {
        this.type = type;
        this.convertParam = convertParam;
    }

    public static ColDataType of(Class<?> type, ConvertParam convertParam) {
        return new ColDataType(type, convertParam);
    }

    public Class<?> getType() {
        return type;
    }

    public ConvertParam getConvertParam() {
        return convertParam;
    }
}
