/*
 * Spring Boot configuration for tax classification codes. It is active unless the enableTax
 * property is false, and only when no TaxManager bean exists yet and both ProjectCacheManager and
 * ConfigManager beans are present. Each bean here gives way to one the application defines itself.
 * The write side comes from the imported TaxWriteConfiguration. The nested class adds the REST
 * controller only in a web application whose enableTaxMgt property is not false.
 */
package com.calvatro.project.support.config.tax;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.config.code.ConfigManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 税收分类配置
 *
 */
@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableTax", matchIfMissing = true)
@Configuration
@ConditionalOnMissingBean({ TaxManager.class })
@ConditionalOnBean({ ProjectCacheManager.class, ConfigManager.class })
@Import(TaxWriteConfiguration.class)
public class TaxConfiguration {
    // Defaults to the JDBC reader on the miscJdbcDao bean.
    @ConditionalOnMissingBean
    @Bean
    public ITaxRead taxRead(JdbcDao miscJdbcDao) {
        return new DefaultTaxRead(miscJdbcDao);
    }

    // taxWrite is optional, so when no ITaxWrite bean exists the manager receives null in its
    // place.
    @ConditionalOnMissingBean
    @Bean
    public TaxManager taxManager(ITaxRead taxRead, @Autowired(required = false) ITaxWrite taxWrite, ProjectCacheManager cacheManager, ConfigManager configManager) {
        return new TaxManager(taxRead, taxWrite, cacheManager, configManager);
    }

    // Registers the dictionary that maps codes to names.
    @ConditionalOnMissingBean
    @Bean
    public TaxDict taxDict() {
        return new TaxDict();
    }

    // This empty class exists only to attach the conditions and import TaxController.
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableTaxMgt", matchIfMissing = true)
    @Import({ TaxController.class })
    @Configuration
    public static class TaxControllerConfiguration {

    }

}
