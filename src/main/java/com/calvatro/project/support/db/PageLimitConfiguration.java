/*
 * Makes page-limit handling skip the limit whenever the current request's domain is not the
 * backend.
 */
package com.calvatro.project.support.db;

import com.calvatro.db.mybatis.interceptor.OdyPageDialectHelper;
import com.calvatro.user.client.api.DomainContainer;

import org.springframework.context.annotation.Configuration;

/**
 * 分页配置类
 */
@Configuration
public class PageLimitConfiguration {

    static {
        OdyPageDialectHelper.setSkipLimitFunction(() -> !DomainContainer.isBackend());
    }
}
