/*
 * A plain holder of one domain row, with its own id and companyId. It does not extend BasePO, so
 * no audit columns and no insert or update hooks apply. The Integer flags such as isPlatform can
 * be read with OdyHelper.isTrue, which treats only 1 as on and both null and any other value as
 * off.
 */
package com.calvatro.project.support.config.domain;

/**
 * A domain of table domain_info: the host a company is reached at, and its platform.
 */
public class DomainInfo {

    private Long id;
    private String cookieDomain;
    private String accessDomain;
    private String businessChannelCode;
    /**
     * The flag is an Integer, not a boolean, so a missing value stays distinguishable from 0.
     */
    private Integer isPlatform;
    private Long companyId;
    private Integer platformType;
    private Integer productType;
    /**
     * platformId is an Integer while companyId is a Long, so the two cannot be compared directly
     * without conversion.
     */
    private Integer platformId;
    /**
     * The name is used as it stands; renaming it would change both the bean property and any
     * column mapping that follows it.
     */
    private String lable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    public void setCookieDomain(String cookieDomain) {
        this.cookieDomain = cookieDomain;
    }

    public String getAccessDomain() {
        return accessDomain;
    }

    public void setAccessDomain(String accessDomain) {
        this.accessDomain = accessDomain;
    }

    public String getBusinessChannelCode() {
        return businessChannelCode;
    }

    public void setBusinessChannelCode(String businessChannelCode) {
        this.businessChannelCode = businessChannelCode;
    }

    public Integer getIsPlatform() {
        return isPlatform;
    }

    public void setIsPlatform(Integer isPlatform) {
        this.isPlatform = isPlatform;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Integer getPlatformType() {
        return platformType;
    }

    public void setPlatformType(Integer platformType) {
        this.platformType = platformType;
    }

    public Integer getProductType() {
        return productType;
    }

    public void setProductType(Integer productType) {
        this.productType = productType;
    }

    public Integer getPlatformId() {
        return platformId;
    }

    public void setPlatformId(Integer platformId) {
        this.platformId = platformId;
    }

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }
}
