/*
 * Registers the JDBC writer for switch configuration when switch management is enabled (on by
 * default), a bean named miscTransactionManager exists, and no other ISwitcherWrite is defined.
 * The same property also gates the switch controller.
 */
package com.calvatro.project.support.config.switcher;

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
 * 开关配置读写设置
 */
@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableSwitcherMgt", matchIfMissing = true)
@Configuration
public class ConfigSwitcherWriteConfiguration {

    @ConditionalOnBean(name = "miscTransactionManager")
    @ConditionalOnMissingBean
    @Bean
    public ISwitcherWrite switcherWrite(JdbcDao miscJdbcDao, Environment env, BeanFactory beanFactory) {
        // The transaction manager is looked up by both name and type, so the bean named
        // miscTransactionManager must be a PlatformTransactionManager.
        return new DefaultSwitcherWrite(miscJdbcDao, beanFactory.getBean("miscTransactionManager", PlatformTransactionManager.class));
    }

}
