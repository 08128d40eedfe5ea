/*
 * Serves currency data with a per-company cache and writes changes through an optional writer.
 * Reads load two cached lists, one for the current company and one for OdyHelper.ALL_COMPANY_ID,
 * and merge them so that company entries hide all-company entries with the same code. Writes first
 * require a writer, then call it, then evict the cache keys for the companies whose rows were
 * targeted, so the next read reloads from the database. The cache type is resolved lazily and
 * shared by every get, put and evict.
 */
package com.calvatro.project.support.config.currency;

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

import org.assertj.core.util.Sets;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class CurrencyManager {
	private static final String CACHE_KEY_PREFIX = "_project_currency_type";

	private ICurrencyRead currencyRead;
	/**
	 * Null when no ICurrencyWrite bean exists; checkWritable guards every write method.
	 */
	private ICurrencyWrite currencyWrite;
	private ProjectCacheManager cacheManager;
	private ConfigManager configManager;
	private ICacheType cacheType;

	public CurrencyManager(ICurrencyRead currencyRead, ICurrencyWrite currencyWrite, ProjectCacheManager cacheManager,
			ConfigManager configManager) {
		this.currencyRead = currencyRead;
		this.currencyWrite = currencyWrite;
		this.cacheManager = cacheManager;
		this.configManager = configManager;
	}

	public PageVO<Currency> listPage(PageQueryArgs args) {
		// Filters the caller already set are kept; only missing ones get the current company id
		// and isDeleted=0.
		if (!args.hasFilter("companyId")){
			args.with("companyId", configManager.getCompanyId());
		}
		if (!args.hasFilter("isDeleted")) {
			args.with("isDeleted", 0);
		}
		// Unlike list(), this reads the database directly and does not merge all-company rows.
		return currencyRead.listPage(args);
	}

	public List<Currency> list() {
		return loadAndCache();
	}

	public List<Currency> listByCodes(String[] codes) {
		// A null array fails here with IllegalArgumentException, while an empty array returns an
		// empty list.
		Assert.notNull(codes, "Parameter codes is required");
		List<Currency> cfgs = loadAndCache();
		List<String> codeList = Arrays.asList(codes);
		List<Currency> list = Lists.newArrayList();
		for (Currency cfg : cfgs) {
			if (codeList.contains(cfg.getCurrencyCode())) {
				list.add(cfg);
			}
		}
		return list;
	}

	public Currency get(String code){
		List<Currency> list = loadAndCache();
		for (Currency cfg : list) {
			// Searches the merged list, so a company entry is found before an all-company entry
			// with the same code.
			if (cfg.getCurrencyCode().equals(code)){
				return cfg;
			}
		}
		return null;
	}

	public long[] add(List<Currency> dtos) {
		checkWritable();
		List<Currency> list = Lists.newArrayList();
		Set<String> codes = Sets.newHashSet();
		for (Currency dto : dtos) {
			// Every added row is forced to the current company, whatever companyId the caller
			// sent.
			dto.setCompanyId(configManager.getCompanyId());
			dto.beforeInsert();
			if (dto.getCurrencyStatus() == null){
				dto.setCurrencyStatus(0);
			}
			list.add(dto);
			// A code repeated within the batch rejects the whole batch before anything is written.
			if (codes.contains(dto.getCurrencyCode())) {
				throw new I18nException(CodeEnum.REPEAT_DATA);
			}
			codes.add(dto.getCurrencyCode());
		}
		// A code that already exists for this company or in the all-company data also counts as a
		// repeat, so an all-company code cannot be added again per company.
		List<Currency> exists = listByCodes(codes.toArray(new String[0]));
		if (exists.size() > 0) {
			throw new I18nException(CodeEnum.REPEAT_DATA);
		}
		long[] ids = currencyWrite.add(list);
		// Only the current company's key is evicted, which is where the new rows were written.
		clearCache();
		return ids;
	}

	public int update(List<Currency> dtos) {
		checkWritable();
		List<Currency> list = Lists.newArrayList();
		for (Currency dto : dtos) {
			dto.setCompanyId(configManager.getCompanyId());
			dto.beforeUpdate();
			list.add(dto);
		}
		Object[] rs = currencyWrite.update(list);
		// The writer returns the affected row count in slot 0 and the array of company ids it
		// targeted in slot 1.
		int affectedRows = (int)rs[0];
		if (affectedRows > 0){
			Object[] companyIds = (Object[]) rs[1];
			for (Object cid : companyIds) {
				// Evicting each targeted company covers updates that fell back to all-company
				// rows, whose cached list is shared by every company.
				clearCache((Long) cid);
			}
		}
		return affectedRows;
	}

	public int delete(String[] keys) {
		checkWritable();
		Object[] rs = currencyWrite.delete(configManager.getCompanyId(), keys);
		int affectedRows = (int)rs[0];
		if (affectedRows > 0){
			Object[] companyIds = (Object[]) rs[1];
			for (Object cid : companyIds) {
				clearCache((Long) cid);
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

	private List<Currency> loadAndCache() {
		final List<Currency> result = new ArrayList<>();
		final List<String> orderKeys = new ArrayList<>();
		// Company rows come first, so for company USD plus all-company USD and EUR the result is
		// the company USD followed by EUR.
		List<Currency> list = doLoadAndCache(configManager.getCompanyId());
		List<Currency> defaultList = doLoadAndCache(OdyHelper.ALL_COMPANY_ID);
		for (Currency info : list) {
			if (!orderKeys.contains(info.getCurrencyCode())){
				result.add(info);
				orderKeys.add(info.getCurrencyCode());
			}
		}
		for (Currency info : defaultList) {
			if (!orderKeys.contains(info.getCurrencyCode())){
				result.add(info);
				orderKeys.add(info.getCurrencyCode());
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private List<Currency> doLoadAndCache(Long companyId) {
		String cacheKey = getCacheKey(companyId);
		// A null from the cache is treated as a miss; the database result is then stored under the
		// same key, an empty list included.
		List<Currency> list = cacheManager.get(getCacheType(), cacheKey);
		if (list == null) {
			list = currencyRead.list(companyId);
			cacheManager.put(getCacheType(), cacheKey, list);
		}
		return list;
	}

	private ICacheType getCacheType() {
		if (cacheType == null) {
			// Nothing else assigns this field, so every cache call uses
			// OdyCache.MEMORY_DISTRIBUTED.
			cacheType = OdyCache.MEMORY_DISTRIBUTED;
		}
		return cacheType;
	}

	private String getCacheKey(Long companyId) {
		return CACHE_KEY_PREFIX + "_@@_" + companyId;
	}

	private void checkWritable() {
		if (currencyWrite == null) {
			throw new UnsupportedOperationException("当前不支持修改操作, 请检查配置项:com.calvatro.project.config.enableCurrencyMgt");
		}
	}
}
