/*
 * Registers a DefaultPageInfoWrite as the IPageInfoWrite bean, built from the misc JdbcDao and the
 * transaction manager named "miscTransactionManager", so page entries become writable.
 */
package com.calvatro.project.support.config.page;

import com.calvatro.db.jdbc.JdbcDao;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The whole configuration is active unless enablePageMgt is set to a value other than true; it is
 * also on when the property is absent.
 */
@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enablePageMgt", matchIfMissing = true)
@Configuration
public class PageInfoWriteConfiguration {

    /**
     * The bean is created only if "miscTransactionManager" exists and no other IPageInfoWrite is
     * defined.
     */
    @ConditionalOnBean(name = "miscTransactionManager")
    @ConditionalOnMissingBean
    @Bean
    public IPageInfoWrite pageInfoWrite(JdbcDao miscJdbcDao, Environment env, BeanFactory beanFactory) {
        // The transaction manager is fetched by name, so another PlatformTransactionManager bean
        // cannot be picked up here.
        return new DefaultPageInfoWrite(miscJdbcDao, beanFactory.getBean("miscTransactionManager", PlatformTransactionManager.class));
    }
}
