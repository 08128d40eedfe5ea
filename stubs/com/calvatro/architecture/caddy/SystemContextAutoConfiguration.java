/*
 * Stand-in for the maker's architecture library: registers SystemContextFilter ahead of the
 * project's filters, as the maker's starter does.
 */
package com.calvatro.architecture.caddy;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnWebApplication
public class SystemContextAutoConfiguration {

    @Bean
    public FilterRegistrationBean<SystemContextFilter> systemContextFilter() {
        FilterRegistrationBean<SystemContextFilter> registration = new FilterRegistrationBean<>(new SystemContextFilter());
        registration.setOrder(-100);
        return registration;
    }
}
