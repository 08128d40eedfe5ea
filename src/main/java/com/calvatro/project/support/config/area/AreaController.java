/*
 * Exposes area lookups under /public/area as REST endpoints, each delegating to AreaManager and
 * wrapping the output in ListResult or ObjectResult. The manager takes the language from the
 * current SystemContext locale and serves results from its memory cache, so identical queries
 * within the cache period do not reach the loader again.
 */
package com.calvatro.project.support.config.area;

import com.calvatro.project.model.vo.ListResult;
import com.calvatro.project.model.vo.ObjectResult;
import com.calvatro.project.util.WebUtils;
import com.calvatro.util.BeanUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(value="AreaController",tags={"区域相关接口"})
@RestController
@RequestMapping("/public/area")
public class AreaController {

    @Resource
    private AreaManager areaManager;

    @ApiOperation(value = "根据查询条件获取区域列表")
    @PostMapping("/list")
    public ListResult<Area> list(@RequestBody AreaQuery query) {
        List<Area> list = areaManager.list(query);
        return ListResult.ok(list);
    }

    @ApiOperation(value = "根据查询条件获取区域层级树")
    @PostMapping("/listTree")
    public ListResult<Area> listTree(@RequestBody AreaQuery query) {
        // Returns the matches nested with their descendants, linked by code and parentCode.
        return ListResult.ok(areaManager.listTree(query));
    }

    @ApiOperation(value = "获取区域列表(map结构)")
    @GetMapping("/select")
    public ListResult<Map<String, Object>> select(HttpServletRequest request) {
        // The GET variant gathers request parameters with WebUtils.getParameterMap, passing "ut",
        // and map2Bean binds them onto AreaQuery properties.
        Map<String, Object> filters = WebUtils.getParameterMap(request, "ut");
        AreaQuery query = BeanUtils.map2Bean(filters, AreaQuery.class);

        List<Area> list = areaManager.list(query);

        // Each area is reduced to a map of code, name and extField1 to extField5, dropping id,
        // level, parentCode and the rest.
        return ListResult.ok(BeanUtils.beans2MapsByIncludeGetters(list, "code", "name", "extField1", "extField2", "extField3", "extField4", "extField5"));
    }

    @ApiOperation(value = "根据查询条件获取区域(省市区)列表")
    @PostMapping("/listUnit")
    public ListResult<AreaUnit> listUnit(@RequestBody AreaQuery query) {
        // Units are province/city/region rows; DefaultAreaLoader.listUnit expands matched areas of
        // any level into them.
        return ListResult.ok(areaManager.listUnit(query));
    }

    @ApiOperation(value = "根据查询条件获取单个区域(省市区)数据")
    @PostMapping("/getUnit")
    public ObjectResult<AreaUnit> getUnit(@RequestBody AreaUnitQuery query) {
        // Matches on region name, optionally narrowed by city and province names.
        return ObjectResult.ok(areaManager.getUnit(query));
    }
}
