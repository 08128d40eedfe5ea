/*
 * Supplies domain records and company ids to DomainManager from a backing store.
 */
package com.calvatro.project.support.config.domain;

import java.util.List;

public interface IDomainInfoLoader {

    public List<DomainInfo> listDomain();

    public Long getFirstCompanyId();

    public List<Long> listCompanyIds();
}
