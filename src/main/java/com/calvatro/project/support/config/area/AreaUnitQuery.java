/*
 * Holds the three names that locate one chain. toString concatenates them into a key, so two
 * queries with the same names share a cached result.
 */
package com.calvatro.project.support.config.area;

/**
 * Finds one province, city and region chain by names. toString() is a cache key.
 */
public class AreaUnitQuery {

    private String provinceName;
    private String cityName;
    private String regionName;

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    @Override
    public String toString() {
        // A name left unset prints as null in the key.
        return "AreaUnitQuery{provinceName=" + provinceName + ", cityName=" + cityName + ", regionName=" + regionName + "}";
    }

}
