/*
 * Serves GET endpoints under /public/server that wrap server-side values in ObjectResult.ok: the
 * current server time, and the company ID that DomainManager derives from the current domain.
 */
package com.calvatro.project.support.config.server;

import com.calvatro.project.model.vo.ObjectResult;
import com.calvatro.project.support.config.domain.DomainManager;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 项目服务器相关API
 */
@RestController
@RequestMapping("/public/server")
public class ServerController {

    /**
     * 获取当前服务器时间
     */
    @GetMapping("/getTime")
    public ObjectResult<Date> getTime() {
        return ObjectResult.ok(new Date());
    }

    /** 获取项目当前域名对应的根企业ID */
    @Resource
    private DomainManager domainManager;

    @GetMapping("/getCompanyId")
    public ObjectResult<Long> getCompanyId() {
        // The value from DomainManager is relayed as is, with no checks or caching here.
        return ObjectResult.ok(domainManager.getCompanyIdAutoByDomain());
    }

}
