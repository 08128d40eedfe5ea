/*
 * Turns every code entry that the config manager lists for its pool into a two-way lookup map,
 * registered as the MISC_CODE dictionary. Each entry yields one key from category, code and
 * language to the name, and a reverse key from category, name and language to the code.
 */
package com.calvatro.project.support.config.code;

import com.google.common.collect.Maps;
import com.calvatro.project.component.dict.ArrayKey;
import com.calvatro.project.component.dict.IDict;
import com.calvatro.project.component.dict.IDictType;
import com.calvatro.project.support.cache.DictType;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class CodeDict implements IDict<ArrayKey, String> {
    @Resource
    private ConfigManager configManager;

    public Map<ArrayKey, String> getDictMap() {
        //获取所有的code 数据
        List<Code> list = configManager.list(configManager.getPool(), null, null);
        // If a name in one category and language equals another entry's code, the later put
        // overwrites the earlier value, because both key kinds share the same map.
        Map<ArrayKey, String> result = Maps.newHashMapWithExpectedSize(list.size());
        for (Code code : list) {
            result.put(new ArrayKey(new Object[]{code.getCategory(), code.getCode(), code.getLanguage()}), code.getName());
            result.put(new ArrayKey(new Object[]{code.getCategory(), code.getName(), code.getLanguage()}), code.getCode());
        }
        return result;
    }

    public IDictType getDictType() {
        return DictType.MISC_CODE;
    }
}
