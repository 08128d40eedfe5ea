package com.calvatro.project.support.config.switcher;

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
 * 配置/开关统一配置管理
 */
@ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableSwitcher", matchIfMissing = true)
@Configuration
@ConditionalOnMissingBean(Switcher.class)
@ConditionalOnBean({ProjectCacheManager.class, ConfigManager.class})
@Import({
        // 读写配置表设置
        ConfigSwitcherWriteConfiguration.class
})
public class ConfigSwitcherConfiguration {
    /*** 只读配置表的设置 */
    @ConditionalOnMissingBean
    @Bean
    public ISwitcherRead switcherRead(JdbcDao miscJdbcDao) {
        // Reads go through the misc database's JdbcDao. Declaring another ISwitcherRead bean
        // replaces this default.
        return new DefaultSwitcherRead(miscJdbcDao);
    }

    /*** 开关管理器, 写操作可选 */
    @ConditionalOnMissingBean
    @Bean
    public Switcher switcher(ISwitcherRead switcherRead,
                             @Autowired(required = false) ISwitcherWrite switcherWrite,
                             ProjectCacheManager cacheManager, ConfigManager configManager, Environment env) {
        // switcherWrite is null when ConfigSwitcherWriteConfiguration registers no writer, either
        // because enableSwitcherMgt is off or because there is no miscTransactionManager bean.
        // Switcher then rejects every write.
        return new Switcher(switcherRead, switcherWrite, cacheManager, configManager);
    }

    /*************************** Controller 配置 ***************************/
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableSwitcherMgt", matchIfMissing = true)
    @Import(SwitcherController.class)
    @Configuration
    public static class SwitcherControllerConfiguration {
    }

}
