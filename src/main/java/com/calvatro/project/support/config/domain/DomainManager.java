/*
 * Resolves the company id and business channel code for the current HTTP request by matching the
 * request's server name against the access domains from IDomainInfoLoader. The domain list and the
 * company id list are held in the MEMORY cache under fixed keys and loaded from the loader on a
 * cache miss. The first company id is kept in an instance field after it is first loaded.
 * getCompanyIdAuto falls back to that first company id when no servlet request is bound or no
 * domain matches.
 */
package com.calvatro.project.support.config.domain;

import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;

import java.util.List;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class DomainManager {


    private static final String DOMAIN_CACHE_KEY = "_project_config_domain_list";


    private static final String COMPANY_CACHE_KEY = "_project_config_company_list";

    private IDomainInfoLoader domainInfoLoader;
    private ProjectCacheManager cacheManager;

    /**
     * Loaded on first use by getFirstCompanyId. A null result is not remembered, so the loader is
     * asked again on the next call.
     */
    private Long firstCompanyId;

    public DomainManager(IDomainInfoLoader domainInfoLoader, ProjectCacheManager cacheManager) {
        this.domainInfoLoader = domainInfoLoader;
        this.cacheManager = cacheManager;
    }


    /**
     * Null arguments act as wildcards, and the first record in cached list order that passes all
     * filters wins. If getCompanyIdAuto returns null, the company filter is skipped as well.
     */
    @Deprecated
    public DomainInfo getDomain(Integer platformId, String label) {
        List<DomainInfo> infos = loadDomainAndCache();
        Long companyId = getCompanyIdAuto();
        for (DomainInfo info : infos) {
            if (companyId != null && !companyId.equals(info.getCompanyId()))
                continue;
            if (platformId != null && !platformId.equals(info.getPlatformId()))
                continue;
            if (label != null && !label.equals(info.getLable()))
                continue;

            return info;
        }
        return null;
    }


    /**
     * For example, a request to host "shop.a.com" whose record has companyId 7 returns 7. A host
     * with no matching record returns the loader's first company id instead.
     */
    public Long getCompanyIdAuto() {
        Long companyId = getCompanyIdAutoByDomain();
        return companyId != null ? companyId : getFirstCompanyId();
    }

    public Long getCompanyIdAutoByDomain() {
        // Returns null when called on a thread with no request bound to RequestContextHolder.
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (attrs == null) {
            return null;
        }
        if (attrs instanceof ServletRequestAttributes) {
            ServletRequestAttributes servletAttrs = (ServletRequestAttributes) attrs;
            return getCompanyId(servletAttrs.getRequest().getServerName());
        }

        return null;

    }

    public List<Long> listAllCompanyIds() {
        return loadCompanyIdsAndCache();
    }


    public String getChannelCodeByDomain() {
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (attrs == null) {
            return null;
        }
        if (attrs instanceof ServletRequestAttributes) {
            ServletRequestAttributes servletAttrs = (ServletRequestAttributes) attrs;
            return getChannelCodeByDomain(servletAttrs.getRequest().getServerName());
        }
        return null;
    }

    public String getChannelCodeByDomain(String domain) {
        if(domain == null) {
            return null;
        }
        List<DomainInfo> infos = loadDomainAndCache();
        // The host must equal the access domain exactly, using case-sensitive String.equals. The
        // first matching record in list order decides the result.
        for (DomainInfo info : infos) {
            if (domain != null && domain.equals(info.getAccessDomain()))
                return info.getBusinessChannelCode();
        }
        return null;
    }

    private Long getFirstCompanyId() {
        if (firstCompanyId == null) {
            this.firstCompanyId = domainInfoLoader.getFirstCompanyId();
        }
        return firstCompanyId;
    }


    public String getNamespace(){
        return OccPropertiesLoaderUtils.getNamespace();
    }

    /**
     * Uses the same cached list and matching rule as getChannelCodeByDomain, but returns the
     * company id.
     */
    public Long getCompanyId(String domain) {
        if(domain == null) {
            return null;
        }
        List<DomainInfo> infos = loadDomainAndCache();
        for (DomainInfo info : infos) {
            if (domain != null && domain.equals(info.getAccessDomain()))
                return info.getCompanyId();
        }
        return null;
    }


    private List<DomainInfo> loadDomainAndCache() {
        List<DomainInfo> infos = cacheManager.get(OdyCache.MEMORY, DOMAIN_CACHE_KEY);
        // A null from the cache counts as a miss. The loaded list is stored so later calls reuse
        // it until the cache drops the entry.
        if (infos == null) {
            infos = domainInfoLoader.listDomain();
            cacheManager.put(OdyCache.MEMORY, DOMAIN_CACHE_KEY, infos);
        }
        return infos;
    }


    private List<Long> loadCompanyIdsAndCache() {
        List<Long> data = cacheManager.get(OdyCache.MEMORY, COMPANY_CACHE_KEY);
        if (data == null) {
            data = domainInfoLoader.listCompanyIds();
            cacheManager.put(OdyCache.MEMORY, COMPANY_CACHE_KEY, data);
        }
        return data;
    }
}
