/*
 * Serves the tax classification maintenance endpoints under /public/tax, and every handler
 * delegates to TaxManager. The select endpoint builds a code-to-name map for drop-downs, filtered
 * by a code or !code request parameter. A code filter keeps entries whose code starts with any
 * listed prefix. A !code filter drops entries whose code equals a listed value. Write endpoints
 * reject a null or empty body with Spring Assert before calling the manager.
 */
package com.calvatro.project.support.config.tax;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.project.model.vo.ListResult;
import com.calvatro.project.model.vo.ObjectResult;
import com.calvatro.project.model.vo.PageResult;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.util.WebUtils;
import com.calvatro.util.value.ValueUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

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

/**
 * 税收分类维护接口
 *
 */
@Api(value = "TaxController", tags = { "税收分类相关接口" })
@RestController
@RequestMapping(value = "/public/tax")
public class TaxController {
    // Every endpoint reads or writes through this manager.
    @Resource
    private TaxManager taxManager;

    @ApiOperation("根据条件分页查询税收分类列表")
    @PostMapping("/listPage")
    public PageResult<TaxClassificationCode> listPage(@RequestBody PageQueryArgs args) {
        return PageResult.ok(taxManager.listPage(args));
    }

    @ApiOperation("下拉查询税收分类列表")
    @GetMapping("/select")
    public ObjectResult<Map<String, String>> select(HttpServletRequest request) {
        // Request parameters are gathered into a map through WebUtils.getParameterMap with the
        // "ut" argument; only the code and !code keys are used below.
        Map<String, Object> filters = WebUtils.getParameterMap(request, "ut");
        List<TaxClassificationCode> list = taxManager.list();
        List<String> includes = Lists.newArrayList();
        List<String> excludes = Lists.newArrayList();
        // When both keys are present, code wins and !code is ignored.
        if (filters.containsKey("code") || filters.containsKey("!code")) {
            boolean includeMode = filters.containsKey("code");
            Object obj = filters.get(includeMode ? "code" : "!code");
            String c = ValueUtils.convert(obj, String.class);
            // A comma-separated value becomes several entries: "10,20" gives includes ["10","20"],
            // and a single value gives one entry.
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
        // The linked map keeps the order in which TaxManager.list returns the entries.
        Map<String, String> result = Maps.newLinkedHashMap();
        for (TaxClassificationCode tax : list) {
            // Include mode matches by prefix, so "10" keeps codes 101 and 1020. Exclude mode
            // matches by exact code only. With no filter, both lists are empty and every code is
            // kept.
            boolean matches = (includes.size() > 0 ? includes.stream().anyMatch(p -> tax.getCode().startsWith(p)) : (excludes.contains(tax.getCode()) == false));
            if (matches) {
                result.put(tax.getCode(), tax.getName());
            }
        }
        return ObjectResult.ok(result);
    }

    @ApiOperation("根据多个编码查询税收分类列表")
    @PostMapping("/listByCodes")
    public ListResult<TaxClassificationCode> listByCodes(@RequestBody String[] codes) {
        return ListResult.ok(taxManager.listByCodes(codes));
    }

    @ApiOperation("根据编码查询税收分类")
    @GetMapping("/get")
    public ObjectResult<TaxClassificationCode> get(@RequestParam("code") String code) {
        return ObjectResult.ok(taxManager.get(code));
    }

    @ApiOperation("增加税收分类")
    @PostMapping("/add")
    public ObjectResult<long[]> add(@RequestBody List<TaxClassificationCode> dtos) {
        // Both a null and an empty list are rejected before anything reaches TaxManager.add.
        Assert.notEmpty(dtos, "Parameter is required and type is Tax");
        return ObjectResult.ok(taxManager.add(dtos));
    }

    @ApiOperation("更新税收分类")
    @PostMapping("/update")
    public ObjectResult<Integer> update(@RequestBody List<TaxClassificationCode> dtos) {
        // The same non-empty check applies before an update.
        Assert.notEmpty(dtos, "Parameter is required and type is Tax");
        return ObjectResult.ok(taxManager.update(dtos));
    }

    @ApiOperation("根据多个编码删除税收分类")
    @PostMapping("/delete")
    public ObjectResult<Integer> delete(@RequestBody String[] codes) {
        // At least one code must be given for a delete.
        Assert.notEmpty(codes, "Parameter is required and type is String[]");
        return ObjectResult.ok(taxManager.delete(codes));
    }

}
