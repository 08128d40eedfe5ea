/*
 * Wires the feature-switch stack when the switcher is enabled (on by default), no Switcher bean
 * exists yet, and both a ProjectCacheManager and a ConfigManager are present. A JDBC reader feeds
 * a Switcher that caches through the cache manager. The imported write configuration may add a
 * writer; without one the Switcher stays read-only. Beans whose class carries @SwitchAnnotation
 * are proxied by an advisor that fetches its interceptor by bean name. For web applications with
 * switch management enabled, a controller is imported as well.
 */
package com.calvatro.project.support.config.switcher;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.config.code.ConfigManager;
import com.calvatro.project.support.config.switcher.interceptor.PluginSwitchInterceptor;
import com.calvatro.project.support.config.switcher.interceptor.SwitchAnnotation;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultBeanFactoryPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Role;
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
        // If several JdbcDao beans exist, Spring falls back to the parameter name miscJdbcDao to
        // choose one.
        return new DefaultSwitcherRead(miscJdbcDao);
    }

    /*** 开关管理器, 写操作可选 */
    @ConditionalOnMissingBean
    @Bean
    public Switcher switcher(ISwitcherRead switcherRead,
                             @Autowired(required = false) ISwitcherWrite switcherWrite,
                             ProjectCacheManager cacheManager, ConfigManager configManager, Environment env) {
        // A null writer is accepted here, and Switcher then rejects every write with
        // UnsupportedOperationException.
        return new Switcher(switcherRead, switcherWrite, cacheManager, configManager);
    }

    /*** 开关拦截: 类上有 @SwitchAnnotation 的 bean 只在开关打开时执行 */
    @Bean
    public PluginSwitchInterceptor pluginSwitchInterceptor() {
        return new PluginSwitchInterceptor();
    }

    /*** 拦截器按名称延迟获取, 避免开关及其依赖在代理创建器之前实例化 */
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    @Bean
    public static Advisor pluginSwitchAdvisor() {
        DefaultBeanFactoryPointcutAdvisor advisor = new DefaultBeanFactoryPointcutAdvisor();
        // The second argument makes the class-level annotation also match when it is inherited
        // from a superclass or interface.
        advisor.setPointcut(new AnnotationMatchingPointcut(SwitchAnnotation.class, true));
        // This string must equal the bean name of the pluginSwitchInterceptor method above;
        // renaming that method without updating it breaks the advice lookup.
        advisor.setAdviceBeanName("pluginSwitchInterceptor");
        return advisor;
    }

    /*************************** Controller 配置 ***************************/
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.config", name = "enableSwitcherMgt", matchIfMissing = true)
    @Import(SwitcherController.class)
    @Configuration
    public static class SwitcherControllerConfiguration {
    }

}
