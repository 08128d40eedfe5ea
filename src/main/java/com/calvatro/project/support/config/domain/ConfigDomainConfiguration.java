/*
 * Wires the domain beans: a DefaultDomainInfoLoader built on the JdbcDao, and a DomainManager that
 * takes that loader and the ProjectCacheManager. Each bean is created only when the context has no
 * bean of its type, so an application can supply its own of either.
 */
package com.calvatro.project.support.config.domain;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.project.component.cache.ProjectCacheManager;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active unless com.calvatro.project.config.enableDomain is set to false, and only when a
 * ProjectCacheManager bean exists, because DomainManager caches the domain list there.
 */
@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableDomain", matchIfMissing = true)
@ConditionalOnBean({ ProjectCacheManager.class })
@Configuration
public class ConfigDomainConfiguration {

	@ConditionalOnMissingBean
	@Bean
	public IDomainInfoLoader domainInfoLoader(JdbcDao miscJdbcDao) {
		return new DefaultDomainInfoLoader(miscJdbcDao);
	}

	@ConditionalOnMissingBean
	@Bean
	public DomainManager domainManager(IDomainInfoLoader domainInfoLoader, ProjectCacheManager cacheManager) {
		return new DomainManager(domainInfoLoader, cacheManager);
	}
}
