/*
 * Reads dictionary codes through an IConfigLoader and serves them as lists, code-to-name maps,
 * typed-key maps, trees or a ConfigContext. Every read goes through loadAndCache, which merges
 * four sources: the requested pool and the default pool, first for the current company and then
 * for all companies. A later source only adds categories that no earlier source supplied. When a
 * category is given, each source list is cached in memory under pool, category, locale and company
 * id. The company comes from SystemContext and is looked up through DomainManager when absent.
 */
package com.calvatro.project.support.config.code;

import com.google.common.collect.Sets;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.project.support.config.domain.DomainManager;
import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.project.util.IDataTypeResolver;
import com.calvatro.util.config.ConfigContext;
import com.calvatro.util.config.PropertiesConfigContext;
import com.calvatro.util.tree.TreeBuilder;
import com.calvatro.util.value.ValueUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.curator.shaded.com.google.common.collect.Maps;

public class ConfigManager {

	private static final String CACHE_KEY_PREFIX = "_project_config_code";

	/**
	 * Pool used by the overloads that take none and by clearCache without a pool; the controller
	 * also falls back to it.
	 */
	private String pool;

	private IConfigLoader configLoader;

	private IDataTypeResolver dataTypeResolver;

	private ProjectCacheManager cacheManager;

	private DomainManager domainManager;

	public ConfigManager(String pool, IConfigLoader configLoader, IDataTypeResolver dataTypeResolver,
			ProjectCacheManager cacheManager, DomainManager domainManager) {
		this.pool = pool;
		this.configLoader = configLoader;
		this.dataTypeResolver = dataTypeResolver;
		this.cacheManager = cacheManager;
		this.domainManager = domainManager;
	}

	public String getPool() {
		return pool;
	}

	public Long getCompanyId() {
		Long companyId = SystemContext.getCompanyId();
		if (companyId != null) {
			return companyId;
		}
		// Storing the resolved id lets later calls in the same context skip the domain lookup; a
		// null result is stored too, so the lookup runs again next time.
		companyId = domainManager.getCompanyIdAuto();
		SystemContext.setCompanyId(companyId);
		return companyId;
	}

	public ConfigContext getConfig(String category) {
		return getConfig(pool, category, SessionHelper.getLocale());
	}

	public ConfigContext getConfig(String pool, String category) {
		return getConfig(pool, category, SessionHelper.getLocale());
	}

	public ConfigContext getConfig(String pool, String category, Locale locale) {
		List<Code> codes = loadAndCache(pool, category, locale);

		Properties props = new Properties();
		// Properties rejects null keys and values, so every code and name must be non-null here; a
		// repeated code keeps the last name.
		for (Code code : codes) {
			props.setProperty(code.getCode(), code.getName());
		}
		return new PropertiesConfigContext(props);
	}

	public List<Code> list(String category) {
		return list(pool, category, SessionHelper.getLocale());
	}

	public List<Code> list(String pool, String category) {
		return list(pool, category, SessionHelper.getLocale());
	}

	public List<Code> list(String pool, String category, Locale locale) {
		return loadAndCache(pool, category, locale);
	}

	public Map<String, Object> select(String category) {
		return select(pool, category, SessionHelper.getLocale());
	}

	public Map<String, Object> select(String pool, String category) {
		return select(pool, category, SessionHelper.getLocale());
	}

	/**
	 * Codes keep their order; of a duplicate code the later name wins, and a null name is kept, as
	 * in select with a Locale. A literal null third argument is ambiguous between this overload and
	 * the Locale one.
	 */
	public Map<String, Object> select(String pool, String category, String parentCode) {
		List<Code> codes = loadAndCache(pool, category, SessionHelper.getLocale());
		return codes.stream()
				.filter(c -> parentCode != null ? parentCode.equals(c.getParentCode()) : true)
				.collect(LinkedHashMap::new, (map, c) -> map.put(c.getCode(), c.getName()), Map::putAll);
	}

	public Map<Object, Object> selectForType(String pool, String category) {
		return selectForType(pool, category, null);
	}

	public Map<Object, Object> selectForType(String pool, String category, String parentCode) {
		List<Code> list = loadAndCache(pool, category, SessionHelper.getLocale());
		Map<Object, Object> result = Maps.newLinkedHashMapWithExpectedSize(list.size());
		for (Code code : list) {
			if (parentCode != null && !parentCode.equals(code.getParentCode())) {
				continue;
			}
			// Each key is converted to the Java type resolved from the code's dataType, so a
			// numeric type can give numeric keys; codes that convert to equal values collapse, and
			// the later name wins.
			result.put(ValueUtils.convert(code.getCode(), dataTypeResolver.resolve(code.getDataType())), code.getName());
		}
		return result;
	}

	public Map<String, Object> select(String pool, String category, Locale locale) {
		List<Code> list = loadAndCache(pool, category, locale);
		Map<String, Object> result = Maps.newLinkedHashMapWithExpectedSize(list.size());
		// A duplicate code keeps its first position but takes the last name, since LinkedHashMap
		// keeps insertion order on overwrite.
		for (Code code : list) {
			result.put(code.getCode(), code.getName());
		}
		return result;
	}

	public Map<String, Map<String, Object>> selectMulti(String[] categories) {
		return selectMulti(pool, categories, SessionHelper.getLocale());
	}

	public Map<String, Map<String, Object>> selectMulti(String pool, String[] categories) {
		return selectMulti(pool, categories, SessionHelper.getLocale());
	}

	public Map<String, Map<Object, Object>> selectMultiForType(String pool, String[] categories) {
		Map<String, Map<Object, Object>> result = Maps.newLinkedHashMap();
		for (String category : categories) {
			// Each category uses the current session locale and no parent filter, whatever locale
			// the caller is in.
			result.put(category, selectForType(pool, category));
		}
		return result;
	}

	public Map<String, Map<String, Object>> selectMulti(String pool, String[] categories, Locale locale) {
		Map<String, Map<String, Object>> result = Maps.newLinkedHashMap();
		for (String category : categories) {
			result.put(category, select(pool, category, locale));
		}
		return result;
	}

	public List<Code> listTree(String category) {
		return listTree(pool, category, SessionHelper.getLocale());
	}

	public List<Code> listTree(String pool, String category) {
		return listTree(pool, category, SessionHelper.getLocale());
	}

	public List<Code> listTree(String pool, String category, Locale locale) {
		List<Code> codes = loadAndCache(pool, category, locale);

		// The tree is built from the merged list, linking codes by code and parentCode, nesting
		// under children and ordering by sort.
		return new TreeBuilder().id("code").parentId("parentCode").children("children").sort("sort").build()
				.toTree(codes);
	}

	public void clearCache(String pool, String category, Locale locale) {
		// Only the entry for this pool and the current company is evicted; the default-pool and
		// all-company entries that loadAndCache also reads stay cached.
		cacheManager.evict(OdyCache.MEMORY, getCacheKey(pool, category, locale, getCompanyId()));
	}

	public void clearCache(String category, Locale locale) {
		cacheManager.evict(OdyCache.MEMORY, getCacheKey(pool, category, locale, getCompanyId()));
	}

	private List<Code> loadAndCache(String pool, String category, Locale locale) {
		// Sources are merged in priority order: pool for the current company, default for it, pool
		// for all companies, default for all companies. E.g. if the pool list has codes of
		// category sex and the default list has sex and color, only the color codes come from
		// default.
		List<Code> poolList = doLoadAndCache(pool, category, locale, getCompanyId());
		List<Code> defaultList = doLoadAndCache("default", category, locale, getCompanyId());

		List<Code> result = new ArrayList<>();
		Set<String> orderKeys = Sets.newHashSet();
		Set<String> categories = Sets.newHashSet();
		for (Code code : poolList) {
			categories.add(code.getCategory());
			result.add(code);
		}

		// orderKeys is refreshed only between sources, so every code of a new category from the
		// same source is added, not just the first.
		orderKeys.addAll(categories);
		for (Code code : defaultList) {
			if (!orderKeys.contains(code.getCategory())) {
				categories.add(code.getCategory());
				result.add(code);
			}
		}

		// fall back to codes shared by all companies for categories not yet found
		orderKeys.addAll(categories);
		List<Code> poolList4DefaultCompanyId = doLoadAndCache(pool, category, locale, OdyHelper.ALL_COMPANY_ID);
		List<Code> defaultList4DefaultCompanyId = doLoadAndCache("default", category, locale, OdyHelper.ALL_COMPANY_ID);
		for (Code code : poolList4DefaultCompanyId) {
			if(!orderKeys.contains(code.getCategory())) {
				categories.add(code.getCategory());
				result.add(code);
			}
		}

		orderKeys.addAll(categories);
		for (Code code : defaultList4DefaultCompanyId) {
			if (!orderKeys.contains(code.getCategory())) {
				result.add(code);
			}
		}
		return result;
	}

	private List<Code> doLoadAndCache(String pool, String category, Locale locale, Long companyId) {
		// A null category bypasses the cache and tolerates a null locale; every other path calls
		// locale.toString(), so the locale must be non-null there.
		if (category == null) {
			return configLoader.list(pool, null, locale != null ? locale.toString() : null, companyId);
		}

		String cacheKey = getCacheKey(pool, category, locale, companyId);
		List<Code> codes = cacheManager.get(OdyCache.MEMORY, cacheKey);
		// Only a null lookup triggers a load, so an empty list is cached and served until evicted.
		if (codes == null) {
			codes = configLoader.list(pool, category, locale.toString(), companyId);
			cacheManager.put(OdyCache.MEMORY, cacheKey, codes);
		}
		return codes;
	}

	private String getCacheKey(String pool, String category, Locale locale, Long companyId) {
		// E.g. pool mall, category sex, locale zh_CN and company 30 give
		// _project_config_codemall_@@_sex_@@_zh_CN_@@_30; the prefix is joined to the pool with no
		// separator.
		String language = locale.toString();
		return new StringBuilder(CACHE_KEY_PREFIX)
				.append(pool)
				.append("_@@_")
				.append(category)
				.append("_@@_")
				.append(language)
				.append("_@@_")
				.append(companyId).toString();
	}

}
