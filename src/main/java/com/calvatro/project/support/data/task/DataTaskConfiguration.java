/*
 * Spring configuration for the data import and export center, active only when a
 * ProjectCacheManager and a ConfigManager bean exist. Each bean is @ConditionalOnMissingBean, so
 * an application can replace it with its own. Task reading always gets a default, while the task
 * writer and web controller come from nested configurations enabled by the enableTaskMgt property
 * (on when absent); the writer also needs a bean named miscTransactionManager, and without one
 * DataTaskManager gets null for writes. The importer and exporter each get their own two-thread
 * pool that carries the submitting thread's session.
 */
package com.calvatro.project.support.data.task;

import com.calvatro.architecture.odfs.upload.client.OdfsUploadClient;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.config.code.ConfigManager;
import com.calvatro.project.support.data.IDataStorage;
import com.calvatro.project.support.data.expt.DataExporter;
import com.calvatro.project.support.data.expt.IDataExportConfig;
import com.calvatro.project.support.data.impl.DefaultDataExportConfig;
import com.calvatro.project.support.data.impl.DefaultDataImportConfig;
import com.calvatro.project.support.data.impl.OdfsDataStorage;
import com.calvatro.project.support.data.impt.DataImporter;
import com.calvatro.project.support.data.impt.IDataImportConfig;
import com.calvatro.project.support.session.SessionTaskDecorator;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 数据导入导出中心：任务管理、导入导出器及其配置、文件存储
 */
@Configuration
@ConditionalOnBean({ProjectCacheManager.class, ConfigManager.class})
@Import({DataTaskConfiguration.DataTaskWriteConfiguration.class, DataTaskConfiguration.DataTaskControllerConfiguration.class})
public class DataTaskConfiguration {

    @ConditionalOnMissingBean
    @Bean
    public IDataTaskRead dataTaskRead(JdbcDao miscJdbcDao) {
        // When several JdbcDao beans exist, Spring falls back to the one whose bean name matches
        // the parameter name miscJdbcDao.
        return new DefaultDataTaskRead(miscJdbcDao);
    }

    /*** 任务管理器, 写操作可选 */
    @ConditionalOnMissingBean
    @Bean
    public DataTaskManager dataTaskManager(IDataTaskRead dataTaskRead, @Autowired(required = false) IDataTaskWrite dataTaskWrite, ConfigManager configManager) {
        // required = false lets this bean be built with a null writer when no IDataTaskWrite
        // exists, as when enableTaskMgt is false or miscTransactionManager is missing.
        return new DataTaskManager(dataTaskRead, dataTaskWrite, configManager);
    }

    @ConditionalOnMissingBean
    @Bean
    public IDataImportConfig dataImportConfig(JdbcDao miscJdbcDao, ProjectCacheManager cacheManager, ConfigManager configManager) {
        return new DefaultDataImportConfig(configManager.getPool(), miscJdbcDao, cacheManager);
    }

    @ConditionalOnMissingBean
    @Bean
    public IDataExportConfig dataExportConfig(JdbcDao miscJdbcDao, ProjectCacheManager cacheManager, ConfigManager configManager) {
        return new DefaultDataExportConfig(configManager.getPool(), miscJdbcDao, cacheManager);
    }

    @ConditionalOnMissingBean
    @Bean
    public DataImporter dataImporter(IDataImportConfig dataImportConfig) {
        // Each sessionExecutor call creates a new pool, so the importer and exporter never share
        // threads and a full queue in one does not block the other.
        return DataImporter.Builder.create().dataImportConfig(dataImportConfig).asyncExecutor(sessionExecutor("data-import-")).build();
    }

    @ConditionalOnMissingBean
    @Bean
    public DataExporter dataExporter(IDataExportConfig dataExportConfig) {
        return DataExporter.Builder.create().dataExportConfig(dataExportConfig).asyncExecutor(sessionExecutor("data-export-")).build();
    }

    /*** 导入导出文件存储 */
    @ConditionalOnBean(OdfsUploadClient.class)
    @ConditionalOnMissingBean
    @Bean
    public IDataStorage dataStorage(OdfsUploadClient odfsUploadClient, ConfigManager configManager) {
        // Registered only when an OdfsUploadClient bean exists; otherwise this configuration
        // defines no IDataStorage.
        return new OdfsDataStorage(odfsUploadClient, configManager.getPool());
    }

    /**
     * 任务在线程池中执行时带着提交线程的会话（公司、用户、语言）
     */
    private static ExecutorService sessionExecutor(String threadNamePrefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Core and max are both 2, so the pool never grows past two threads; further tasks wait in
        // the queue of 1000, and with two running and 1000 queued the next submit is rejected with
        // RejectedExecutionException.
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(2);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix(threadNamePrefix);
        executor.setDaemon(true);
        executor.setTaskDecorator(new SessionTaskDecorator());
        executor.initialize();
        return executor.getThreadPoolExecutor();
    }

    /*** 任务写操作需要 miscTransactionManager */
    @ConditionalOnProperty(prefix = "com.calvatro.project.data", name = "enableTaskMgt", matchIfMissing = true)
    @Configuration
    public static class DataTaskWriteConfiguration {

        @ConditionalOnBean(name = "miscTransactionManager")
        @ConditionalOnMissingBean
        @Bean
        public IDataTaskWrite dataTaskWrite(JdbcDao miscJdbcDao, BeanFactory beanFactory) {
            // Fetched by name through the BeanFactory, so the writer gets the transaction manager
            // called miscTransactionManager even when several PlatformTransactionManager beans
            // exist.
            return new DefaultDataTaskWrite(miscJdbcDao, beanFactory.getBean("miscTransactionManager", PlatformTransactionManager.class));
        }
    }

    /*************************** Controller 配置 ***************************/
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.data", name = "enableTaskMgt", matchIfMissing = true)
    @Import(DataTaskController.class)
    @Configuration
    public static class DataTaskControllerConfiguration {
    }
}
