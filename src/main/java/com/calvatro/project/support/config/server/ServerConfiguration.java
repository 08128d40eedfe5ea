package com.calvatro.project.support.config.server;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 项目服务器相关
 */
@ConditionalOnProperty(prefix = "com.calvatro.project.server", name = "enable", matchIfMissing = true)
@Configuration
public class ServerConfiguration {

    /************************ WebMvc相关 ************************/

    /*** 服务器信息接口: 当前时间、 当前域名对应的企业ID */
    @ConditionalOnWebApplication
    @ConditionalOnProperty(prefix = "com.calvatro.project.server", name = "enableMgt", matchIfMissing = true)
    @Import(ServerController.class)
    @Configuration
    public static class ServerControllerConfiguration {
    }

}
