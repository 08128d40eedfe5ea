/*
 * Serves feature switches from a merged view of the current company's rows and the shared
 * all-company rows, each cached under its own key in the distributed memory cache. Every read goes
 * through loadAndCache, so where a company row and a default row share a key, the company row
 * wins. Writes need an ISwitcherWrite and stamp records with the company from ConfigManager. After
 * a write, the cache keys of every company it touched are evicted, so the next read reloads from
 * the store.
 */
package com.calvatro.project.support.config.switcher;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.project.component.cache.ICacheType;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.project.support.config.code.ConfigManager;
import com.calvatro.util.BeanUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 特性开关
 */
public class Switcher {

    /**
     * Combined with the company ID in getCacheKey; changing it means existing cache entries are no
     * longer read.
     */
    private static final String CACHE_KEY_PREFIX = "_project_config_switcher_list_";

    private ISwitcherRead switcherRead;
    /**
     * May be null when no writer bean exists; checkWritable guards add, update and delete.
     */
    private ISwitcherWrite switcherWrite;
    private ProjectCacheManager cacheManager;
    private ConfigManager configManager;
    /**
     * Resolved lazily by getCacheType and reused afterwards.
     */
    private ICacheType cacheType;

    public Switcher(ISwitcherRead switcherRead, ISwitcherWrite switcherWrite, ProjectCacheManager cacheManager, ConfigManager configManager) {
        this.switcherRead = switcherRead;
        this.switcherWrite = switcherWrite;
        this.cacheManager = cacheManager;
        this.configManager = configManager;
    }

    /**
     * 查询所有
     */
    public List<SwitchConfig> list() {
        return loadAndCache();
    }

    /**
     * 查询所有某个类型的设置
     *
     * @param type
     * @return
     */
    public List<SwitchConfig> listByType(Integer type) {
        // Because equals is called on the requested type, a row whose type is null never matches.
        Assert.notNull(type, "Parameter type is required");
        List<SwitchConfig> cfgs = loadAndCache();
        List<SwitchConfig> list = Lists.newArrayList();
        for (SwitchConfig cfg : cfgs) {
            if (type.equals(cfg.getType())) {
                list.add(cfg);
            }
        }
        return list;
    }

    /**
     * 查询指定key的设置
     */
    public List<SwitchConfig> listByKeys(String[] keys) {
        Assert.notNull(keys, "Parameter keys is required");
        List<SwitchConfig> cfgs = loadAndCache();
        // Duplicate keys in the array are harmless, since the loop runs over rows and adds each
        // row at most once.
        List<String> keyList = Arrays.asList(keys);
        List<SwitchConfig> list = Lists.newArrayList();
        for (SwitchConfig cfg : cfgs) {
            if (keyList.contains(cfg.getKey())) {
                list.add(cfg);
            }
        }
        return list;
    }

    /**
     * 获取指定开关的值对象
     */
    public SwitchConfig get(String key) {
        List<SwitchConfig> cfgs = loadAndCache();
        for (SwitchConfig cfg : cfgs) {
            // The merged list holds at most one row per key, with the company row taking
            // precedence over the default row.
            if (cfg.getKey().equals(key)) {
                return cfg;
            }
        }
        return null;
    }

    /**
     * 获取指定开关的值(默认为false)
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        List<SwitchConfig> cfgs = loadAndCache();
        for (SwitchConfig cfg : cfgs) {
            // A row with a null on value is skipped. Because loadAndCache already dropped the
            // default row for that key, the result falls back to defaultValue, not to the
            // all-company value.
            if (cfg.getKey().equals(key) && cfg.getOn() != null) {
                return OdyHelper.isTrue(cfg.getOn());
            }
        }
        return defaultValue;
    }

    public Map<String, Boolean> listBoolean(String[] keys, boolean defaultValue) {
        Assert.notNull(keys, "Parameter keys is required");
        List<SwitchConfig> cfgs = loadAndCache();
        Map<String, Boolean> result = Maps.newHashMapWithExpectedSize(keys.length);
        for (String key : keys) {
            // Every requested key is seeded with defaultValue first, so keys missing from the
            // store still appear. Example: keys {x, y}, default false and one row x with a
            // non-null on give {x: OdyHelper.isTrue(on), y: false}.
            result.put(key, defaultValue);
        }
        for (SwitchConfig cfg : cfgs) {
            if (result.containsKey(cfg.getKey()) && cfg.getOn() != null) {
                result.put(cfg.getKey(), OdyHelper.isTrue(cfg.getOn()));
            }
        }
        return result;
    }

    /*********************************************************************************************/

    /**
     * 添加新配置
     *
     * @param type
     * @param param
     * @return 返回新增的记录id
     */
    public long[] add(Integer type, Map<String, Integer> param) {
        checkWritable();
        List<SwitchConfig> list = Lists.newArrayList();
        for (Map.Entry<String, Integer> entry : param.entrySet()) {
            SwitchConfig cfg = new SwitchConfig();
            cfg.setType(type);
            cfg.setKey(entry.getKey());
            cfg.setOn(entry.getValue());
            // Every inserted row belongs to the current company, which is why clearing only that
            // company's cache afterwards suffices.
            cfg.setCompanyId(configManager.getCompanyId());
            cfg.beforeInsert();
            list.add(cfg);
        }
        long[] ids = switcherWrite.add(list);
        clearCache();
        return ids;
    }

    public long[] add(List<SwitchConfigDTO> dtos) {
        checkWritable();
        List<SwitchConfig> list = Lists.newArrayList();
        for (SwitchConfigDTO dto : dtos) {
            // Whatever company the copy sets is replaced by the current company ID.
            SwitchConfig cfg = BeanUtils.copyProperties(dto, SwitchConfig.class);
            cfg.setCompanyId(configManager.getCompanyId());
            cfg.beforeInsert();
            list.add(cfg);
        }
        long[] ids = switcherWrite.add(list);
        clearCache();
        return ids;
    }

    /**
     * 批量更新开关配置, 在一个事务中执行
     * @param param
     * @return 更新条数
     */
    public int update(Map<String, Integer> param) {
        checkWritable();
        List<SwitchConfig> list = Lists.newArrayList();
        for (Map.Entry<String, Integer> entry : param.entrySet()) {
            SwitchConfig cfg = new SwitchConfig();
            cfg.setKey(entry.getKey());
            cfg.setOn(entry.getValue());
            cfg.setCompanyId(configManager.getCompanyId());
            cfg.beforeUpdate();
            list.add(cfg);
        }
        Object[] updateResult = switcherWrite.update(list);
        // The writer may have fallen back to the all-company row, so caches are evicted for each
        // company ID it reports, not only the current one.
        int affectedRows = (int) updateResult[0];
        // When no row changed, no eviction is done and the cached lists stay.
        if (affectedRows > 0) {
            Object[] companyIds = (Object[]) updateResult[1];
            for (Object companyId : companyIds) {
                clearCache((Long) companyId);
            }
        }
        return affectedRows;
    }

    /**
     * 批量更新开关配置, 在一个事务中执行
     * @param dtos
     * @return 更新条数
     */
    public int update(List<SwitchConfigDTO> dtos) {
        checkWritable();
        List<SwitchConfig> list = Lists.newArrayList();
        for (SwitchConfigDTO dto : dtos) {
            SwitchConfig cfg = BeanUtils.copyProperties(dto, SwitchConfig.class);
            cfg.setCompanyId(configManager.getCompanyId());
            cfg.beforeUpdate();
            list.add(cfg);
        }
        Object[] updateResult = switcherWrite.update(list);
        int affectedRows = (int) updateResult[0];
        if (affectedRows > 0) {
            Object[] companyIds = (Object[]) updateResult[1];
            for (Object companyId : companyIds) {
                clearCache((Long) companyId);
            }
        }
        return affectedRows;
    }

    /**
     * 删除
     *
     * @param keys 可批量删除的key
     * @return 删除条数
     */
    public int delete(String[] keys) {
        checkWritable();
        // The writer retries keys missing for the current company against the all-company rows,
        // and the reported companies' caches are cleared below.
        Object[] updateResult = switcherWrite.delete(configManager.getCompanyId(), keys);
        int affectedRows = (int) updateResult[0];
        if (affectedRows > 0) {
            Object[] companyIds = (Object[]) updateResult[1];
            for (Object companyId : companyIds) {
                clearCache((Long) companyId);
            }
        }
        return affectedRows;
    }

    public void clearCache() {
        clearCache(configManager.getCompanyId());
    }

    public void clearCache(Long companyId) {
        ICacheType cacheType = getCacheType();
        String cacheKey = getCacheKey(companyId);
        // Evicts only this company's list; the merged view is rebuilt from both lists on the next
        // read.
        LoggerFactory.getLogger(getClass()).info("Evict cache {} by key {}", cacheType, cacheKey);
        cacheManager.evict(cacheType, cacheKey);
    }

    private List<SwitchConfig> loadAndCache() {
        // Each call does two cache lookups: one for the current company and one for
        // ALL_COMPANY_ID.
        List<SwitchConfig> list = doLoadAndCache(configManager.getCompanyId());
        List<SwitchConfig> defaultList = doLoadAndCache(OdyHelper.ALL_COMPANY_ID);
        List<SwitchConfig> result = new ArrayList<>();
        List<String> orderKeys = new ArrayList<>();

        // 以指定公司的开关配置为准，默认则作补充
        for(SwitchConfig config : list){
            // Example: company keys [a, b] and default keys [b, c] give [a, b, c], where b is the
            // company row and c the default row.
            orderKeys.add(config.getKey());
            result.add(config);
        }
        for(SwitchConfig config : defaultList){
            // This check also drops duplicate keys within the default list, keeping the first.
            if(!orderKeys.contains(config.getKey())){
                result.add(config);
                orderKeys.add(config.getKey());
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<SwitchConfig> doLoadAndCache(Long companyId) {
        String cacheKey = getCacheKey(companyId);
        List<SwitchConfig> list = cacheManager.get(getCacheType(), cacheKey);
        // A null from the cache counts as a miss; the store's result, even an empty list, is then
        // put back under the same key.
        if (list == null) {
            list = switcherRead.list(companyId);
            cacheManager.put(getCacheType(), cacheKey, list);
        }
        return list;
    }

    private ICacheType getCacheType() {
        if (cacheType == null) {
            cacheType = OdyCache.MEMORY_DISTRIBUTED;
        }
        return cacheType;
    }

    private String getCacheKey(Long companyId) {
        // Example: company 12 yields _project_config_switcher_list__@@_12, and a null companyId
        // gives the suffix null.
        return CACHE_KEY_PREFIX + "_@@_" + companyId;
    }

    private void checkWritable() {
        // This is thrown before any record is built, so a rejected write leaves the store and the
        // cache untouched.
        if (switcherWrite == null) {
            throw new UnsupportedOperationException("当前不支持修改操作, 请检查配置项:com.calvatro.project.config.enableSwitcherMgt");
        }
    }

}
