/*
 * Bundles one import's input: the uploaded stream, file name and caller parameters from the
 * constructor, and the insert SQL, update SQL and extension items, which stay null until their
 * setters run. filename has no setter, so it stays as given while the stream and parameters can be
 * replaced.
 */
package com.calvatro.project.support.data.model;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 导入参数：上传的文件流和文件名、调用方参数，以及导入配置的SQL和扩展项
 */
public class DataImportParam {

    /**
     * Nothing in this class closes the stream; whoever reads it must.
     */
    private InputStream stream;
    private String filename;
    private Map<String, Object> parameters;
    private String insertSql;
    private String updateSql;
    private List<DataImportConfigExt> exts;

    public DataImportParam(InputStream stream, String filename, Map<String, Object> parameters) {
        this.stream = stream;
        this.filename = filename;
        this.parameters = parameters;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public String getFilename() {
        return filename;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public String getInsertSql() {
        return insertSql;
    }

    public void setInsertSql(String insertSql) {
        this.insertSql = insertSql;
    }

    public String getUpdateSql() {
        return updateSql;
    }

    public void setUpdateSql(String updateSql) {
        this.updateSql = updateSql;
    }

    public List<DataImportConfigExt> getExts() {
        return exts;
    }

    public void setExts(List<DataImportConfigExt> exts) {
        this.exts = exts;
    }
}
