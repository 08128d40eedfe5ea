package com.calvatro.project.support.saas.job;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 针对OMP项目，提供方便的初始化xxl-job配置项，仅需要在应用引用中添加此注解即可
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({ProjectXxlJobConfiguration.class})
public @interface EnableProjectXxlJob {

}
