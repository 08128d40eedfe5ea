/*
 * Registers a single commons-dbcp2 pool as the bean logDataSource, with its settings bound from
 * the log.jdbc properties that the OCC client loads from the file named below. The nested class
 * holds the bean and adds its own conditions: dbcp2 must be on the classpath and the audit
 * bean-name property must be unset.
 */
package com.calvatro.project.support.datasource;

import com.calvatro.swift.occ.client.spring.boot.annotation.EnableOccClient;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * When a bean named logDataSource is already defined, this class and the nested one are skipped.
 */
@ConditionalOnMissingBean(name = "logDataSource")
@Configuration
public class LogDataSourceConfiguration {

/**
 * Only active when com.calvatro.project.audit.logDataSourceBeanName is unset.
 */
@Configuration
    @ConditionalOnClass(BasicDataSource.class)
// audit日志只有一个没有Read、Write区分的日志库，只依赖日志库配置文件
    @EnableOccClient(globalPropFiles = "oms/oms-service/log.jdbc.properties")
    @ConditionalOnExpression("environment['com.calvatro.project.audit.logDataSourceBeanName'] == null")
    public class LogDataSourceBuildConfiguration {
        /**
         * With ignoreInvalidFields, a log.jdbc value that cannot be converted to its field is
         * skipped rather than failing startup; close releases the pool when the context shuts
         * down.
         */
        @ConfigurationProperties(prefix = "log.jdbc", ignoreInvalidFields = true)
        @Bean(destroyMethod = "close")
        public DataSource logDataSource() {
            // The pool is built empty; Spring binds the log.jdbc.* values onto it after this
            // method returns.
            return DataSourceBuilder.create().type(BasicDataSource.class).build();
        }
    }
}
