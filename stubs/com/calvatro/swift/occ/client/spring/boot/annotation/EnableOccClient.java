/*
 * Stand-in for the maker's config-centre client, written from its callers in this project: there is
 * no config centre here, so the named files are not fetched and the values are served from the
 * application's own properties (see OccPropertiesLoaderUtils).
 */
package com.calvatro.swift.occ.client.spring.boot.annotation;

import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(OccPropertiesLoaderUtils.Registrar.class)
public @interface EnableOccClient {

    String[] globalPropFiles() default {};
}
