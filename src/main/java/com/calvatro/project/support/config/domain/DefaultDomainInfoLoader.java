/*
 * Reads domain records from a database through the injected JdbcDao and returns them as DomainInfo
 * objects or as company ids. Every query is built with the Query builder against the DomainInfo
 * table and keeps only rows whose is_deleted is 0.
 */
package com.calvatro.project.support.config.domain;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;

import java.util.List;

public class DefaultDomainInfoLoader implements IDomainInfoLoader {

    private JdbcDao miscJdbcDao;

    public DefaultDomainInfoLoader(JdbcDao miscJdbcDao) {
        this.miscJdbcDao = miscJdbcDao;
    }


    @Override
    public List<DomainInfo> listDomain() {
        // Snake-case columns are aliased to camel-case names so each row maps onto DomainInfo
        // properties. The column "lable" is selected under its own name.
        Query q = new Query()
                .select("id").select("cookie_domain", "cookieDomain").select("access_domain", "accessDomain")
                .select("business_channel_code", "businessChannelCode").select("is_platform", "isPlatform")
                .select("company_id", "companyId").select("platform_type", "platformType").select("product_type", "productType")
                .select("platform_id", "platformId").select("lable")
                .from(DomainInfo.class)
                .eq("is_deleted", 0)
                .setResultType(DomainInfo.class);
        return miscJdbcDao.find(q);
    }

    @Override
    public Long getFirstCompanyId() {
        // findPage(0, 1, ...) limits the result to a single row. No ordering is added, so which
        // company id comes back is left to the database.
        List<Long> companyIdList = miscJdbcDao.findPage(0, 1, new Query()
                .select("company_id")
                .from(DomainInfo.class)
                .eq("is_deleted", 0)
                .setResultType(Long.class));
        // An empty table, or one whose rows are all deleted, yields null rather than an exception.
        if (companyIdList.size() > 0) {
            return companyIdList.get(0);
        }
        return null;
    }

    @Override
    public List<Long> listCompanyIds() {
        // distinct collapses company ids shared by several domains, so each id appears once.
        return miscJdbcDao.find(new Query()
                .distinct()
                .select("company_id")
                .from(DomainInfo.class)
                .eq("is_deleted", 0)
                .setResultType(Long.class));
    }
}
