/*
 * Serves the current company's tax classification codes, merging its own entries with the shared
 * all-company defaults and caching each company's list under a company-specific key. Reads (list,
 * listByCodes, get) go through loadAndCache, which fills the cache on a miss. listPage queries
 * taxRead directly and skips the cache. Writes first pass checkWritable, then go to taxWrite and
 * evict the cache of each affected company so the next read reloads.
 */
package com.calvatro.project.support.config.tax;

import com.google.common.collect.Lists;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.component.cache.ICacheType;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.exception.I18nException;
import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.project.support.config.code.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.validation.Valid;

import org.assertj.core.util.Sets;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class TaxManager {

    private static final String CACHE_KEY_PREFIX = "_project_tax_type";

    private ITaxRead taxRead;

    /**
     * May be null; every write method calls checkWritable before using it.
     */
    private ITaxWrite taxWrite;
    private ProjectCacheManager cacheManager;
    private ConfigManager configManager;

    /**
     * Assigned lazily by getCacheType rather than in the constructor.
     */
    private ICacheType cacheType;

    public TaxManager(ITaxRead taxRead, ITaxWrite taxWrite, ProjectCacheManager cacheManager, ConfigManager configManager) {
        this.taxRead = taxRead;
        this.taxWrite = taxWrite;
        this.cacheManager = cacheManager;
        this.configManager = configManager;
    }

    /**
     * Adds a companyId filter for the current company and an isDeleted=0 filter only when the
     * caller left them unset, changing the passed args in place.
     */
    public PageVO<TaxClassificationCode> listPage(PageQueryArgs args) {
        if (!args.hasFilter("companyId")) {
            args.with("companyId", configManager.getCompanyId());
        }
        if (!args.hasFilter("isDeleted")) {
            args.with("isDeleted", 0);
        }
        return taxRead.listPage(args);
    }

    public List<TaxClassificationCode> list() {
        return loadAndCache();
    }

    /**
     * Matches against the merged company-plus-default list, so the result follows that list's
     * order, not the order of codes; unknown codes are skipped.
     */
    public List<TaxClassificationCode> listByCodes(String[] codes) {
        Assert.notNull(codes, "Parameter codes is required");
        List<TaxClassificationCode> cfgs = loadAndCache();
        List<String> codeList = Arrays.asList(codes);
        List<TaxClassificationCode> list = Lists.newArrayList();
        for (TaxClassificationCode cfg : cfgs) {
            if (codeList.contains(cfg.getCode())) {
                list.add(cfg);
            }
        }
        return list;
    }

    /**
     * Because loadAndCache puts company entries before defaults and drops later duplicates, a
     * company entry shadows a default with the same code. Returns null when nothing matches.
     */
    public TaxClassificationCode get(String code) {
        List<TaxClassificationCode> list = loadAndCache();
        for (TaxClassificationCode cfg : list) {
            if (cfg.getCode().equals(code)) {
                return cfg;
            }
        }
        return null;
    }

    /**
     * Every dto is stamped with the current company and gets status 0 if unset. A code repeated
     * within the batch, such as ["A", "A"], fails on the second "A" with REPEAT_DATA before
     * anything is written.
     */
    public long[] add(@Valid List<TaxClassificationCode> dtos) {
        checkWritable();
        List<TaxClassificationCode> list = Lists.newArrayList();
        Set<String> codes = Sets.newHashSet();
        for (TaxClassificationCode dto : dtos) {
            dto.setCompanyId(configManager.getCompanyId());
            dto.beforeInsert();
            if (dto.getStatus() == null)
                dto.setStatus(0);
            list.add(dto);
            if (codes.contains(dto.getCode())) {
                throw new I18nException(CodeEnum.REPEAT_DATA);
            }
            codes.add(dto.getCode());
        }
        // The check runs against the merged list, so a code that exists only among the all-company
        // defaults also blocks the insert.
        List<TaxClassificationCode> exists = listByCodes(codes.toArray(new String[0]));
        if (exists.size() > 0) {
            throw new I18nException(CodeEnum.REPEAT_DATA);
        }
        long[] ids = taxWrite.add(list);
        // Evicts only the current company's key, matching the company stamped on every inserted
        // dto.
        clearCache();
        return ids;
    }

    public int update(List<TaxClassificationCode> dtos) {
        checkWritable();
        List<TaxClassificationCode> list = Lists.newArrayList();
        for (TaxClassificationCode dto : dtos) {
            dto.setCompanyId(configManager.getCompanyId());
            dto.beforeUpdate();
            list.add(dto);
        }
        // The write returns the affected row count at index 0 and the ids of the changed companies
        // at index 1; each of those companies has its cache evicted.
        Object[] updateResult = taxWrite.update(list);
        int affectedRows = (int) updateResult[0];
        if (affectedRows > 0) {
            Object[] companyIds = (Object[]) updateResult[1];
            for (Object companyId : companyIds) {
                clearCache((Long) companyId);
            }
        }
        return affectedRows;
    }

    public int delete(String[] keys) {
        checkWritable();
        // Scoped to the current company; as with update, index 1 lists the companies whose caches
        // need evicting.
        Object[] updateResult = taxWrite.delete(configManager.getCompanyId(), keys);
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
        LoggerFactory.getLogger(getClass()).info("Evict cache {} by key {}", cacheType, cacheKey);
        cacheManager.evict(cacheType, cacheKey);
    }

    /**
     * Company entries come first, then defaults whose code is not already present. Example:
     * company [A, B1], defaults [B2, C] gives [A, B1, C].
     */
    private List<TaxClassificationCode> loadAndCache() {
        List<TaxClassificationCode> result = new ArrayList<>();
        List<String> orderKeys = new ArrayList<>();

        List<TaxClassificationCode> list = doLoadAndCache(configManager.getCompanyId());
        List<TaxClassificationCode> defaultList = doLoadAndCache(OdyHelper.ALL_COMPANY_ID);
        for (TaxClassificationCode info : list) {
            if (!orderKeys.contains(info.getCode())) {
                result.add(info);
                orderKeys.add(info.getCode());
            }
        }
        for (TaxClassificationCode info : defaultList) {
            if (!orderKeys.contains(info.getCode())) {
                result.add(info);
                orderKeys.add(info.getCode());
            }
        }
        return result;
    }

    /**
     * Read-through cache: on a miss the list is loaded from taxRead and stored, so an empty list
     * is cached as well.
     */
    private List<TaxClassificationCode> doLoadAndCache(Long companyId) {
        String cacheKey = getCacheKey(companyId);
        @SuppressWarnings("unchecked")
        List<TaxClassificationCode> list = cacheManager.get(getCacheType(), cacheKey);
        if (list == null) {
            list = taxRead.list(companyId);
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
        return CACHE_KEY_PREFIX + "_@@_" + companyId;
    }

    /**
     * taxWrite is null when no write bean was provided; the message points at the enableTaxMgt
     * property that controls it.
     */
    private void checkWritable() {
        if (taxWrite == null) {
            throw new UnsupportedOperationException("当前不支持修改操作, 请检查配置项:com.calvatro.project.config.enableTaxMgt");
        }
    }

}
