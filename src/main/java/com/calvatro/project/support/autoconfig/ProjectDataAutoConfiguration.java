package com.calvatro.project.support.autoconfig;

import com.calvatro.project.support.cache.ProjectCacheConfiguration;
import com.calvatro.project.support.data.task.DataTaskConfiguration;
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
@Import({ProjectCacheConfiguration.class, MiscDataSourceConfiguration.class, DataTaskConfiguration.class})
@AutoConfigureAfter({ProjectCacheConfiguration.class, ProjectConfigAutoConfiguration.class})
public class ProjectDataAutoConfiguration {
}
