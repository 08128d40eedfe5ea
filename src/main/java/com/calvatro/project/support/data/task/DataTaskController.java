/*
 * REST endpoints under /public/data/task for the data import and export center. listPage returns a
 * page of DataTask records from DataTaskManager, optionally filtered by data authority.
 * threadStatus returns one map holding the importer's and the exporter's thread status.
 */
package com.calvatro.project.support.data.task;

import com.google.common.collect.Maps;
import com.calvatro.project.model.vo.PageResult;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.support.data.expt.DataExporter;
import com.calvatro.project.support.data.impt.DataImporter;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据导入导出中心，提供任务查询跟线程状态的接口
 */
@RestController
@RequestMapping("/public/data/task")
public class DataTaskController {

    @Resource
    private DataTaskManager dataTaskManager;
    @Resource
    private DataImporter dataImporter;
    @Resource
    private DataExporter dataExporter;

    @PostMapping("/listPage")
    public PageResult<DataTask> listPage(@RequestBody PageQueryArgs args, @RequestParam(value = "filterDataAuth", required = false, defaultValue = "false") boolean filterDataAuth){
        // The requested select fields are checked against DataTask before the query runs.
        args.checkSelectFields(DataTask.class);
        return PageResult.ok(dataTaskManager.listPage(args, filterDataAuth));
    }

    @GetMapping("/threadStatus")
    public Map<String, Object> getThreadStatus(){
        // The expected size is 2 because exactly two entries are added: importThreadStatus and
        // exportThreadStatus.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        result.put("importThreadStatus", dataImporter.getThreadStatus());
        result.put("exportThreadStatus", dataExporter.getThreadStatus());
        return result;
    }

}
