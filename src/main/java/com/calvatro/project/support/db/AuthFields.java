/*
 * Holds the repeated AuthField annotations that the compiler collects when AuthField appears more
 * than once on a field.
 */
package com.calvatro.project.support.db;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @see EnableAuthField
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthFields {

    AuthField[] value();

}
