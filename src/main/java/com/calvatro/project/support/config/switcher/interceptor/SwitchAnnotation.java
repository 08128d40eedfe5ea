/*
 * Runtime-retained marker that names the switch key guarding a class.
 */
package com.calvatro.project.support.config.switcher.interceptor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 开关配置,使用此注解标记配置类,增加此注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SwitchAnnotation {

    /**
     * Switch key passed to Switcher.getBoolean by the interceptor.
     */
    String value();
}
