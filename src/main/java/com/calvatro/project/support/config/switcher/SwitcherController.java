/*
 * Exposes the switch configuration store as REST endpoints under /public/switcher, and every
 * handler forwards to the injected Switcher. Read endpoints wrap their results in ListResult or
 * ObjectResult. Write endpoints first check their request bodies with Spring Assert, so a null map
 * or an empty array or list fails with IllegalArgumentException before Switcher is called. Add and
 * update each come in a map form and a DTO-list form; the two Java overloads are told apart only
 * by their mapping paths.
 */
package com.calvatro.project.support.config.switcher;

import com.calvatro.project.model.vo.ListResult;
import com.calvatro.project.model.vo.ObjectResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 开关配置相关接口
 *
 */
@Api(value = "SwitcherController", tags = { "开关相关接口" })
@RestController
@RequestMapping(value = "/public/switcher")
public class SwitcherController {

    // Every endpoint in this controller reads or writes switches through this single injected
    // Switcher.
    @Resource
    private Switcher switcher;

    @ApiOperation("根据类型查询开关列表")
    @GetMapping("/list")
    public ListResult<SwitchConfig> list(@RequestParam(value = "type", required = false) Integer type) {
        // When the optional type parameter is absent, the whole list is returned; otherwise only
        // switches of that type.
        return ListResult.ok(type != null ? switcher.listByType(type) : switcher.list());
    }
    /**
     * 根据多个key 查询开关列表
     */
    @ApiOperation("根据多个key查询开关列表")
    @PostMapping("/listByKeys")
    public ListResult<SwitchConfig> listByKeys(@RequestBody String[] keys) {
        // The keys arrive as a JSON array in the request body rather than as query parameters.
        return ListResult.ok(switcher.listByKeys(keys));
    }

    /**
     * 根据key 查询开关
     */
    @ApiOperation("根据key查询开关")
    @GetMapping("/get")
    public ObjectResult<SwitchConfig> get(@RequestParam("key") String key) {
        return ObjectResult.ok(switcher.get(key));
    }

    @ApiOperation("根据key查询开关(返回布尔值)")
    @GetMapping("/getBoolean")
    public ObjectResult<Boolean> getBoolean(@RequestParam("key") String key) {
        return ObjectResult.ok(switcher.getBoolean(key));
    }

    @ApiOperation("根据多个key查询开关列表(Map<String,Boolean)类型")
    @PostMapping("/listBoolean")
    public ObjectResult<Map<String, Boolean>> listBoolean(@RequestBody String[] keys) {
        // The fixed false second argument is handed to Switcher.listBoolean unchanged for every
        // request.
        return ObjectResult.ok(switcher.listBoolean(keys, false));
    }

    /**
     * 开关增加
     */
    @ApiOperation("增加开关(入参为Map)")
    @PostMapping("/add")
    public ObjectResult<long[]> add(@RequestParam("type") Integer type, @RequestBody Map<String, Integer> param) {
        // The type parameter is already required by @RequestParam, so only the body map needs
        // checking here.
        Assert.notNull(param, "Parameter is required and type is map");
        return ObjectResult.ok(switcher.add(type, param));
    }

    @ApiOperation("增加开关(入参为DTO)")
    @PostMapping("/addByDto")
    public ObjectResult<long[]> add(@RequestBody List<SwitchConfigDTO> dtos) {
        // notEmpty rejects both a null and an empty list, so Switcher.add never receives zero
        // DTOs.
        Assert.notEmpty(dtos, "Parameter is required and type is InstallationConfigDTO");
        return ObjectResult.ok(switcher.add(dtos));
    }

    /**
     * 开关更新
     */
    @ApiOperation("更新开关(入参为Map)")
    @PostMapping("/update")
    public ObjectResult<Integer> update(@RequestBody Map<String, Integer> param) {
        // A null body fails here with IllegalArgumentException; an empty map passes the check.
        Assert.notNull(param, "Parameter is required and type is map");
        return ObjectResult.ok(switcher.update(param));
    }

    @ApiOperation("更新开关(入参为DTO)")
    @PostMapping("/updateByDto")
    public ObjectResult<Integer> update(@RequestBody List<SwitchConfigDTO> dtos) {
        // As with addByDto, both a null and an empty DTO list are rejected before the update runs.
        Assert.notEmpty(dtos, "Parameter is required and type is InstallationConfigDTO");
        return ObjectResult.ok(switcher.update(dtos));
    }

    /**
     * 指定多个Key删除开关配置
     */
    @ApiOperation("指定多个Key删除开关配置")
    @PostMapping("/delete")
    public ObjectResult<Integer> delete(@RequestBody String[] keys) {
        // An empty key array is rejected, so a delete call always names at least one key.
        Assert.notEmpty(keys, "Parameter is required and type is String[]");
        return ObjectResult.ok(switcher.delete(keys));
    }
}
