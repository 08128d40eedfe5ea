/*
 * Publishes area names as the MISC_AREA dictionary, holding both the Simplified Chinese and the US
 * English names in one map. Each name is keyed by an ArrayKey of the area code, its parent code
 * when it has one, and the locale string, so the two languages never overwrite each other.
 */
package com.calvatro.project.support.config.area;

import com.google.common.collect.Maps;
import com.calvatro.project.component.dict.ArrayKey;
import com.calvatro.project.component.dict.IDict;
import com.calvatro.project.component.dict.IDictType;
import com.calvatro.project.support.cache.DictType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

public class AreaDict implements IDict<ArrayKey, String> {

    @Resource
    private AreaManager areaManager;

    @Override
    public Map<ArrayKey, String> getDictMap() {
        Map<ArrayKey, String> result = Maps.newHashMap();
        Object[] keys = null;
        Locale locale = Locale.SIMPLIFIED_CHINESE;
        // Loads every area with an empty AreaQuery through AreaManager, so the list comes from its
        // memory cache when present.
        List<Area> list = areaManager.list(new AreaQuery(), locale);
        for (Area area : list) {
            // <[code, (parentCode,) locale], name>
            if (area.getParentCode() != null) {
                // Example: a city with code 110100 under parent 110000 is keyed [110100, 110000,
                // "zh_CN"], while a root area gets only [code, "zh_CN"], so lookups of child names
                // must supply the parent code.
                keys = new Object[]{area.getCode(), area.getParentCode(), locale.toString()};
            } else {
                keys = new Object[]{area.getCode(), locale.toString()};
            }
            result.put(new ArrayKey(keys), area.getName());
        }
        // Locale.US becomes "en_US", which DefaultAreaLoader reads from name_lan2 because it is
        // not "zh_CN".
        locale = Locale.US;
        list = areaManager.list(new AreaQuery(), Locale.US);
        for (Area area : list) {
            // <[code, (parentCode,) locale], name>
            if (area.getParentCode() != null) {
                keys = new Object[]{area.getCode(), area.getParentCode(), locale.toString()};
            } else {
                keys = new Object[]{area.getCode(), locale.toString()};
            }
            result.put(new ArrayKey(keys), area.getName());
        }
        return result;
    }

    @Override
    public IDictType getDictType() {
        return DictType.MISC_AREA;
    }
}
