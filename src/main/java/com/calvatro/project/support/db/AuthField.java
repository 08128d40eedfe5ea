/*
 * Marks an entity field with an auth-field name, retained at runtime; it is repeatable, so several
 * can sit on one field.
 */
package com.calvatro.project.support.db;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @see EnableAuthField
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AuthFields.class)
public @interface AuthField {

    String value();

    // Defaults to -1 when no platform is given.
    int platformId() default -1;

    /**
     * 权限字段过滤的附加条件
     */
    String cond() default "";

}
