/*
 * Builds the audit client stack from Spring properties: a JSON-mapping data provider, a script
 * executor, a JDBC script handler and the client itself. Each factory method backs off when the
 * context already holds a bean of its return type, so an application can replace any one piece.
 * The executor bean is injected into both the handler and the client, so replacing it changes
 * both. The loaders, the log DAO and the cache manager are taken from the context.
 */
package com.calvatro.project.support.autoconfig;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.audit.AuditCallback;
import com.calvatro.project.support.audit.AuditClient;
import com.calvatro.project.support.audit.IAuditData;
import com.calvatro.project.support.audit.IAuditHandler;
import com.calvatro.project.support.audit.IAuditScriptExecutor;
import com.calvatro.project.support.audit.dao.AuditDaoConfiguration;
import com.calvatro.project.support.audit.dao.IAuditClientConfigLoader;
import com.calvatro.project.support.audit.dao.IAuditClientLogDao;
import com.calvatro.project.support.audit.dao.IAuditDataMappingLoader;
import com.calvatro.project.support.audit.dao.IAuditHandleScriptConfigLoader;
import com.calvatro.project.support.audit.impl.AuditJdbcScriptExecutor;
import com.calvatro.project.support.audit.impl.JdbcScriptAuditHandler;
import com.calvatro.project.support.audit.impl.JsonMappingAuditData;
import com.calvatro.project.support.audit.model.AuditServiceProperties;
import com.calvatro.project.support.cache.ProjectCacheConfiguration;
import com.calvatro.project.support.config.domain.DomainManager;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Active only when a DomainManager bean exists and com.calvatro.project.audit.serviceUri is set to
 * something other than false. It runs after the config and cache auto-configurations so the
 * DomainManager condition can see their beans.
 */
@Configuration
@ConditionalOnBean(DomainManager.class)
@ConditionalOnProperty(prefix = "com.calvatro.project.audit", name = "serviceUri", matchIfMissing = false)
@Import(value = { ProjectCacheConfiguration.class, AuditDaoConfiguration.class, AuditCallback.class })
@AutoConfigureAfter( { ProjectConfigAutoConfiguration.class, ProjectCacheConfiguration.class})
public class ProjectAuditAutoConfiguration {
	
	// Because the return type is IAuditData<?>, any existing IAuditData bean suppresses this one.
	@ConditionalOnMissingBean
	@Bean
	public IAuditData<?> jsonMappingAuditData(IAuditDataMappingLoader auditDataMappingLoader, ProjectCacheManager cacheManager) {
		JsonMappingAuditData auditData = new JsonMappingAuditData();
		auditData.setAuditDataMappingLoader(auditDataMappingLoader);
		auditData.setCacheManager(cacheManager);
		return auditData;
	}
	
	@ConditionalOnMissingBean
	@Bean
	public IAuditScriptExecutor auditScriptExecutor() {
		return new AuditJdbcScriptExecutor();
	}
	
	// Both properties must either be absent or hold a value other than false; setting either one
	// to false skips this bean entirely.
	@ConditionalOnMissingBean
	@ConditionalOnProperty(prefix = "com.calvatro.project.audit", name = {"jdbcDao", "transactionManager"}, matchIfMissing = true)
	@Bean
	public IAuditHandler<?> jdbcScriptAuditHandler(IAuditHandleScriptConfigLoader auditHandleScriptConfigLoader,
			IAuditScriptExecutor auditScriptExecutor, ProjectCacheManager cacheManager,
			Environment env, BeanFactory beanFactory) {
		JdbcScriptAuditHandler auditHandler = new JdbcScriptAuditHandler();
		auditHandler.setAuditHandleScriptConfigLoader(auditHandleScriptConfigLoader);
		auditHandler.setAuditScriptExecutor(auditScriptExecutor);
		auditHandler.setCacheManager(cacheManager);
		
		// These properties hold bean names, not objects; when absent, the names fall back to
		// jdbcDao and transactionManager.
		String jdbcDaoBeanName = env.getProperty("com.calvatro.project.audit.jdbcDao");
		String transactionManagerBeanName = env.getProperty("com.calvatro.project.audit.transactionManager");
		if (jdbcDaoBeanName == null) {
			jdbcDaoBeanName = "jdbcDao";
		}
		if (transactionManagerBeanName == null) {
			transactionManagerBeanName = "transactionManager";
		}
		
		// Lookups are by name and type; for example, jdbcDao=reportDao fetches the bean named
		// reportDao. A missing name, or a bean of another type, makes this factory method fail at
		// startup.
		auditHandler.setJdbcDao(beanFactory.getBean(jdbcDaoBeanName, JdbcDao.class));
		auditHandler.setTx(beanFactory.getBean(transactionManagerBeanName, PlatformTransactionManager.class));
		return auditHandler;
	}
	
	@ConditionalOnMissingBean
	@Bean
	public AuditClient auditClient(
			IAuditClientConfigLoader auditClientConfigLoader,
			IAuditClientLogDao auditClientLogDao,
			IAuditScriptExecutor auditScriptExecutor, 
			ProjectCacheManager cacheManager, 
			DomainManager domainManager, 
			Environment env, 
			BeanFactory beanFactory) {
		// The class-level condition has already ensured that serviceUri is present and not false.
		String auditServiceUri = env.getProperty("com.calvatro.project.audit.serviceUri");
		// The protocol defaults to http and the port to 80, which AuditServiceProperties.getUrl
		// then omits; the domain has no default.
		String auditServiceProtocol = env.getProperty("com.calvatro.project.audit.serviceProtocol", "http");
		String auditServiceDomain = env.getProperty("com.calvatro.project.audit.serviceDomain");
		Integer auditServicePort = env.getProperty("com.calvatro.project.audit.servicePort", Integer.class, 80);
		
		AuditClient auditClient = new AuditClient();
		auditClient.setAuditClientConfigLoader(auditClientConfigLoader);
		auditClient.setBeanFactory(beanFactory);
		auditClient.setCacheManager(cacheManager);
		auditClient.setDomainManager(domainManager);
		auditClient.setAuditClientLogDao(auditClientLogDao);
		auditClient.setAuditScriptExecutor(auditScriptExecutor);
    	// The properties are read once here, so later environment changes do not reach the
    	// client's URL.
    	auditClient.setAuditServiceProperties(new AuditServiceProperties(auditServiceProtocol, auditServiceDomain, auditServicePort, auditServiceUri));
    	return auditClient;
	}
}
