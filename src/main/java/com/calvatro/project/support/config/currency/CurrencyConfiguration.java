/*
 * Wires the currency feature into Spring: a reader backed by the misc JDBC DAO, a CurrencyManager
 * that caches and merges currency lists, and a CurrencyDict built from that manager. The whole
 * class applies only when the enableCurrency property is not set to false, no CurrencyManager bean
 * exists yet, and both a ProjectCacheManager and a ConfigManager bean are present. The imported
 * write configuration may or may not supply an ICurrencyWrite; the manager is built either way.
 */
package com.calvatro.project.support.config.currency;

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

@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableCurrency", matchIfMissing = true)
@Configuration
@ConditionalOnMissingBean({CurrencyManager.class})
@ConditionalOnBean({ProjectCacheManager.class, ConfigManager.class})
@Import({CurrencyWriteConfiguration.class})
public class CurrencyConfiguration {

    // Each bean here yields to one the application already defines, so any piece can be replaced
    // without touching this class.
    @ConditionalOnMissingBean
    @Bean
    public ICurrencyRead currencyRead(JdbcDao miscJdbcDao) {
        return new DefaultCurrencyRead(miscJdbcDao);
    }

    @ConditionalOnMissingBean
    @Bean
    public CurrencyManager currencyManager(ICurrencyRead currencyRead, @Autowired(required = false) ICurrencyWrite currencyWrite,
                                           ProjectCacheManager cacheManager, ConfigManager configManager) {
        return new CurrencyManager(currencyRead, currencyWrite, cacheManager, configManager);
    }

    @ConditionalOnMissingBean
    @Bean
    public CurrencyDict currencyDict() {
        return new CurrencyDict();
    }

    // ----------------------
    // --- Controller Bean ---
    // ----------------------

    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableCurrencyMgt", matchIfMissing = true)
    @Import({CurrencyController.class})
    @Configuration
    public static class CurrencyControllerConfiguration {

    }
}
