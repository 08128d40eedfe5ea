/*
 * Serves area lists, trees, unit lookups and code-to-name maps, caching loader results in the
 * MEMORY cache of ProjectCacheManager for cacheSeconds. Every cache key comes from getCacheKey,
 * built from the query's string form and the locale. Methods without a locale take it from
 * SystemContext, defaulting to zh_CN. Plain lists are filtered in memory from the cached all-areas
 * list when that list is already present; otherwise the query goes to IAreaLoader. listTree loads
 * that full list and walks down it level by level before TreeBuilder nests the result.
 */
package com.calvatro.project.support.config.area;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.util.tree.TreeBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.springframework.util.StringUtils;

public class AreaManager {

    private final static String CACHE_KEY_PREFIX = "_project_config_area";
    /**
     * Two hours, used until setCacheSeconds changes it; ConfigAreaConfiguration applies a
     * configured value.
     */
    private final static int DEFAULT_CACHE_SECONDS = 60 * 60 * 2;
    
    private IAreaLoader areaLoader;
    private ProjectCacheManager cacheManager;
    private int cacheSeconds;

    public AreaManager(IAreaLoader areaLoader, ProjectCacheManager cacheManager) {
        this.areaLoader = areaLoader;
        this.cacheManager = cacheManager;
        cacheSeconds = DEFAULT_CACHE_SECONDS;
    }

    public int getCacheSeconds() {
        return cacheSeconds;
    }

    /**
     * Applies only to entries put after the call, since the value is passed on each put.
     */
    public void setCacheSeconds(int cacheSeconds) {
        this.cacheSeconds = cacheSeconds;
    }

    public List<Area> list(AreaQuery query) {
        return list(query, toLocale(SystemContext.getLocale()));
    }

    public List<Area> list(AreaQuery query, Locale locale) {
        return loadAndCache(query, locale);
    }

    public List<AreaUnit> listUnit(AreaQuery query) {
        return listUnit(query, toLocale(SystemContext.getLocale()));
    }

    public List<AreaUnit> listUnit(AreaQuery query, Locale locale) {
            // Kept apart from list()'s entry for the same query by the "listUnit" prefix.
            String cacheKey = getCacheKey("listUnit" + query, locale);
        // On a miss, the loader is asked and its result is stored for cacheSeconds.
        List<AreaUnit> areas = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (areas == null) {
            areas = areaLoader.listUnit(query, locale.toString());
            cacheManager.put(OdyCache.MEMORY, cacheKey, areas, cacheSeconds);
        }
        return areas;
    }

    public AreaUnit getUnit(AreaUnitQuery query) {
        return getUnit(query, toLocale(SystemContext.getLocale()));
    }

    public AreaUnit getUnit(AreaUnitQuery query, Locale locale) {
            // Keyed by the AreaUnitQuery's string form alone, so equal name combinations share one
            // entry per locale.
            String cacheKey = getCacheKey(query.toString(), locale);
        AreaUnit area = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (area == null) {
            area = areaLoader.getUnit(query, locale.toString());
            cacheManager.put(OdyCache.MEMORY, cacheKey, area, cacheSeconds);
        }
        return area;
    }

    public List<Area> listTree(AreaQuery query) {
        return listTree(query, toLocale(SystemContext.getLocale()));
    }

    public List<Area> listTree(AreaQuery query, Locale locale) {
        // Forces the full list to be loaded and cached if absent, then keeps the areas matching
        // the query as the top of the tree.
        List<Area> list = filterInCache(loadAll(locale, true, true), query);
        // A separate LinkedList is used because the recursive step appends every deeper level to
        // it.
        List<Area> areas = Lists.newLinkedList();
        areas.addAll(list);
        // Example: a query for level 1 yields the provinces. The first recursion adds their cities
        // and the next adds their regions. It stops when a round finds no children.
        if (!list.isEmpty()) {
            listChildrenRecursive(areas, list, locale);
        }
        return new TreeBuilder()
                .id("code")
                .parentId("parentCode")
                .children("children")
                .level("level")
                .build()
                .toTree(areas);
    }

    private void listChildrenRecursive(List<Area> areas, List<Area> parentAreas, Locale locale) {
        // The codes of the latest round become the parentCodes filter for the next one.
        Integer[] codes = parentAreas.stream().map(Area::getCode).toArray(Integer[]::new);
        List<Area> subList = filterInCache(loadAll(locale, true, true), new AreaQuery.Builder().parentCodes(codes).build());
        if (subList != null && !subList.isEmpty()) {
            areas.addAll(subList);
            listChildrenRecursive(areas, subList, locale);
        }
    }

    public Map<Integer, Object> select(AreaQuery query) {
        return select(query, toLocale(SystemContext.getLocale()));
    }

    public Map<Integer, Object> select(AreaQuery query, Locale locale) {
        List<Area> list = loadAndCache(query, locale);
        Map<Integer, Object> result = Maps.newHashMapWithExpectedSize(list.size());
        for (Area area : list) {
            // A later area with the same code overwrites the earlier name.
            result.put(area.getCode(), area.getName());
        }
        return result;
    }

    private List<Area> loadAndCache(AreaQuery query, Locale locale) {
        // Looks only in the cache for this exact query first, with no loader call.
        List<Area> areas = loadFromCache(query, locale, false, false);
        if (areas == null) {
            // Also cache-only: the full list is used only if an earlier call, such as listTree,
            // has already filled it.
            List<Area> allAreas = loadAll(locale, false, false);
            if (allAreas != null) {
                areas = filterInCache(allAreas, query);
                // The filtered list gets its own entry, so the next identical query skips
                // filtering.
                cacheManager.put(OdyCache.MEMORY, getCacheKey(query.toString(), locale), areas, cacheSeconds);
                return areas;
            }
        }
        // When neither entry is present, the query goes to the loader with its filters and the
        // result is cached under the query's key; the full-list entry stays empty.
        return loadFromCache(query, locale, true, true);
    }

    private List<Area> loadAll(Locale locale, boolean loadDb, boolean fillCache) {
        return loadFromCache(new AreaQuery(), locale, loadDb, fillCache);
    }

    private List<Area> loadFromCache(AreaQuery query, Locale locale, boolean loadDb, boolean fillCache) {
            String cacheKey = getCacheKey(query.toString(), locale);
        List<Area> areas = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (areas == null && loadDb) {
            areas = areaLoader.list(query, locale.toString());
            if (fillCache) {
                cacheManager.put(OdyCache.MEMORY, cacheKey, areas, cacheSeconds);
            }
        }
        return areas;
    }

    private Locale toLocale(String locale) {
        // A null or blank locale means zh_CN; otherwise a string such as "en_US" is parsed by
        // LocaleUtils.
        return StringUtils.hasText(locale) ? LocaleUtils.toLocale(locale) : Locale.SIMPLIFIED_CHINESE;
    }

    private String getCacheKey(String query, Locale locale) {
        String language = locale.toString();
        // Example: a query string Q with Locale.US gives "_project_config_areaQ_@@_en_US".
        return CACHE_KEY_PREFIX + query + "_@@_" + language;
    }

    /**
     * Applies the same criteria as DefaultAreaLoader.addFilters, but in memory. Each set
     * single-value field must equal the area's. Each set array must contain the area's value, so
     * an empty array drops every area. Names are compared as loaded, in the locale's language.
     */
    private List<Area> filterInCache(List<Area> allAreas, AreaQuery query) {
        List<Area> result = Lists.newLinkedList();
        for (Area area : allAreas) {
            if (
                (query.getCode() != null && !query.getCode().equals(area.getCode())) ||
                (query.getParentCode() != null && !query.getParentCode().equals(area.getParentCode())) ||
                (query.getName() != null && !query.getName().equals(area.getName())) ||
                (query.getAbbreviation() != null && !query.getAbbreviation().equals(area.getAbbreviation())) ||
                (query.getLevel() != null && !query.getLevel().equals(area.getLevel())) ||
                (query.getTag() != null && !query.getTag().equals(area.getTag()))
            ) {
                continue;
            }
            if (query.getLevels() != null) {
                boolean matchAny = false;
                for (Integer level : query.getLevels()) {
                    if (level.equals(area.getLevel())) {
                        matchAny = true;
                        break;
                    }
                }
                if (!matchAny) {
                    continue;
                }
            }
            if (query.getCodes() != null) {
                boolean matchAny = false;
                for (Integer code : query.getCodes()) {
                    if (code.equals(area.getCode())) {
                        matchAny = true;
                        break;
                    }
                }
                if (!matchAny) {
                    continue;
                }
            }
            if (query.getIds() != null) {
                boolean matchAny = false;
                for (Long id : query.getIds()) {
                    if (id.equals(area.getId())) {
                        matchAny = true;
                        break;
                    }
                }
                if (!matchAny) {
                    continue;
                }
            }
            if (query.getParentCodes() != null) {
                boolean matchAny = false;
                for (Integer parentCode : query.getParentCodes()) {
                    if (parentCode.equals(area.getParentCode())) {
                        matchAny = true;
                        break;
                    }
                }
                if (!matchAny) {
                    continue;
                }
            }
            // Clones are returned, so changes made by callers, such as TreeBuilder filling
            // children and level, land on copies rather than on the cached instances.
            result.add(area.clone());
        }
        return result;
    }

}
