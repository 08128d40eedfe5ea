/*
 * Wires the audit data-access beans for Spring. Three config loaders read through the misc
 * JdbcDao. The audit client log DAO writes through a separate log JdbcDao and its own transaction
 * manager. Every bean is conditional, so an application's own bean of the same type, or a bean
 * named logJdbcDao or logTransactionManager, replaces the default built here. Both log beans find
 * their DataSource the same way, so they work against one database.
 */
package com.calvatro.project.support.audit.dao;

import com.calvatro.db.dao.mapper.AnnotationTableMapper;
import com.calvatro.db.dao.mapper.CamelCaseColumnMapper;
import com.calvatro.db.dao.mapper.CamelCaseTableMapper;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.dialect.MySQLDialect;
import com.calvatro.project.support.datasource.LogDataSourceConfiguration;
import com.calvatro.project.support.datasource.MiscDataSourceConfiguration;
import com.calvatro.project.support.db.QuoteAdaptedColumnMapper;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@Import({ MiscDataSourceConfiguration.class, LogDataSourceConfiguration.class })
public class AuditDaoConfiguration {

	// Matches on the return type, so any other IAuditClientConfigLoader bean suppresses this one.
	// The parameter name miscJdbcDao is what separates this JdbcDao from logJdbcDao.
	@ConditionalOnMissingBean
	@Bean
	public IAuditClientConfigLoader auditClientConfigLoader(JdbcDao miscJdbcDao) {
		return new DefaultAuditClientConfigLoader(miscJdbcDao);
	}

	@ConditionalOnMissingBean
	@Bean
	public IAuditDataMappingLoader auditDataMappingLoader(JdbcDao miscJdbcDao) {
		return new DefaultAuditDataMappingLoader(miscJdbcDao);
	}

	@ConditionalOnMissingBean
	@Bean
	public IAuditHandleScriptConfigLoader auditHandleScriptConfigLoader(JdbcDao miscJdbcDao) {
		return new DefaultAuditHandleScriptConfigLoader(miscJdbcDao);
	}

	// Uses the logDataSource bean if one exists. Otherwise it looks up the DataSource named by
	// com.calvatro.project.audit.logDataSourceBeanName, which must then be set.
	@ConditionalOnMissingBean(name = "logJdbcDao")
	@Bean
	public JdbcDao logJdbcDao(Environment env, BeanFactory beanFactory,
			@Autowired(required = false) @Qualifier("logDataSource") DataSource logDataSource) {
		JdbcDao dao = new JdbcDao();
		if (logDataSource == null) {
			logDataSource = beanFactory.getBean(env.getProperty("com.calvatro.project.audit.logDataSourceBeanName"),
					DataSource.class);
		}
		dao.setDataSource(logDataSource);
		dao.setDbDialect(new MySQLDialect());
		dao.setColumnMapper(new QuoteAdaptedColumnMapper(new CamelCaseColumnMapper()));
		dao.setTableMapper(new AnnotationTableMapper(new CamelCaseTableMapper()));
		// Runs after all four setters so the DAO initializes with its full setup; any new setter
		// belongs above it.
		dao.afterPropertiesSet();
		return dao;
	}

	@ConditionalOnMissingBean(name = "logTransactionManager")
	@Bean
	public PlatformTransactionManager logTransactionManager(Environment env, BeanFactory beanFactory,
			@Autowired(required = false) @Qualifier("logDataSource") DataSource logDataSource) {
		DataSourceTransactionManager transactionManager = new DataSourceTransactionManager();
		// Same lookup as logJdbcDao; if the two diverge, log writes and their transactions would
		// run on different DataSources.
		if (logDataSource == null) {
			logDataSource = beanFactory.getBean(env.getProperty("com.calvatro.project.audit.logDataSourceBeanName"),
					DataSource.class);
		}
		transactionManager.setDataSource(logDataSource);
		return transactionManager;
	}

	// Takes the log JdbcDao and the log transaction manager by parameter name, which keeps log
	// writes off the misc database.
	@ConditionalOnMissingBean
	@Bean
	public IAuditClientLogDao auditClientLogDao(JdbcDao logJdbcDao, PlatformTransactionManager logTransactionManager) {
		return new DefaultAuditClientLogDao(logJdbcDao, logTransactionManager);
	}
}
