/*
 * Stores and looks up keyed page configuration entries (key, value, parent key, sort) per pool and
 * company, reading through a cache and evicting it after writes. Every lookup goes through
 * loadAndCache, which merges four cached lists: this pool and the "default" pool for the current
 * company, then the same two pools for OdyHelper.ALL_COMPANY_ID. For each key, the first entry
 * found wins. Typed getters convert the winning value or parse it as JSON, and the tree methods
 * gather descendants and nest them. Writes need an IPageInfoWrite and evict cache keys only after
 * the store call returns, and overloads without a pool use configManager's pool.
 */
package com.calvatro.project.support.config.page;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.component.cache.ICacheType;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.project.support.config.code.ConfigManager;
import com.calvatro.util.BeanUtils;
import com.calvatro.util.tree.TreeBuilder;
import com.calvatro.util.value.ValueUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

public class PageInfoManager {

    /**
     * getCacheKey appends the pool and company id to this prefix, so each pool/company pair has
     * its own cached list.
     */
    private static final String CACHE_KEY_PREFIX = "_project_config_page_list_";
    private IPageInfoRead pageInfoRead;
    /**
     * May be null, in which case checkWritable makes every add, update and delete throw.
     */
    private IPageInfoWrite pageInfoWrite;
    private ProjectCacheManager cacheManager;
    private ConfigManager configManager;
    /**
     * Null until getCacheType first runs.
     */
    private ICacheType cacheType;

    public PageInfoManager(IPageInfoRead pageInfoRead, IPageInfoWrite pageInfoWrite, ProjectCacheManager cacheManager, ConfigManager configManager) {
        this.pageInfoRead = pageInfoRead;
        this.pageInfoWrite = pageInfoWrite;
        this.cacheManager = cacheManager;
        this.configManager = configManager;
    }

    /**
     * Adds pool, companyId and isDeleted=0 only where the caller gave no such filter, so explicit
     * filters win; the passed args object is modified, and this query bypasses the cache.
     */
    public PageVO<PageInfo> listPage(PageQueryArgs args) {
        if (!args.hasFilter("pool")) {
            args.with("pool", configManager.getPool());
        }
        if (!args.hasFilter("companyId")) {
            args.with("companyId", configManager.getCompanyId());
        }
        if (!args.hasFilter("isDeleted")) {
            args.with("isDeleted", 0);
        }
        return pageInfoRead.listPage(args);
    }

    public PageInfo getByKey(String key) {
        return getByKey(configManager.getPool(), key);
    }

    /**
     * Scans the merged list and returns the first match, which is the highest-priority entry for
     * that key, or null if no list has it.
     */
    public PageInfo getByKey(String pool, String key) {
        List<PageInfo> list = loadAndCache(pool);
        for (PageInfo info : list) {
            if (info.getKey().equals(key)) {
                return info;
            }
        }
        return null;
    }

    public <T> T getByKey(String key, Class<T> clz) {
        return getByKey(configManager.getPool(), key, clz);
    }

    /**
     * A missing key hands null to ValueUtils.convert.
     */
    public <T> T getByKey(String pool, String key, Class<T> clz) {
        return ValueUtils.convert(getStringByKey(pool, key), clz);
    }

    public String getStringByKey(String key) {
        return getStringByKey(configManager.getPool(), key);
    }

    public String getStringByKey(String pool, String key) {
        PageInfo info = getByKey(pool, key);
        if (info != null) {
            return info.getValue();
        }
        return null;
    }

    public <V> Map<String, V> getMapByKey(String key) {
        return getMapByKey(configManager.getPool(), key);
    }

    /**
     * Parses the value as a JSON object; an absent key gives null rather than an empty map.
     */
    public <V> Map<String, V> getMapByKey(String pool, String key) {
        PageInfo info = getByKey(pool, key);
        if (info != null) {
            return (Map) JSON.parseObject(info.getValue());
        }
        return null;
    }

    public <V> List<Map<String, V>> getListMapByKey(String key) {
        return getListMapByKey(configManager.getPool(), key);
    }

    /**
     * The value must be a JSON array of objects; each element is read with getJSONObject and added
     * as a map.
     */
    public <V> List<Map<String, V>> getListMapByKey(String pool, String key) {
        PageInfo info = getByKey(pool, key);
        if (info != null) {
            JSONArray array = JSON.parseArray(info.getValue());
            List<Map<String, V>> result = Lists.newArrayList();
            for (int i = 0; i < array.size(); i++) {
                result.add((Map) array.getJSONObject(i));
            }
            return result;
        }
        return null;
    }

    public List<PageInfo> listByParentKey(String parentKey) {
        return listByParentKey(configManager.getPool(), parentKey);
    }

    /**
     * Returns direct children only; a null parent key gives an empty list instead of matching
     * entries that have no parent.
     */
    public List<PageInfo> listByParentKey(String pool, String parentKey) {
        List<PageInfo> result = Lists.newArrayList();
        if (parentKey == null) {
            return result;
        }
        List<PageInfo> list = loadAndCache(pool);
        for (PageInfo info : list) {
            if (parentKey.equals(info.getParentKey())) {
                result.add(info);
            }
        }
        return result;
    }

    public List<PageInfo> listTreeByParentKey(String parentKey, boolean containsRoot) {
        return listTreeByParentKey(configManager.getPool(), parentKey, containsRoot);
    }

    /**
     * Collects every descendant of parentKey, optionally adds the parent entry itself, then nests
     * them. Example: entries a, b (parent a), c (parent b), called with parentKey "a" and
     * containsRoot true, give the flat list [b, c, a] before toTree.
     */
    public List<PageInfo> listTreeByParentKey(String pool, String parentKey, boolean containsRoot) {
        List<PageInfo> result = Lists.newArrayList();
        if (parentKey == null) {
            return result;
        }
        List<PageInfo> list = loadAndCache(pool);
        // Entries with no parent key are dropped before grouping, since groupingBy rejects null
        // keys.
        Map<String, List<PageInfo>> listByParentKeyMap = list.stream().filter(p -> p.getParentKey() != null).collect(Collectors.groupingBy(PageInfo::getParentKey));
        putSubListRecursively(result, listByParentKeyMap, parentKey);
        if (containsRoot) {
            for (PageInfo info : list) {
                if (info.getKey().equals(parentKey)) {
                    result.add(info);
                    break;
                }
            }
        }
        return toTree(result);
    }

    /**
     * Depth-first: adds all children of a key, then recurses into each child's own key.
     */
    private void putSubListRecursively(List<PageInfo> result, Map<String, List<PageInfo>> listByParentKeyMap, String parentKey) {
        if (parentKey == null) return;
        List<PageInfo> subList = listByParentKeyMap.get(parentKey);
        if (subList == null) return;
        result.addAll(subList);
        for (PageInfo sub : subList) {
            putSubListRecursively(result, listByParentKeyMap, sub.getKey());
        }
    }

    /**
     * Links nodes by key and parentKey, orders siblings by sort and stores children in the
     * "children" property.
     */
    public List<PageInfo> toTree(List<PageInfo> list) {
        return new TreeBuilder().parentId("parentKey").sort("sort").id("key").children("children").build().toTree(list);
    }

    public long[] add(Map<String, String> addMap) {
        return add(configManager.getPool(), addMap);
    }

    /**
     * Each map entry becomes a new, non-deleted entry with sort 0 and the current company id. Only
     * this pool's cache for the current company is evicted afterwards.
     */
    public long[] add(String pool, Map<String, String> addMap) {
        checkWritable();
        List<PageInfo> infos = Lists.newArrayList();
        for (Map.Entry<String, String> entry : addMap.entrySet()) {
            PageInfo info = new PageInfo();
            info.setPool(pool);
            info.setKey(entry.getKey());
            info.setValue(entry.getValue());
            info.setSort(0);
            info.setCompanyId(configManager.getCompanyId());
            info.setIsDeleted(0);
            infos.add(info);
        }
        long[] ids = pageInfoWrite.add(pool, infos);
        clearCache(pool);
        return ids;
    }

    public long[] add(List<PageInfoDTO> dtos) {
        return add(configManager.getPool(), dtos);
    }

    /**
     * DTO properties are copied first, then pool, sort, companyId and isDeleted are overwritten,
     * so DTO values for those fields are ignored.
     */
    public long[] add(String pool, List<PageInfoDTO> dtos) {
        checkWritable();
        List<PageInfo> infos = Lists.newArrayList();
        for (PageInfoDTO dto : dtos) {
            PageInfo info = BeanUtils.copyProperties(dto, PageInfo.class);
            info.setPool(pool);
            info.setSort(0);
            info.setCompanyId(configManager.getCompanyId());
            info.setIsDeleted(0);
            infos.add(info);
        }
        long[] ids = pageInfoWrite.add(pool, infos);
        clearCache(pool);
        return ids;
    }

    public int update(Map<String, String> updateMap) {
        return update(configManager.getPool(), updateMap);
    }

    /**
     * Entries are matched by pool, key and current company, and only the value is supplied.
     */
    public int update(String pool, Map<String, String> updateMap) {
        checkWritable();
        List<PageInfo> infos = Lists.newArrayList();
        for (Map.Entry<String, String> entry : updateMap.entrySet()) {
            PageInfo info = new PageInfo();
            info.setPool(pool);
            info.setKey(entry.getKey());
            info.setValue(entry.getValue());
            info.setCompanyId(configManager.getCompanyId());
            infos.add(info);
        }
        // The writer returns the affected row count at index 0 and an array of company ids at
        // index 2.
        Object[] updateResult = pageInfoWrite.update(pool, infos);
        int affectedRows = (int) updateResult[0];
        if (affectedRows > 0) {
            // For each returned company, both this pool's and the "default" pool's cached lists
            // are evicted, because loadAndCache merges both pools.
            Object[] companyIds = (Object[]) updateResult[2];
            for (Object companyId : companyIds) {
                clearCache(pool, (Long) companyId);
                clearCache("default", (Long) companyId);
            }
        }
        return affectedRows;
    }

    public int update(List<PageInfoDTO> dtos) {
        return update(configManager.getPool(), dtos);
    }

    public int update(String pool, List<PageInfoDTO> dtos) {
        checkWritable();
        List<PageInfo> infos = Lists.newArrayList();
        for (PageInfoDTO dto : dtos) {
            // Unlike the map overload, pool is not set on the entity; only the value, note, sort
            // and parentKey columns are listed for update.
            PageInfo info = BeanUtils.copyProperties(dto, PageInfo.class);
            info.setCompanyId(configManager.getCompanyId());
            infos.add(info);
        }
        Object[] updateResult = pageInfoWrite.update(pool, infos, "value","note","sort","parentKey");
        int affectedRows = (int) updateResult[0];
        if (affectedRows > 0) {
            Object[] companyIds = (Object[]) updateResult[2];
            for (Object companyId : companyIds) {
                clearCache(pool, (Long) companyId);
                clearCache("default", (Long) companyId);
            }
        }
        return affectedRows;
    }

    public int delete(String[] keys) {
        return delete(configManager.getPool(), keys);
    }

    public int delete(String pool, String[] keys) {
        checkWritable();
        // Deletion is scoped to the current company id; cache eviction follows the same rule as
        // update.
        Object[] updateResult = pageInfoWrite.delete(pool, configManager.getCompanyId(), keys);
        int affectedRows = (int) updateResult[0];
        if (affectedRows > 0) {
            Object[] companyIds = (Object[]) updateResult[2];
            for (Object companyId : companyIds) {
                clearCache(pool, (Long) companyId);
                clearCache("default", (Long) companyId);
            }
        }
        return affectedRows;
    }

    public void clearCache() {
        clearCache(configManager.getPool());
    }

    public void clearCache(String pool) {
        clearCache(pool, configManager.getCompanyId());
    }

    /**
     * Evicts a single pool/company list; the lists for the "default" pool and ALL_COMPANY_ID stay
     * cached.
     */
    public void clearCache(String pool, Long companyId) {
        ICacheType cacheType = getCacheType();
        String cacheKey = getCacheKey(pool, companyId);
        LoggerFactory.getLogger(getClass()).info("Evict cache {} by key {}", cacheType, cacheKey);
        cacheManager.evict(cacheType, cacheKey);
    }

    /**
     * Priority order: this pool for the current company, then "default" for the current company,
     * then this pool for all companies, then "default" for all companies. A key already taken is
     * skipped in later lists.
     */
    private List<PageInfo> loadAndCache(String pool) {
        List<PageInfo> poolList = doLoadAndCache(pool);
        List<PageInfo> defaultList = doLoadAndCache("default");
        List<PageInfo> result = new ArrayList<>();
        List<String> orderKeys = new ArrayList<>();
        for (PageInfo info : poolList) {
            orderKeys.add(info.getKey());
            result.add(info);
        }
        for (PageInfo info : defaultList) {
            if (!orderKeys.contains(info.getKey())) {
                result.add(info);
                orderKeys.add(info.getKey());
            }
        }

        //配置默认的公司id
        List<PageInfo> poolList4DefaultCompanyId = doLoadAndCache(pool, OdyHelper.ALL_COMPANY_ID);
        List<PageInfo> defaultList4DefaultCompanyId = doLoadAndCache("default", OdyHelper.ALL_COMPANY_ID);
        for (PageInfo info : poolList4DefaultCompanyId) {
            if (!orderKeys.contains(info.getKey())) {
                result.add(info);
                orderKeys.add(info.getKey());
            }
        }
        for (PageInfo info : defaultList4DefaultCompanyId) {
            if (!orderKeys.contains(info.getKey())) {
                result.add(info);
                orderKeys.add(info.getKey());
            }
        }

        return result;
    }

    private List<PageInfo> doLoadAndCache(String pool) {
        return doLoadAndCache(pool, configManager.getCompanyId());
    }

    private List<PageInfo> doLoadAndCache(String pool, Long companyId) {
        String cacheKey = getCacheKey(pool, companyId);
        List<PageInfo> list = cacheManager.get(getCacheType(), cacheKey);
        if (list == null) {
            list = pageInfoRead.list(pool, companyId);
            cacheManager.put(getCacheType(), cacheKey, list);
        }
        return list;
    }

    /**
     * Falls back to OdyCache.MEMORY_DISTRIBUTED on first use and keeps it.
     */
    private ICacheType getCacheType() {
        if (cacheType == null) {
            cacheType = OdyCache.MEMORY_DISTRIBUTED;
        }
        return cacheType;
    }

    private String getCacheKey(String pool, Long companyId) {
        return CACHE_KEY_PREFIX + pool + "_@@_" + companyId;
    }

    /**
     * Guards all write methods; the exception message points to the enablePageMgt property.
     */
    private void checkWritable() {
        if (pageInfoWrite == null) {
            throw new UnsupportedOperationException("当前不支持修改操作, 请检查配置项:com.calvatro.project.config.enablePageMgt");
        }
    }

}
