/*
 * Registers the database-backed ICurrencyWrite when enableCurrencyMgt is not set to false. Without
 * this bean the manager stays read-only.
 */
package com.calvatro.project.support.config.currency;

import com.calvatro.db.jdbc.JdbcDao;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableCurrencyMgt", matchIfMissing = true)
@Configuration
public class CurrencyWriteConfiguration {

	/**
	 * The bean is created only if a bean named miscTransactionManager exists, and that same bean
	 * is fetched by name for the writer's transactions.
	 */
	@ConditionalOnBean(name = "miscTransactionManager")
	@ConditionalOnMissingBean
	@Bean
	public ICurrencyWrite currencyWrite(JdbcDao miscJdbcDao, BeanFactory beanFactory) {
		return new DefaultCurrencyWrite(miscJdbcDao,
				beanFactory.getBean("miscTransactionManager", PlatformTransactionManager.class));
	}

}
