package com.calvatro.project.util;

/**
 * Maps the name of a data type kept in configuration rows to the Java class of its values.
 */
public interface IDataTypeResolver {

    Class<?> resolve(String dataType);
}
