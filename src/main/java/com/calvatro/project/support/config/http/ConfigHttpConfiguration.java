/*
 * Builds the CrmHttpClient bean and, in a nested configuration, registers the XSS servlet filter.
 * The client takes its base URL straight from the crm.url property or, when that property is
 * absent, looks it up in PageInfoManager under the key crm.url on each request. The filter
 * registration hands exclude lists and a header flag to the filter as init parameters, each
 * overridable through com.calvatro.project.http.xss properties.
 */
package com.calvatro.project.support.config.http;

import com.calvatro.project.support.config.page.PageInfoManager;
import com.calvatro.project.support.config.switcher.Switcher;

import java.util.Collections;

import org.owasp.esapi.ESAPI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

@Configuration
public class ConfigHttpConfiguration {

	@ConditionalOnBean({ Switcher.class })
	@ConditionalOnMissingBean
	@Bean
	public CrmHttpClient crmHttpClient(Environment env, Switcher switcher,
			@Autowired(required = false) PageInfoManager pageInfoManager) {
		String crmUrl = env.getProperty("crm.url");
		CrmHttpClient client = null;
		if (crmUrl != null) {
			client = new CrmHttpClient(switcher, crmUrl);
		} else {
			// Startup fails with IllegalArgumentException when neither crm.url nor a
			// PageInfoManager bean exists, since the client would then have no source for its base
			// URL.
			Assert.notNull(pageInfoManager, "Instancing CrmHttpClient found required Bean[PageInfoManager] has not configured");
			client = new CrmHttpClient(switcher, pageInfoManager, "crm.url");
		}
		// Tracing is on unless crm.trace.enable is set to false.
		if (env.getProperty("crm.trace.enable", boolean.class, true)) {
			client.withTrace();
		}
		return client;
	}

	/**
	 * Registered only in web applications with ESAPI on the classpath, unless
	 * com.calvatro.project.http.enableXssWebFilter is false.
	 */
	@Configuration
	@ConditionalOnProperty(prefix = "com.calvatro.project.http", name = "enableXssWebFilter", matchIfMissing = true)
	@ConditionalOnWebApplication
	@ConditionalOnClass({ESAPI.class})
	public static class XssWebFilterConfiguration {
		@Bean
		public FilterRegistrationBean<XssWebFilter> projectXssWebFilter(Environment env) {
			FilterRegistrationBean<XssWebFilter> registrationBean = new FilterRegistrationBean<>();
			// Comma-separated path patterns; a property can replace this whole default list.
			String defaultExcludeUris = "/swagger-*,/swagger-*/**/*,/webjars/**/*,/v2/*,/chk.html,/doc.html,/open/**/*,/public/**/*,/cloud/**/*,/_servicecomb/**/*";
			registrationBean.addInitParameter("defaultExcludeUris", env.getProperty("com.calvatro.project.http.xss.defaultExcludeUris", defaultExcludeUris));
			// Defaults go in their own parameter, so setting excludeUris leaves defaultExcludeUris
			// untouched.
			registrationBean.addInitParameter("excludeUris", env.getProperty("com.calvatro.project.http.xss.excludeUris", ""));
			registrationBean.addInitParameter("skipHeader", env.getProperty("com.calvatro.project.http.xss.skipHeader", "false"));

			registrationBean.setFilter(xssWebFilter());
			registrationBean.setUrlPatterns(Collections.singleton(env.getProperty("com.calvatro.project.http.xss.urlPatterns", "/*")));
			return registrationBean;
		}

		@ConditionalOnMissingBean
		@Bean
		public XssWebFilter xssWebFilter() {
			return new XssWebFilter();
		}
	}
}
