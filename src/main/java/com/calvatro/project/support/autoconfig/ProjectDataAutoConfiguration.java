package com.calvatro.project.support.autoconfig;

import com.calvatro.project.support.cache.ProjectCacheConfiguration;
import com.calvatro.project.support.datasource.MiscDataSourceConfiguration;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * @Description:
 *      com.calvatro.project.data前缀的自动装配入口
 **/
@Configuration
@ConditionalOnProperty(prefix = "com.calvatro.project.data", name = "enable", matchIfMissing = true)
@Import({ProjectCacheConfiguration.class, MiscDataSourceConfiguration.class})
@AutoConfigureAfter({ProjectCacheConfiguration.class})
public class ProjectDataAutoConfiguration {
}
