package com.calvatro.project.support.data.expt;

import com.calvatro.project.support.data.model.DataExportParam;

import java.util.List;

/**
 * 导出处理器：分页给出要导出的数据
 *
 * @param <T> 单行数据类型（Map或bean）
 */
public interface IDataExportHandler<T> {

    /**
     * 导出类型，即导出配置的 type；为空时取 getTaskType
     */
    default String getExportType() {
        return null;
    }

    String getTaskType(DataExportParam param);

    /**
     * 从第 start 行（0开始）起最多 limit 行
     */
    List<T> listExportData(int start, int limit, DataExportParam param);
}
