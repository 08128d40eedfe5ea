/*
 * Registers a LoadingCacheContextFilter with the servlet container as a Spring bean.
 */
package com.calvatro.project.support.generalcache.autoconfig;

import com.calvatro.project.support.generalcache.loadingcache.LoadingCacheContextFilter;

import java.util.Collections;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @description local cache filter auto configuration
 **/

@Configuration
public class LoadingCacheAutoConfiguration {

    @Bean
    public FilterRegistrationBean<LoadingCacheContextFilter> loadingCacheContextFilter() {
        FilterRegistrationBean<LoadingCacheContextFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new LoadingCacheContextFilter());
        registrationBean.setUrlPatterns(Collections.singletonList("/*"));
        return registrationBean;
    }
}
