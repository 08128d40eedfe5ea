/*
 * Registers, for web applications only, the request-logging filter, the session filter and a
 * locale resolver. Each can be switched off by an enable property, and each is on when that
 * property is absent. The debugger filter has order 0 and the session filter order 10, so request
 * logging runs before session handling. Both filters get the same built-in exclusion patterns,
 * plus include and exclude lists and a URL pattern read from their own property prefixes.
 */
package com.calvatro.project.support.session;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.env.Environment;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.AbstractLocaleContextResolver;

@ConditionalOnWebApplication
@Configuration
public class SessionConfiguration {

    @ConditionalOnProperty(prefix = "com.calvatro.project.debug", name = "enable", matchIfMissing = true)
    @Bean
    public FilterRegistrationBean<DebuggerFilter> projectDebuggerFilter(Environment env) {
        FilterRegistrationBean<DebuggerFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.addInitParameter("defaultExcludeUris", "/swagger-*,/swagger-*/**/*,/webjars/**/*,/v2/*,/chk.html,/doc.html,/open/**/*");
        // With the empty defaults, every path under the URL pattern is logged except those in the
        // built-in exclusions.
        registrationBean.addInitParameter("excludeUris", env.getProperty("com.calvatro.project.debugger.excludeUris", ""));
        registrationBean.addInitParameter("includeUris", env.getProperty("com.calvatro.project.debugger.includeUris", ""));
        registrationBean.setFilter(new DebuggerFilter());
        // Only one URL pattern can be configured; the property value is used whole and is not
        // split.
        registrationBean.setUrlPatterns(Collections.singleton(env.getProperty("com.calvatro.project.debugger.urlPatterns", "/*"))); // 所有路径进行拦截
        registrationBean.setOrder(0);
        return registrationBean;
    }

    @ConditionalOnProperty(prefix = "com.calvatro.project.localeResolver", name = "enable", matchIfMissing = true)
    @Bean
    @ConditionalOnMissingBean
    public LocaleResolver localeResolver() {
        return new AbstractLocaleContextResolver() {
            @Override
            public LocaleContext resolveLocaleContext(HttpServletRequest httpServletRequest) {
                return LocaleContextHolder.getLocaleContext();
            }

            @Override
            public void setLocaleContext(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, LocaleContext localeContext) {
                LocaleContextHolder.setLocaleContext(localeContext);
            }
        };
    }

    @ConditionalOnProperty(prefix = "com.calvatro.project.session", name = "enable", matchIfMissing = true)
    @ConditionalOnMissingBean(name = "sessionFilter")
    @Configuration
    public static class SessionFilterConfiguration {

        @Bean
        public FilterRegistrationBean<SessionFilter> projectSessionFilter(Environment env) {
            FilterRegistrationBean<SessionFilter> registrationBean = new FilterRegistrationBean<>();
            registrationBean.addInitParameter("defaultExcludeUris", "/swagger-*,/swagger-*/**/*,/webjars/**/*,/v2/*,/chk.html,/doc.html,/open/**/*");
            registrationBean.addInitParameter("excludeUris", env.getProperty("com.calvatro.project.session.excludeUris", ""));
            registrationBean.addInitParameter("includeUris", env.getProperty("com.calvatro.project.session.includeUris", ""));

            // A direct call to a @Bean method in a proxied @Configuration class returns the
            // container's sessionFilter bean rather than a new instance.
            registrationBean.setFilter(sessionFilter(env));
            registrationBean.setUrlPatterns(Collections.singleton(env.getProperty("com.calvatro.project.session.urlPatterns", "/*"))); // 所有路径进行拦截
            registrationBean.setOrder(10);
            return registrationBean;
        }

        @ConditionalOnMissingBean
        @Bean
        public SessionFilter sessionFilter(Environment env) {
            SessionFilter filter = new SessionFilter();
            // Each flag is true when its property is absent, so by default all four id filters are
            // switched off for paths outside the selected set.
            filter.setDisableMerchantIds(env.getProperty("com.calvatro.project.session.disableMerchantIds", boolean.class, true));
            filter.setDisableCustomerIds(env.getProperty("com.calvatro.project.session.disableCustomerIds", boolean.class, true));
            filter.setDisableStoreIds(env.getProperty("com.calvatro.project.session.disableStoreIds", boolean.class, true));
            filter.setDisableWarehouseIds(env.getProperty("com.calvatro.project.session.disableWarehouseIds", boolean.class, true));
            return filter;
        }
    }

}
