/*
 * Callback contract for one import type: it gives the task type and, optionally, the import and
 * item types, then receives the parsed rows of type T in beforeImportData, importData and
 * afterImportData. importData returns the rows it could not import, and afterImportData takes an
 * ExcelMsg error list beside the same data.
 */
package com.calvatro.project.support.data.impt;

import com.calvatro.project.support.data.model.DataImportParam;
import com.calvatro.project.support.data.model.ExcelMsg;

import java.util.List;

/**
 * 导入处理器：实现类需给出具体的数据类型 T（由泛型参数读取）
 *
 * @param <T> 单行数据类型
 */
public interface IDataImportHandler<T> {

    /**
     * 导入类型，即导入配置的 type；为空时取 getTaskType
     */
    default String getImportType() {
        return null;
    }

    String getTaskType(DataImportParam param);

    /**
     * 明细类型，为空时只取不区分明细类型的配置项
     */
    default String getImportItemType(DataImportParam param) {
        return null;
    }

    /**
     * Default is a no-op, so a handler overrides it only when it needs work before rows are
     * imported.
     */
    default void beforeImportData(List<T> data, DataImportParam param) throws Exception {
    }

    /**
     * 导入校验通过的数据，返回有问题的行
     */
    List<ExcelMsg> importData(List<T> data, DataImportParam param) throws Exception;

    default void afterImportData(List<T> data, DataImportParam param, List<ExcelMsg> errors) throws Exception {
    }
}
