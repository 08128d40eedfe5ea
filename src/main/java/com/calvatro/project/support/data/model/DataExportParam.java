/*
 * Carries an export's caller inputs; the parameter map starts as an empty HashMap so callers can
 * put into it at once, though setParameters(null) makes getParameters return null.
 */
package com.calvatro.project.support.data.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 导出参数：调用方的查询参数和导出文件名（为空时取导出配置的文件名）
 */
public class DataExportParam {

    private Map<String, Object> parameters = new HashMap<>();
    private String exportFileName;

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public String getExportFileName() {
        return exportFileName;
    }

    public void setExportFileName(String exportFileName) {
        this.exportFileName = exportFileName;
    }
}
