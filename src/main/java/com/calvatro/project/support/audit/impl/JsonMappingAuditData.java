/*
 * Converts audit data between a caller's object and a map, using field path mappings configured
 * per audit type. write turns the input bean or map into a map and maps each fromPath to its
 * toPath; read applies the same mappings the other way, toPath back to fromPath with the two types
 * swapped. Mappings are loaded per audit type and kept in the in-memory cache; with no mappings
 * both directions return the map without change.
 */
package com.calvatro.project.support.audit.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calvatro.project.component.api.mapping.model.vo.ApiParamValueType;
import com.calvatro.project.component.api.mapping.util.JsonMapping;
import com.calvatro.project.component.api.mapping.util.JsonMappingItem;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.audit.IAuditData;
import com.calvatro.project.support.audit.dao.IAuditDataMappingLoader;
import com.calvatro.project.support.audit.model.AuditDataMapping;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.util.BeanUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonMappingAuditData implements IAuditData<Object> {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private static final String CACHE_KEY_PREFIX = "_project_config_audit_mapping";
    private IAuditDataMappingLoader auditDataMappingLoader;
    private ProjectCacheManager cacheManager;

    @Override
    public Map<String, Object> write(int auditType, Object param) {
        Map<String, Object> paramMap = null;
        // param must not be null; a Map is used as it is, and any other object is turned into a
        // map by BeanUtils.
        if (Map.class.isAssignableFrom(param.getClass())) {
            paramMap = (Map<String, Object>) param;
        } else {
            paramMap = BeanUtils.bean2Map(param);
        }
        List<AuditDataMapping> list = loadAndCache(auditType);
        if (list.isEmpty()) {
            // With no mappings write returns the map form, so a bean input comes back as its
            // converted map, not the bean.
            return paramMap;
        }
        List<JsonMappingItem> items = Lists.newArrayList();
        // Items are built in the loader's list order and handed to JsonMapping in that order.
        for (AuditDataMapping mapping : list) {
            logger.debug("Mapping {} to {}", mapping.getFromPath(), mapping.getToPath());
            items.add(new JsonMappingItem(
                    mapping.getFromPath(),
                    mapping.getToPath(),
                    ApiParamValueType.from(mapping.getFromType()).getType(),
                    ApiParamValueType.from(mapping.getToType()).getType()
            ));
        }
        return JsonMapping.mappingJsonObject(new JSONObject(paramMap), items);
    }

    @Override
    public Object read(int auditType, Map<String, Object> param) {
        List<AuditDataMapping> list = loadAndCache(auditType);
        if (list.isEmpty()) {
            // With no mappings read returns the input map itself.
            return param;
        }
        List<JsonMappingItem> items = Lists.newArrayList();
        for (AuditDataMapping mapping : list) {
            logger.debug("Mapping {} to {}", mapping.getToPath(), mapping.getFromPath());
            items.add(new JsonMappingItem(
                    mapping.getToPath(),
                    mapping.getFromPath(),
                    ApiParamValueType.from(mapping.getToType()).getType(),
                    ApiParamValueType.from(mapping.getFromType()).getType()
            ));
        }
        return JsonMapping.mappingJsonObject(new JSONObject(param), items);
    }

    private List<AuditDataMapping> loadAndCache(int auditType) {
        String cacheKey = getCacheKey(auditType);
        List<AuditDataMapping> configs = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (configs == null) {
            // Whatever the loader returns, empty list included, is stored, so the next call finds
            // it in the cache.
            configs = auditDataMappingLoader.listDataMapping(auditType);
            cacheManager.put(OdyCache.MEMORY, cacheKey, configs);
        }
        return configs;
    }

    private String getCacheKey(int auditType) {
        // For example auditType 5 gives "_project_config_audit_mapping5".
        return CACHE_KEY_PREFIX + auditType;
    }

    /// the following are setter methods.
    public void setAuditDataMappingLoader(IAuditDataMappingLoader auditDataMappingLoader) {
        this.auditDataMappingLoader = auditDataMappingLoader;
    }

    public void setCacheManager(ProjectCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }
}
