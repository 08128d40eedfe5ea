/*
 * Spring configuration that registers the default page-info reader and a PageInfoManager built on
 * it. It imports PageInfoWriteConfiguration and, for web applications, PageInfoController.
 */
package com.calvatro.project.support.config.page;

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
import org.springframework.core.env.Environment;

/**
 * Active unless com.calvatro.project.config.enablePage is false. It also requires
 * ProjectCacheManager and ConfigManager beans and no existing PageInfoManager.
 */
@ConditionalOnProperty(
        prefix = "com.calvatro.project.config", name ="enablePage", matchIfMissing = true
)
@Configuration
@ConditionalOnMissingBean(PageInfoManager.class)
@ConditionalOnBean({ProjectCacheManager.class, ConfigManager.class})
@Import(PageInfoWriteConfiguration.class)
public class PageInfoConfiguration {

    // Backs off when any other IPageInfoRead bean exists, so an application can supply its own
    // reader in place of the JdbcDao-based one.
    @ConditionalOnMissingBean
    @Bean
    public IPageInfoRead pageInfoRead(JdbcDao miscJdbcDao) {
        return new DefaultPageInfoRead(miscJdbcDao);
    }

    // The writer is optional: with no IPageInfoWrite bean, the manager receives null for it. The
    // reader, cache manager and config manager are required.
    @ConditionalOnMissingBean
    @Bean
    public PageInfoManager pageInfoManager(IPageInfoRead pageInfoRead, @Autowired(required = false) IPageInfoWrite pageInfoWrite,
                                           ProjectCacheManager cacheManager, ConfigManager configManager, Environment env) {
        return new PageInfoManager(pageInfoRead, pageInfoWrite, cacheManager, configManager);
    }

    // Registers the controller only in web applications, and only unless enablePageMgt is set to
    // false; the empty nested class carries just these conditions and the import.
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enablePageMgt", matchIfMissing = true)
    @Import(PageInfoController.class)
    @Configuration
    public static class PageInfoControllerConfiguration {

    }
}
