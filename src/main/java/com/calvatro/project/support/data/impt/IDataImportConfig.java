/*
 * Looks up import settings by type: the parse config and extension items can be narrowed by a
 * nullable item type, the insert and update SQL take the type alone, and getHandler gives a bean
 * name.
 */
package com.calvatro.project.support.data.impt;

import com.calvatro.project.support.data.model.DataImportConfigExt;
import com.calvatro.util.excel.parser.ExcelParseConfig;

import java.util.List;

import javax.annotation.Nullable;

/**
 * 导入配置：按导入类型（及明细类型）给出解析配置、扩展项、SQL和处理器bean名称
 */
public interface IDataImportConfig {

    ExcelParseConfig getConfig(String type, @Nullable String itemType);

    List<DataImportConfigExt> getExt(String type, @Nullable String itemType);

    String getInsertSql(String type);

    String getUpdateSql(String type);

    String getHandler(String importType);
}
