/*
 * Registers the ITaxWrite that TaxManager's add, update and delete need. The implementation is a
 * DefaultTaxWrite built on the misc JdbcDao and the misc transaction manager. When this
 * configuration or its bean does not apply, TaxManager's write methods throw
 * UnsupportedOperationException.
 */
package com.calvatro.project.support.config.tax;

import com.calvatro.db.jdbc.JdbcDao;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Active unless com.calvatro.project.config.enableTaxMgt is "false"; a missing property counts as
 * enabled.
 */
@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableTaxMgt", matchIfMissing = true)
@Configuration
public class TaxWriteConfiguration {

    /**
     * Created only when a bean named miscTransactionManager exists and no other ITaxWrite bean is
     * defined. The manager is fetched by that same name so it is the one the condition checked.
     */
    @ConditionalOnBean(name = "miscTransactionManager")
    @ConditionalOnMissingBean
    @Bean
    public ITaxWrite taxWrite(JdbcDao miscJdbcDao, BeanFactory beanFactory) {
        return new DefaultTaxWrite(miscJdbcDao, beanFactory.getBean("miscTransactionManager", PlatformTransactionManager.class));
    }

}
