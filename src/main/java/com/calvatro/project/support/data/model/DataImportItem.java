/*
 * One imported row as a HashMap keyed by field name; row number and sheet index are plain entries
 * under "row" and "sheetIndex", so a data field with either name overwrites them.
 */
package com.calvatro.project.support.data.model;

import com.calvatro.util.value.ValueUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 按配置导入的一行数据：字段名到值，行号和sheet序号在 row、sheetIndex 中
 */
public class DataImportItem extends HashMap<String, Object> implements ISheetRow {

    public static DataImportItem of(Map<String, Object> map) {
        DataImportItem item = new DataImportItem();
        item.putAll(map);
        return item;
    }

    @Override
    public void setSheetIndex(int sheetIndex) {
        put("sheetIndex", sheetIndex);
    }

    @Override
    public int getSheetIndex() {
        // Falls back to 0 when the converted value is null, for example when the entry was never
        // set.
        return ValueUtils.ifNull(ValueUtils.convert(get("sheetIndex"), Integer.class), 0);
    }

    @Override
    public void setRow(int row) {
        put("row", row);
    }

    @Override
    public int getRow() {
        return ValueUtils.ifNull(ValueUtils.convert(get("row"), Integer.class), 0);
    }
}
