/*
 * Source of areas and province/city/region units that AreaManager caches; language is a locale
 * string such as zh_CN.
 */
package com.calvatro.project.support.config.area;

import java.util.List;

public interface IAreaLoader {

    List<Area> list(AreaQuery query, String language);

    AreaUnit getUnit(AreaUnitQuery query, String language);

    List<AreaUnit> listUnit(AreaQuery query, String language);

}
