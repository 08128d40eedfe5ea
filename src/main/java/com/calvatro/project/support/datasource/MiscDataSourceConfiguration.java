/*
 * Supplies the misc database's DataSource, transaction manager and JdbcDao. The enableWrite
 * property picks the pool: write when it is true or missing, read only when it is exactly false,
 * each bound from its own osc.jdbc prefix and OCC file. When dataSourceBeanName is set, both pool
 * classes are skipped, and the transaction manager and DAO fetch the DataSource bean of that name
 * instead. The transaction manager exists only in write mode, while the DAO is built in both.
 */
package com.calvatro.project.support.datasource;

import com.calvatro.db.dao.mapper.AnnotationColumnMapper;
import com.calvatro.db.dao.mapper.AnnotationTableMapper;
import com.calvatro.db.dao.mapper.CamelCaseColumnMapper;
import com.calvatro.db.dao.mapper.CamelCaseTableMapper;
import com.calvatro.db.dao.mapper.TableMapper;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.dialect.MySQLDialect;
import com.calvatro.project.support.db.QuoteAdaptedColumnMapper;
import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;
import com.calvatro.swift.occ.client.spring.boot.annotation.EnableOccClient;
import com.calvatro.util.value.ValueUtils;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
public class MiscDataSourceConfiguration {

    /**
     * Read-only pool; matchIfMissing is false, so an absent enableWrite never selects it.
     */
    @Configuration
    @ConditionalOnClass(BasicDataSource.class)
    @ConditionalOnExpression("environment['com.calvatro.project.config.dataSourceBeanName'] == null")
    @EnableOccClient(globalPropFiles = "common/common/misc.jdbc.read.properties")
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableWrite", havingValue = "false", matchIfMissing = false)
    public class MiscReadDataSourceBuildConfiguration {
        @ConfigurationProperties(prefix = "osc.jdbc.read", ignoreInvalidFields = true)
        @Bean(destroyMethod = "close")
        public DataSource miscDataSource() {
            return DataSourceBuilder.create().type(BasicDataSource.class).build();
        }
    }

    @Configuration
    @ConditionalOnClass(BasicDataSource.class)
    @ConditionalOnExpression("environment['com.calvatro.project.config.dataSourceBeanName'] == null")
    @EnableOccClient(globalPropFiles = "common/common/misc.jdbc.write.properties")
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableWrite", havingValue = "true", matchIfMissing = true)
    public class MiscWriteDataSourceBuildConfiguration {
        /**
         * The missing-bean check lets a miscDataSource defined elsewhere replace this write pool.
         */
        @ConfigurationProperties(prefix = "osc.jdbc.write", ignoreInvalidFields = true)
        @Bean(destroyMethod = "close")
        @ConditionalOnMissingBean(name = "miscDataSource")
        public DataSource miscDataSource() {
            return DataSourceBuilder.create().type(BasicDataSource.class).build();
        }
    }

    /**
     * This class has no dataSourceBeanName condition, so the transaction manager also exists when
     * the pool classes were skipped.
     */
    @ConditionalOnClass(BasicDataSource.class)
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableWrite", havingValue = "true", matchIfMissing = true)
    @Configuration
    public class MiscWriteTxBuildConfiguration {
        @ConditionalOnMissingBean(name = "miscTransactionManager")
        @Bean
        public PlatformTransactionManager miscTransactionManager(Environment env, BeanFactory beanFactory, @Qualifier("miscDataSource") @Autowired(required = false) DataSource dataSource) {
            if (dataSource == null) {
                // This fallback relies on dataSourceBeanName naming a bean that is a DataSource.
                dataSource = beanFactory.getBean(env.getProperty("com.calvatro.project.config.dataSourceBeanName"), DataSource.class);
            }

            // A transaction manager for the same DataSource as miscJdbcDao, so transactions it
            // opens apply to that DAO's connection source.
            DataSourceTransactionManager transactionManager = new DataSourceTransactionManager();
            transactionManager.setDataSource(dataSource);
            return transactionManager;
        }
    }

    /**
     * 构建 misc 库的 JdbcDao，未注入 miscDataSource 时按配置的 dataSourceBeanName 取数据源。
     */
    @ConditionalOnMissingBean(name = "miscJdbcDao")
    @Bean
    public JdbcDao miscJdbcDao(Environment env, BeanFactory beanFactory, @Qualifier("miscDataSource") @Autowired(required = false) DataSource dataSource) {
        JdbcDao dao = new JdbcDao();
        if (dataSource == null) {
            // Same lookup as in miscTransactionManager, so both resolve to the same bean when
            // dataSourceBeanName is used.
            dataSource = beanFactory.getBean(env.getProperty("com.calvatro.project.config.dataSourceBeanName"), DataSource.class);
        }

        dao.setDataSource(dataSource);
        dao.setDbDialect(new MySQLDialect());

        // One table mapper instance goes to both the column mapper and the DAO, so columns are
        // resolved against the same table naming; the annotation mapper gets the camel-case mapper
        // as its delegate.
        TableMapper tableMapper = new AnnotationTableMapper(new CamelCaseTableMapper());
        // Column names pass through the quote-adapting wrapper around camel-case mapping before
        // the annotation mapper uses them.
        dao.setColumnMapper(new AnnotationColumnMapper(tableMapper, new QuoteAdaptedColumnMapper(new CamelCaseColumnMapper())));
        dao.setTableMapper(tableMapper);

        // Called here after every setter above has run; moving a setter after it would leave that
        // setting out of initialisation.
        dao.afterPropertiesSet();
        return dao;
    }

    /**
     * Reads the raw value of property through the OCC loader and converts it to type with
     * ValueUtils.
     */
    private static <T> T replaceHolder(String property, Class<T> type) {
        return ValueUtils.convert(OccPropertiesLoaderUtils.getValue(property), type);
    }
}
