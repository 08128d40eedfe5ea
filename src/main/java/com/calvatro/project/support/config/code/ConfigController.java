/*
 * REST endpoints under /public/config that expose dictionary codes from ConfigManager, either as
 * code-to-name maps or as full Code lists, for one or several categories. Each endpoint falls back
 * to the manager's own pool when the request names none. The select endpoint can also filter the
 * map, either by code prefixes to keep or by exact codes to drop.
 */
package com.calvatro.project.support.config.code;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.project.model.vo.ListResult;
import com.calvatro.project.model.vo.ObjectResult;
import com.calvatro.project.util.WebUtils;
import com.calvatro.util.value.ValueUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "ConfigController", tags = "字典配置相关接口")
@RestController
@RequestMapping("/public/config")
public class ConfigController {

    @Resource
    private ConfigManager configManager;

    @ApiOperation("根据查询条件获取字典(map结构)")
    @PostMapping("/list")
    public ObjectResult<Map<String, Object>> list(@RequestParam("category") String category,
                                                  @RequestParam(value = "pool", required = false) String pool) {
        // A null pool means the parameter was absent; an empty string is passed on as a pool name.
        return ObjectResult.ok(configManager.select(pool != null ? pool : configManager.getPool(), category));
    }

    @ApiOperation("根据查询条件获取多个字典(map结构)")
    @PostMapping("/listMulti")
    public ObjectResult<Map<String, Map<String, Object>>> listMulti(@RequestBody Map<String, Object> param) {
        // Both the key categories and the spelling categorys are accepted; categories wins when
        // both are present.
        Assert.isTrue(param.get("categories") != null || param.get("categorys") != null, "Key categories is required");
        Object values = param.get("categories");
        if (values == null) {
            values = param.get("categorys");
        }
        String[] categories = ValueUtils.convert(values, String[].class);
        String pool = ValueUtils.convert(param.get("pool"), String.class);
        // Result keys follow the array order because the manager fills a linked map; a repeated
        // category keeps one entry.
        return ObjectResult.ok(configManager.selectMulti(pool != null ? pool : configManager.getPool(), categories));
    }

    @ApiOperation("根据查询条件获取字典(map结构)，可指定或排除编码")
    @GetMapping("/select")
    public ObjectResult<Map<String, Object>> select(HttpServletRequest request) {
        // A filter value may arrive as an array or as a single value; the code branch below
        // handles both forms.
        Map<String, Object> filters = WebUtils.getParameterMap(request, "ut");
        String category = ValueUtils.convert(filters.get("category"), String.class);
        String pool = ValueUtils.convert(filters.get("pool"), String.class);
        String parentCode = ValueUtils.convert(filters.get("parentCode"), String.class);

        Map<String, Object> selects =  configManager.select(pool != null ? pool : configManager.getPool(), category, parentCode);
        // Without code or !code, the map is returned unfiltered, apart from the parentCode
        // narrowing when one is given.
        if (!filters.containsKey("code") && !filters.containsKey("!code")) {
            return ObjectResult.ok(selects);
        }

        List<String> includes = Lists.newArrayList();
        List<String> excludes = Lists.newArrayList();
        // When both keys are present, code wins and !code is ignored.
        boolean includeMode = filters.containsKey("code");
        Object obj = filters.get(includeMode ? "code" : "!code");
        if (obj != null && obj.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(obj); i++) {
                String c = ValueUtils.convert(Array.get(obj, i), String.class);
                if (includeMode) {
                    includes.add(c);
                } else {
                    excludes.add(c);
                }
            }
        } else {
            String c = ValueUtils.convert(obj, String.class);
            // One value may list several codes separated by commas; items are not trimmed, so "A,
            // B" yields " B".
            if (c.contains(",")) {
                for (String item : c.split(",")) {
                    if (includeMode) {
                        includes.add(item);
                    } else {
                        excludes.add(item);
                    }
                }
            } else {
                if (includeMode) {
                    includes.add(c);
                } else {
                    excludes.add(c);
                }
            }
        }

        Map<String, Object> result = Maps.newLinkedHashMap();
        for (String code : selects.keySet()) {
            // Include mode keeps keys starting with any listed prefix, while exclude mode drops
            // exact matches only. E.g. with keys A10, A11, B2, C1, code=A1,B keeps A10, A11, B2,
            // but !code=A1 drops nothing because no key equals A1. An empty include list falls
            // through to the exclude check, which then keeps everything.
            boolean matches = includes.size() > 0 ? includes.stream().anyMatch(p -> code.startsWith(p)) : !excludes.contains(code);
            if (matches) {
                result.put(code, selects.get(code));
            }
        }

        return ObjectResult.ok(result);
    }

    @ApiOperation("根据查询条件获取字典列表")
    @PostMapping("/listCode")
    public ListResult<Code> listCode(@RequestParam("category") String category,
    								 @RequestParam(value = "pool", required = false) String pool) {
        return ListResult.ok(configManager.list(pool != null ? pool : configManager.getPool(), category));
    }

    @ApiOperation("根据查询条件获取多个字典信息")
    @PostMapping("/listMultiCode")
    public ObjectResult<Map<String, List<Code>>> listMultiCode(@RequestBody Map<String, Object> param) {
        // Unlike listMulti, only the key categories is accepted here.
        Assert.isTrue(param.get("categories") != null, "Key categories is required");
        String[] categories = ValueUtils.convert(param.get("categories"), String[].class);
        String pool = ValueUtils.convert(param.get("pool"), String.class);
        // A hash map is used, so the response keys do not follow the request order, unlike
        // listMulti; a repeated category keeps one entry.
        Map<String, List<Code>> result = Maps.newHashMapWithExpectedSize(categories.length);
        for (String category : categories) {
            result.put(category, configManager.list(pool != null ? pool : configManager.getPool(), category));
        }
        return ObjectResult.ok(result);
    }
}
