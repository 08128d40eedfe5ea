/*
 * Exposes REST endpoints under /public/page for reading and writing page configuration through
 * PageInfoManager. Every endpoint takes an optional pool parameter; when it is absent,
 * configManager.getPool() supplies the default pool. Read endpoints wrap the manager's result in
 * ObjectResult or ListResult. Write endpoints first check the request body with Spring's Assert,
 * which throws IllegalArgumentException on null or empty input, so the manager is never called
 * with it.
 */
package com.calvatro.project.support.config.page;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Splitter;
import com.calvatro.project.model.vo.ListResult;
import com.calvatro.project.model.vo.ObjectResult;
import com.calvatro.project.support.config.code.ConfigManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "PageInfoController", tags = "页面配置相关接口")
@RestController
@RequestMapping("/public/page")
public class PageInfoController {

	@Resource
	private ConfigManager configManager;
	@Resource
	private PageInfoManager pageInfoManager;


	@ApiOperation(value = "根据Key查询")
	@GetMapping(value = "/get")
	public ObjectResult<PageInfo> get(@RequestParam("key") String key , @RequestParam(value = "pool",required = false)String pool){
		// The pool parameter is optional, so a null value switches to the configured default pool.
		PageInfo info=pageInfoManager.getByKey(pool==null?configManager.getPool():pool,key);
		return ObjectResult.ok(info);
	}

	@ApiOperation(value = "根据Key查询(String类型)")
	@GetMapping(value = "/getStringValue")
	public ObjectResult<String> getStringValue(@RequestParam("key") String key , @RequestParam(value = "pool",required = false)String pool){
		// Guava's Splitter does not trim here, so "a, b" yields the keys "a" and " b". An empty
		// key still gives a one-element list.
		List<String> keyList= Splitter.on(",").splitToList(key);
		// With one key the raw string value is returned unchanged. For example, key "a" returns
		// the value of "a" itself.
		if(keyList.size()==1){
			return ObjectResult.ok(pageInfoManager.getStringByKey(pool==null?configManager.getPool():pool,key));
		}
		// With several keys, such as "a,b", each value is collected into a map and returned as the
		// JSON string {"a":...,"b":...}. A HashMap does not keep key order, and a repeated key
		// collapses into one entry.
		Map<String,String> result = Maps.newHashMap();
		for (String k:keyList) {
			result.put(k,pageInfoManager.getStringByKey(pool==null?configManager.getPool():pool,k));
		}
		// The map is serialized with fastjson, so callers receive a JSON text and must parse it.
		return ObjectResult.ok(JSON.toJSONString(result));
	}

	@ApiOperation(value = "根据Key查询(Map<String,Object>类型)")
	@GetMapping(value = "/getMapValue")
	public ObjectResult<Map<String,Object>> getMapValue(@RequestParam("key") String key , @RequestParam(value = "pool",required = false)String pool){
		return ObjectResult.ok(pageInfoManager.getMapByKey(pool==null?configManager.getPool():pool,key));
	}

	@ApiOperation(value = "根据Key查询(List<Map<String,Object>>类型)")
	@GetMapping(value = "/getListMapValue")
	public ObjectResult<List<Map<String,Object>>> getListMapValue(@RequestParam("key") String key , @RequestParam(value = "pool",required = false)String pool){
		return ObjectResult.ok(pageInfoManager.getListMapByKey(pool==null?configManager.getPool():pool,key));
	}


	@ApiOperation(value = "根据parentKey查询页面配置")
	@GetMapping(value = "/listByParentKey")
	public ListResult<PageInfo> list(@RequestParam("parentKey") String parentKey , @RequestParam(value = "pool",required = false)String pool){
		// Returns the manager's list for the parent key as is, flat rather than nested.
		List<PageInfo> infos=pageInfoManager.listByParentKey(pool==null?configManager.getPool():pool,parentKey);
		return ListResult.ok(infos);
	}

	@ApiOperation(value = "根据parentKey查询页面配置(树结构)")
	@GetMapping(value = "/listTreeByParentKey")
	public ListResult<PageInfo> listTree(@RequestParam("parentKey") String parentKey , @RequestParam(value = "pool",required = false)String pool, @RequestParam(value = "containsRoot", required = false, defaultValue = "false")boolean containsRoot){
		// Passes the pool, parent key and containsRoot flag to the manager, which builds the tree.
		List<PageInfo> infos=pageInfoManager.listTreeByParentKey(pool==null?configManager.getPool():pool,parentKey, containsRoot);
		return ListResult.ok(infos);
	}

	@ApiOperation(value = "添加页面配置(入参为Map)")
	@PostMapping(value = "/add")
	public ObjectResult<long[]> add(@RequestBody Map<String,String> param, @RequestParam(value = "pool",required = false) String pool) {
		Assert.notNull(param, "Parameter is required and type is map");
		return ObjectResult.ok(pageInfoManager.add(pool==null?configManager.getPool():pool, param));
	}

	@ApiOperation(value = "添加页面配置(入参为DTO)")
	@PostMapping(value = "/addByDto")
	public ObjectResult<long[]> add(@RequestBody List<PageInfoDTO> dtos, @RequestParam(value = "pool",required = false)String pool) {
		// notEmpty rejects both a null list and an empty list.
		Assert.notEmpty(dtos, "Parameter is required and type is PageInfoDTO");
		return ObjectResult.ok(pageInfoManager.add(pool==null?configManager.getPool():pool, dtos));
	}

	@ApiOperation(value = "更新页面配置(入参为Map)")
	@PostMapping(value = "/update")
	public ObjectResult<Integer> update(@RequestBody Map<String,String> param, @RequestParam(value = "pool",required = false)String pool){
        // Only a null body is rejected; an empty map still reaches the manager.
        Assert.notNull(param,"Parameter is required and type is map");
        return ObjectResult.ok(pageInfoManager.update(pool==null?configManager.getPool():pool,param));
    }
	
	@ApiOperation(value = "更新页面配置(入参为DTO)")
	@PostMapping(value = "/updateByDto")
	public ObjectResult<Integer> update(@RequestBody List<PageInfoDTO> dtos, @RequestParam(value = "pool",required = false)String pool){
        // Requires at least one DTO before the update is attempted.
        Assert.notEmpty(dtos,"Parameter is required and type is PageInfoDTO");
        return ObjectResult.ok(pageInfoManager.update(pool==null?configManager.getPool():pool,dtos));
    }

	@ApiOperation(value = "指定多个Key删除页面配置")
	@PostMapping(value = "/delete")
	public ObjectResult<Integer> delete(@RequestBody String[] keys,@RequestParam(value = "pool",required = false)String pool){
		// notEmpty rejects a null array or an array of length zero.
		Assert.notEmpty(keys,"Parameter is required and type is String[]");
		return ObjectResult.ok(pageInfoManager.delete(pool==null?configManager.getPool():pool,keys));
	}


}
