/*
 * A value object for one province, city and region chain, holding both the code and the name of
 * each level. equals and hashCode compare all six fields, treating null as equal to null, so equal
 * chains collapse in sets and map keys.
 */
package com.calvatro.project.support.config.area;

import java.util.Objects;

/**
 * A province, city and region chain.
 */
public class AreaUnit {

    private Integer provinceCode;
    private String provinceName;
    private Integer cityCode;
    private String cityName;
    private Integer regionCode;
    private String regionName;

    public Integer getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(Integer provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public Integer getCityCode() {
        return cityCode;
    }

    public void setCityCode(Integer cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public Integer getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(Integer regionCode) {
        this.regionCode = regionCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false. An instance of a subclass
        // can still compare equal.
        if (!(o instanceof AreaUnit)) {
            return false;
        }
        AreaUnit u = (AreaUnit) o;
        return Objects.equals(provinceCode, u.provinceCode) && Objects.equals(provinceName, u.provinceName)
                && Objects.equals(cityCode, u.cityCode) && Objects.equals(cityName, u.cityName)
                && Objects.equals(regionCode, u.regionCode) && Objects.equals(regionName, u.regionName);
    }

    @Override
    public int hashCode() {
        // This hashes the same six fields that equals compares, so objects that are equal always
        // have equal hashes.
        return Objects.hash(provinceCode, provinceName, cityCode, cityName, regionCode, regionName);
    }

}
