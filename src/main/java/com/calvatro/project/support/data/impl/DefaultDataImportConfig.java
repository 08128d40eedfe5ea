/*
 * Builds Excel parse settings for an import type from configuration rows read through a JdbcDao,
 * scoped by pool and the session's company. getConfig, getExt and the SQL and handler getters all
 * start from getImportConfig, which tries the current company first, then ALL_COMPANY_ID, and
 * caches the result in OdyCache.MEMORY. getConfig then loads that config's column items the same
 * way and turns each one into required-column, type and name mappings. Subclasses can adjust the
 * loaded config and items through customImportConfig and customImportConfigItems, and can replace
 * the three protected query methods.
 */
package com.calvatro.project.support.data.impl;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.project.support.data.impt.IDataImportConfig;
import com.calvatro.project.support.data.model.DataImportConfig;
import com.calvatro.project.support.data.model.DataImportConfigExt;
import com.calvatro.project.support.data.model.DataImportConfigItem;
import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.project.util.DefaultDataTypeResolver;
import com.calvatro.project.util.IDataTypeResolver;
import com.calvatro.util.excel.parser.ColDataType;
import com.calvatro.util.excel.parser.ExcelParseConfig;
import com.calvatro.util.value.ConvertParam;
import com.calvatro.util.value.ValueUtils;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Excel导入配置，从数据库读取并缓存
 */
public class DefaultDataImportConfig implements IDataImportConfig {

    /**
     * Shared prefix of every cache key built by getCacheKey.
     */
    private static final String CACHE_KEY_PREFIX = "_project_data_import_config_";

    /**
     * Import pool name; it is matched against the config table's pool column and embedded in every
     * cache key.
     */
    private String pool;
    private JdbcDao miscJdbcDao;
    private ProjectCacheManager cacheManager;

    public DefaultDataImportConfig(String pool, JdbcDao miscJdbcDao, ProjectCacheManager cacheManager) {
        this.pool = pool;
        this.miscJdbcDao = miscJdbcDao;
        this.cacheManager = cacheManager;
    }

    /**
     * Starts from a config that reads only sheet 0 and leaves every other setting at the
     * ExcelParseConfig default; when no config row exists for the type, that bare config is
     * returned as is.
     */
    @Override
    public ExcelParseConfig getConfig(String type, @Nullable String itemType) {
        ExcelParseConfig cfg = new ExcelParseConfig();
        cfg.withSheetIndexes(0);
        // customImportConfig runs after the cache lookup, so a subclass's adjustment applies on
        // every call, not only on cache misses.
        DataImportConfig importCfg = customImportConfig(getImportConfig(type));
        if (importCfg != null) {
            // Flags are Integer columns; only the value 1 counts as true, so null or 0 turns
            // trimming and auto mapping off.
            cfg.setAutoTrimString(isTrue(importCfg.getIsAutoTrim()));
            cfg.setAutoMapColName(isTrue(importCfg.getIsAutoMapping()));
            if (importCfg.getTitleRow()!=null) {
                cfg.withTitleRow(importCfg.getTitleRow());
            }
            if (importCfg.getHeaderRow()!=null) {
                cfg.withHeaderRow(importCfg.getHeaderRow());
            }
            if (importCfg.getDataStartRow()!=null) {
                cfg.withDataStartRow(importCfg.getDataStartRow());
            }
            if (importCfg.getMaxRows()!=null) {
                cfg.setMaxDataRows(importCfg.getMaxRows());
            }
            // The sheet index text is converted by ValueUtils into an int array, which replaces
            // the default sheet 0.
            if (StringUtils.hasText(importCfg.getSheetIndexes())) {
                cfg.withSheetIndexes(ValueUtils.convert(importCfg.getSheetIndexes(), int[].class));
            }
            if (StringUtils.hasText(importCfg.getDateFormat())) {
                cfg.setDateFormat(importCfg.getDateFormat());
            }

            // Items are queried by the config's id but cached under type and itemType;
            // customImportConfigItems sees the final config and may replace the list.
            List<DataImportConfigItem> importCfgItems = customImportConfigItems(importCfg, listImportConfigItems(type, itemType, importCfg.getId()));
            if (CollectionUtils.isNotEmpty(importCfgItems)) {
                // DataImportConfigItem的基本属性
                IDataTypeResolver dataTypeResolver = new DefaultDataTypeResolver();
                for (DataImportConfigItem item : importCfgItems) {
                    // Required columns are named by their Excel title, while type mappings are
                    // keyed by the target field; mapColName links the two.
                    if (isTrue(item.getIsRequired())) {
                        cfg.requireCols(item.getTitle());
                    }
                    if (StringUtils.hasText(item.getDataType())) {
                        Class<?> dataType = dataTypeResolver.resolve(item.getDataType());
                        // A non-null item date format is bundled with the resolved class as a
                        // ColDataType, so conversion uses that pattern; otherwise only the class
                        // is mapped.
                        if (item.getDateFormat()!=null) {
                            cfg.mapColType(item.getField(), ColDataType.of(dataType, new ConvertParam().dateFormatPattern(item.getDateFormat())));
                        } else {
                            cfg.mapColType(item.getField(), dataType);
                        }
                    }
                    cfg.mapColName(item.getTitle(), item.getField());
                }
            }
        }
        return cfg;
    }

    /**
     * Returns null, not an empty list, when no config exists for the type; otherwise returns the
     * extension rows of that config, filtered by itemType the same way as the item query.
     */
    @Override
    public List<DataImportConfigExt> getExt(String type, @Nullable String itemType) {
        DataImportConfig importConfig = getImportConfig(type);
        if (importConfig != null) {
            return listImportConfigExts(type, itemType, importConfig.getId());
        }
        return null;
    }

    /**
     * Returns null when no config exists for the type; getUpdateSql and getHandler follow the same
     * rule.
     */
    @Override
    public String getInsertSql(String type) {
        DataImportConfig importConfig = getImportConfig(type);
        if (importConfig != null) {
            return importConfig.getInsertSql();
        }
        return null;
    }

    @Override
    public String getUpdateSql(String type) {
        DataImportConfig importConfig = getImportConfig(type);
        if (importConfig != null) {
            return importConfig.getUpdateSql();
        }
        return null;
    }

    @Override
    public String getHandler(String importType) {
        DataImportConfig importConfig = getImportConfig(importType);
        if (importConfig != null) {
            return importConfig.getHandler();
        }
        return null;
    }

    /**
     * 优先取当前公司的配置，如果没有，取全公司配置
     */
    private DataImportConfig getImportConfig(String type) {
        // The key uses the session company even when the row found belongs to ALL_COMPANY_ID, so
        // each company caches its own copy of a shared config.
        String cacheKey = getCacheKey(pool, type, SessionHelper.getCompanyId());
        DataImportConfig importCfg = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (importCfg==null) {
            importCfg = doGetImportConfig(type, SessionHelper.getCompanyId());
            if (importCfg==null) {
                importCfg = doGetImportConfig(type, OdyHelper.ALL_COMPANY_ID);
            }
            cacheManager.put(OdyCache.MEMORY, cacheKey, importCfg);
        }
        return importCfg;
    }

    /**
     * findOne on the pool, type and company triple, reading only rows with isDeleted 0.
     */
    protected DataImportConfig doGetImportConfig(String type, Long companyId) {
        return miscJdbcDao.findOne(new Query()
            .selectEntity(DataImportConfig.class, null)
            .from(DataImportConfig.class)
            .eq("pool", pool)
            .eq("type", type)
            .eq("companyId", companyId)
            .eq("isDeleted", 0)
            .setResultType(DataImportConfig.class)
        );
    }

    /**
     * 优先取当前公司的配置，如果没有，取全公司配置
     */
    private List<DataImportConfigItem> listImportConfigItems(String type, String itemType, Long configId) {
        // Key example: type "order" with itemType "A" for company 5 in pool "p" gives
        // "_project_data_import_config_p_@@_order_itemA_@@_5"; a null itemType gives "order_item".
        String cacheKey = getCacheKey(pool, type + "_item" + (itemType != null ? itemType : ""), SessionHelper.getCompanyId());
        List<DataImportConfigItem> importCfgItems = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (importCfgItems==null) {
            importCfgItems = listImportConfigItems(type, itemType, configId, SessionHelper.getCompanyId());
            // An empty list for the current company counts as missing, so the all-company item set
            // is used instead.
            if (importCfgItems==null || importCfgItems.isEmpty()) {
                importCfgItems = listImportConfigItems(type, itemType, configId, OdyHelper.ALL_COMPANY_ID);
            }
            cacheManager.put(OdyCache.MEMORY, cacheKey, importCfgItems);
        }
        return importCfgItems;
    }

    /**
     * The type argument is not used in either query; items are selected by configId, company,
     * itemType and isDeleted 0.
     */
    protected List<DataImportConfigItem> listImportConfigItems(String type, String itemType, Long configId, Long companyId) {
        try {
            Query q = new Query()
                .selectEntity(DataImportConfigItem.class, null)
                .from(DataImportConfigItem.class)
                .eq("configId", configId)
                .eq("companyId", companyId)
                .eq("isDeleted", 0)
                .setResultType(DataImportConfigItem.class);
            // With an itemType, rows of that itemType and rows with no itemType both match; with
            // null, only rows with no itemType match.
            if (itemType != null) {
                q.leftBracket()
                    .eq("itemType", itemType)
                    .or()
                    .nvl("itemType")
                    .rightBracket();
            } else {
                q.nvl("itemType");
            }

            return miscJdbcDao.find(q);
        } catch (Exception e) {
            // 查询失败时，排除dateFormat列重新查询
        }

        // Same filters as the first query; only the selected columns differ.
        Query q = new Query()
            .selectEntity(DataImportConfigItem.class, null, "dateFormat")
            .from(DataImportConfigItem.class)
            .eq("configId", configId)
            .eq("companyId", companyId)
            .eq("isDeleted", 0)
            .setResultType(DataImportConfigItem.class);
        if (itemType != null) {
            q.leftBracket()
                .eq("itemType", itemType)
                .or()
                .nvl("itemType")
                .rightBracket();
        } else {
            q.nvl("itemType");
        }

        return miscJdbcDao.find(q);
    }

    /**
     * 优先取当前公司的配置，如果没有，取全公司配置
     */
    private List<DataImportConfigExt> listImportConfigExts(String type, String itemType, Long configId) {
        // The "_ext" suffix keeps extension lists and item lists of the same type in separate
        // cache entries.
        String cacheKey = getCacheKey(pool, type + "_ext" + (itemType != null ? itemType : ""), SessionHelper.getCompanyId());
        List<DataImportConfigExt> importCfgExts = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (importCfgExts==null) {
            importCfgExts = listImportConfigExts(type, itemType, configId, SessionHelper.getCompanyId());
            if (importCfgExts==null || importCfgExts.isEmpty()) {
                importCfgExts = listImportConfigExts(type, itemType, configId, OdyHelper.ALL_COMPANY_ID);
            }
            cacheManager.put(OdyCache.MEMORY, cacheKey, importCfgExts);
        }
        return importCfgExts;
    }

    /**
     * Filters exactly like the item query, but has no retry when the query fails.
     */
    protected List<DataImportConfigExt> listImportConfigExts(String type, String itemType, Long configId, Long companyId) {
        Query q = new Query()
            .selectEntity(DataImportConfigExt.class, null)
            .from(DataImportConfigExt.class)
            .eq("configId", configId)
            .eq("companyId", companyId)
            .eq("isDeleted", 0)
            .setResultType(DataImportConfigExt.class);
        if (itemType != null) {
            q.leftBracket()
                .eq("itemType", itemType)
                .or()
                .nvl("itemType")
                .rightBracket();
        } else {
            q.nvl("itemType");
        }

        return miscJdbcDao.find(q);
    }

    /**
     * 自定义最终配置，子类覆盖实现
     */
    protected DataImportConfig customImportConfig(DataImportConfig cfg) {
        return cfg;
    }
    /**
     * 自定义最终配置，子类覆盖实现
     */
    protected List<DataImportConfigItem> customImportConfigItems(DataImportConfig cfg, List<DataImportConfigItem> cfgs) {
        return cfgs;
    }

    /**
     * Null-safe: null and any value other than 1 give false.
     */
    private boolean isTrue(Integer value) {
        return Integer.valueOf(1).equals(value);
    }

    private String getCacheKey(String pool, String type, Long companyId) {
        return CACHE_KEY_PREFIX + pool + "_@@_" + type + "_@@_" + companyId;
    }
}
