/*
 * Builds Excel export settings for an export type from config rows in the database, matched by
 * pool, type and company. Each lookup goes through an in-memory cache keyed by pool, type and the
 * session's company id. On a cache miss it queries the session company first, falls back to
 * OdyHelper.ALL_COMPANY_ID, and passes whatever it finds to the cache. getConfig copies the header
 * row onto an ExcelExportConfig and turns each item row into a column type, a style callback and a
 * title or index. The other getters each read one field of the same header row, and subclasses can
 * adjust the loaded rows through two hooks.
 */
package com.calvatro.project.support.data.impl;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.project.support.data.expt.IDataExportConfig;
import com.calvatro.project.support.data.model.DataExportConfig;
import com.calvatro.project.support.data.model.DataExportConfigItem;
import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.project.util.DefaultDataTypeResolver;
import com.calvatro.project.util.IDataTypeResolver;
import com.calvatro.util.excel.exporter.ExcelExportConfig;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.springframework.util.StringUtils;

/**
 * 从数据库读取导出模板
 */
public class DefaultDataExportConfig implements IDataExportConfig {

    /**
     * Prefix for every key that getCacheKey builds.
     */
    private static final String CACHE_KEY_PREFIX = "_project_data_export_config_";

    /**
     * Matched against the pool column of config rows and included in every cache key.
     */
    private String pool;
    private JdbcDao miscJdbcDao;
    private ProjectCacheManager cacheManager;

    public DefaultDataExportConfig(String pool, JdbcDao miscJdbcDao, ProjectCacheManager cacheManager) {
        this.pool = pool;
        this.miscJdbcDao = miscJdbcDao;
        this.cacheManager = cacheManager;
    }

    @Override
    public ExcelExportConfig getConfig(String type) {
        // ExcelExportConfig defaults stay wherever the row is null or blank; with no config row,
        // this untouched config is returned.
        ExcelExportConfig cfg = new ExcelExportConfig();

        // 查询基础配置
        DataExportConfig exportCfg = customExportConfig(getExportConfig(type));
        if (exportCfg != null) {
            if (exportCfg.getStartRow() != null) cfg.setStartRow(exportCfg.getStartRow());
            if (exportCfg.getMaxRows() != null) cfg.setMaxDataRows(exportCfg.getMaxRows());
            if (StringUtils.hasText(exportCfg.getSheetName())) cfg.setSheetName(exportCfg.getSheetName());
            if (StringUtils.hasText(exportCfg.getDateFormat())) cfg.setDateFormat(exportCfg.getDateFormat());

            // Unlike the settings above, these flags are always overwritten: only 1 counts as
            // true, so null or 0 turns them off.
            cfg.setAutoSizeColumn(isTrue(exportCfg.getAutoSize()));
            cfg.setAutoBreak(isTrue(exportCfg.getAutoBreak()));
            cfg.setWriteHeader(isTrue(exportCfg.getIsWriteHeader()));

            // 查询导出项
            boolean isTitleColIndex = isTrue(exportCfg.getIsTitleColIndex());
            // Items are fetched by the header's id after the header hook runs; if that hook
            // returns null, the whole block is skipped.
            List<DataExportConfigItem> exportCfgItems = customExportConfigItems(listExportConfigItems(type, exportCfg.getId()));
            if (CollectionUtils.isNotEmpty(exportCfgItems)) {
                // One resolver is shared by every column.
                IDataTypeResolver dataTypeResolver = new DefaultDataTypeResolver();
                for (DataExportConfigItem item : exportCfgItems) {
                    // 列类型
                    if (StringUtils.hasText(item.getDataType())) {
                        // A column type is mapped only when the item names a data type.
                        cfg.mapColType(item.getField(), dataTypeResolver.resolve(item.getDataType()));
                    }
                    // 列样式
                    cfg.mapColStyle(item.getField(), (CellStyle style, Cell cell) -> {
                        // This lambda runs later, when a cell is styled, and captures item; blank
                        // settings leave the style as it is. Color and alignment names are
                        // upper-cased and looked up by enum name, so an unknown name throws
                        // IllegalArgumentException from valueOf.
                        if (StringUtils.hasText(item.getDataFormat()))
                            style.setDataFormat(cell.getRow().getSheet().getWorkbook().createDataFormat().getFormat(item.getDataFormat()));
                        if (StringUtils.hasText(item.getBgColor()))
                            style.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.valueOf(item.getBgColor().toUpperCase()).getIndex());
                        if (StringUtils.hasText(item.getFgColor()))
                            style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.valueOf(item.getFgColor().toUpperCase()).getIndex());
                        if (StringUtils.hasText(item.getAlign()))
                            style.setAlignment(HorizontalAlignment.valueOf(item.getAlign().toUpperCase()));
                        if (StringUtils.hasText(item.getVerticalAlign()))
                            style.setVerticalAlignment(VerticalAlignment.valueOf(item.getVerticalAlign().toUpperCase()));
                        // Hidden and locked are always set; they are false unless the item says 1.
                        style.setHidden(isTrue(item.getIsHidden()));
                        style.setLocked(isTrue(item.getIsLocked()));

                        // Every run of the callback creates a new font in the cell's workbook.
                        Font font = cell.getRow().getSheet().getWorkbook().createFont();
                        if (StringUtils.hasText(item.getFontName())) font.setFontName(item.getFontName());
                        if (StringUtils.hasText(item.getFontColor()))
                            font.setColor(HSSFColor.HSSFColorPredefined.valueOf(item.getFontColor().toUpperCase()).getIndex());
                        font.setBold(isTrue(item.getFontBold()));
                        font.setItalic(isTrue(item.getFontItalic()));
                        font.setStrikeout(isTrue(item.getFontStrikeout()));
                        style.setFont(font);
                    });
                    // 列标题
                    if (isTitleColIndex) {
                        // In index mode the title must be an integer column index; for example,
                        // "2" maps the field to column 2, and non-numeric text throws
                        // NumberFormatException.
                        cfg.mapColIndex(item.getField(), Integer.parseInt(item.getTitle()));
                    } else {
                        // Otherwise the title text is used as the column header.
                        cfg.mapColName(item.getField(), item.getTitle());
                    }
                }
            }
        }
        return cfg;
    }

    @Override
    public String getSelectSql(String type) {
        DataExportConfig exportConfig = getExportConfig(type);
        if (exportConfig != null) {
            // This reads the header as loaded; the customExportConfig hook is applied only in
            // getConfig.
            return exportConfig.getSelectSql();
        }
        return null;
    }

    @Override
    public String getHandler(String type) {
        DataExportConfig exportConfig = getExportConfig(type);
        if (exportConfig != null) {
            return exportConfig.getHandler();
        }
        return null;
    }

    @Override
    public String getFileName(String type) {
        DataExportConfig exportCfg = getExportConfig(type);
        if (exportCfg != null) {
            return exportCfg.getFileName();
        }
        // With no config row the name is the type plus ".xlsx"; for example, "order" gives
        // "order.xlsx". When a row exists, its file name is returned even if null.
        return type + ".xlsx";
    }

    /**
     * 查询导出配置
     */
    protected DataExportConfig getExportConfig(String type) {
        // The company comes from the session, so each company has its own cache entry for the same
        // type.
        String cacheKey = getCacheKey(this.pool, type, SessionHelper.getCompanyId());
        DataExportConfig exportCfg = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (null == exportCfg) {
            exportCfg = doGetExportConfig(type, SessionHelper.getCompanyId());
            if (exportCfg == null) {
                // Falls back to the shared all-company row only when the company's own query
                // returns null.
                exportCfg = doGetExportConfig(type, OdyHelper.ALL_COMPANY_ID);
            }

            // The result is put even when it is null; because a null from the cache counts as a
            // miss, a missing config is queried again on every call.
            cacheManager.put(OdyCache.MEMORY, cacheKey, exportCfg);
        }
        return exportCfg;
    }

    /**
     * 查询导出配置
     */
    protected DataExportConfig doGetExportConfig(String type, Long companyId) {
        // Any exception triggers a retry that leaves out isTitleColIndex and isWriteHeader; those
        // fields then stay null, which isTrue reads as false.
        try {
            return miscJdbcDao.findOne(new Query()
                .selectEntity(DataExportConfig.class, null, new String[0])
                .from(DataExportConfig.class)
                .eq("pool", pool)
                .eq("type", type)
                .eq("companyId", companyId)
                .eq("isDeleted", 0)
                .setResultType(DataExportConfig.class)
            );
        } catch (Exception e) {
            // 兼容处理, 有些数据库没有 is_title_col_index 和 is_write_header 字段
            return miscJdbcDao.findOne(new Query()
                .selectEntity(DataExportConfig.class, null, new String[]{"isTitleColIndex", "isWriteHeader"})
                .from(DataExportConfig.class)
                .eq("pool", pool)
                .eq("type", type)
                .eq("companyId", companyId)
                .eq("isDeleted", 0)
                .setResultType(DataExportConfig.class)
            );
        }
    }

    /**
     * 查询导出配置明细
     */
    private List<DataExportConfigItem> listExportConfigItems(String type, Long configId) {
        // The key appends "_item" to the type and does not contain configId, so the cached items
        // depend only on pool, type and company.
        String cacheKey = getCacheKey(this.pool, type + "_item", SessionHelper.getCompanyId());
        List<DataExportConfigItem> exportCfgItems = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (null == exportCfgItems) {
            exportCfgItems = doListExportConfigItems(type, configId, SessionHelper.getCompanyId());
            // An empty list also triggers the fallback, unlike the header lookup, which falls back
            // only on null.
            if (exportCfgItems == null || exportCfgItems.isEmpty()) {
                exportCfgItems = doListExportConfigItems(type, configId, OdyHelper.ALL_COMPANY_ID);
            }

            cacheManager.put(OdyCache.MEMORY, cacheKey, exportCfgItems);
        }

        return exportCfgItems;
    }

    /**
     * 查询导出配置明细
     */
    protected List<DataExportConfigItem> doListExportConfigItems(String type, Long configId, Long companyId) {
        // Rows come back in ascending sort order, which is the order getConfig maps the columns
        // in.
        return miscJdbcDao.find(new Query()
            .selectEntity(DataExportConfigItem.class, null, new String[0])
            .from(DataExportConfigItem.class)
            .eq("configId", configId)
            .eq("companyId", companyId)
            .eq("isDeleted", 0)
            .asc("sort")
            .setResultType(DataExportConfigItem.class)
        );
    }

    /**
     * 自定义从数据库获取导出配置
     */
    protected DataExportConfig customExportConfig(DataExportConfig cfg) {
        // Subclass hook; returning null makes getConfig return the default config.
        return cfg;
    }

    /**
     * 自定义从数据库获取导出配置项
     */
    protected List<DataExportConfigItem> customExportConfigItems(List<DataExportConfigItem> cfgs) {
        // Subclass hook applied to the items before any column is mapped.
        return cfgs;
    }

    /**
     * 是否为true
     */
    private boolean isTrue(Integer value) {
        // Comparing from the constant side handles null without an exception: null, 0 and 2 all
        // give false.
        return Integer.valueOf(1).equals(value);
    }

    /**
     * 获取缓存KEY
     */
    private String getCacheKey(String pool, String type, Long companyId) {
        // For example, pool "main", type "order" and company 5 give
        // "_project_data_export_config_main_@@_order_@@_5".
        return CACHE_KEY_PREFIX + pool + "_@@_" + type + "_@@_" + companyId;
    }

}
