/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.value;

import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.support.DefaultConversionService;

public class ValueUtils {

    private ValueUtils() {
    }

    /**
     * Converts with Spring's default conversions (numbers, booleans, dates from text, arrays and
     * collections element by element, "a,b" to String[]); null stays null. A value that does not
     * convert raises ClassCastException.
     */
    public static <T> T convert(Object value, Class<T> type) {
        try {
            return value == null ? null : DefaultConversionService.getSharedInstance().convert(value, type);
        } catch (ConversionException e) {
            throw (ClassCastException) new ClassCastException(e.getMessage()).initCause(e);
        }
    }

    public static <T> T ifNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
