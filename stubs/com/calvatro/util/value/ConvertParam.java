/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.value;

/**
 * Options of a conversion: the pattern of dates given as text.
 */
public class ConvertParam {

    private String dateFormatPattern;

    public ConvertParam dateFormatPattern(String pattern) {
        this.dateFormatPattern = pattern;
        return this;
    }

    public String getDateFormatPattern() {
        return dateFormatPattern;
    }
}
