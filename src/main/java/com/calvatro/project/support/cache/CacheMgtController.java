/*
 * Exposes HTTP GET endpoints under /public/cache that report the current session and data-filter
 * state as text and that clear or evict entries in the three OdyCache tiers. Every cache endpoint
 * passes one OdyCache constant to the injected ProjectCacheManager and then returns the shared
 * Result.OK. The inspection endpoints wrap a string in a successful ObjectResult.
 */
package com.calvatro.project.support.cache;

import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.model.vo.ObjectResult;
import com.calvatro.project.model.vo.Result;
import com.calvatro.project.support.session.SessionHelper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "CacheMgtController", tags = "缓存相关接口")
@RestController
@RequestMapping("/public/cache")
public class CacheMgtController {
    @Resource
    private ProjectCacheManager projectCacheManager;

    @ApiOperation("查看会话信息")
    @GetMapping("/showSessionInfo")
    @ResponseBody
    public ObjectResult<String> showSessionInfo() {
        // The response text is whatever toString of the object from createSessionCopy renders.
        return ObjectResult.ok(SessionHelper.createSessionCopy().toString());
    }

    @ApiOperation("查看数据过滤器信息")
    @GetMapping("/showFilterInfo")
    @ResponseBody
    public ObjectResult<String> showFilterInfo() {
        return ObjectResult.ok(SessionHelper.createFilterCopy().toString());
    }

    @ApiOperation("清除所有缓存")
    @GetMapping(value = "/clearAll")
    @ResponseBody
    public Result clearCache() {
        // Tiers are cleared one call at a time: local memory, then distributed memory, then
        // external. If a call throws, the later tiers stay untouched and no Result.OK is sent.
        projectCacheManager.clear(OdyCache.MEMORY);
        projectCacheManager.clear(OdyCache.MEMORY_DISTRIBUTED);
        projectCacheManager.clear(OdyCache.EXTERNAL);
        return Result.OK;
    }

    @ApiOperation("清除内存缓存")
    @GetMapping(value = "/clearMemory")
    @ResponseBody
    public Result clearMemoryCache() {
        projectCacheManager.clear(OdyCache.MEMORY);
        return Result.OK;
    }

    @ApiOperation("清除分布式内存缓存")
    @GetMapping(value = "/clearMemoryDistributed")
    @ResponseBody
    public Result clearMemoryDistributed() {
        projectCacheManager.clear(OdyCache.MEMORY_DISTRIBUTED);
        return Result.OK;
    }

    @ApiOperation("清除外部缓存")
    @GetMapping(value = "/clearExternal")
    @ResponseBody
    public Result clearExternalCache() {
        projectCacheManager.clear(OdyCache.EXTERNAL);
        return Result.OK;
    }

    @ApiOperation("清除指定的缓存Key对应的外部缓存")
    @GetMapping(value = "/evictExternal")
    @ResponseBody
    public Result evictExternalCache(@RequestParam("key") String key) {
        // Only the external tier loses this key, so copies held in either memory tier remain. A
        // request without the key parameter is rejected by Spring before this method runs.
        projectCacheManager.evict(OdyCache.EXTERNAL, key);
        return Result.OK;
    }

}
