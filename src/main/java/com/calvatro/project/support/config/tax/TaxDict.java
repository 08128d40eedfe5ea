/*
 * Serves the tax codes as a dictionary of type DictType.MISC_TAX. Each call to getDictMap rebuilds
 * the map from TaxManager.list, keyed by ObjectKey wrapping the code, with the name as the value.
 */
package com.calvatro.project.support.config.tax;

import com.google.common.collect.Maps;
import com.calvatro.project.component.dict.IDict;
import com.calvatro.project.component.dict.IDictType;
import com.calvatro.project.component.dict.ObjectKey;
import com.calvatro.project.support.cache.DictType;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * 税收分类字典
 *
 */
public class TaxDict implements IDict<ObjectKey, String> {
    /**
     * Injected by field, because TaxConfiguration creates this bean with no constructor arguments.
     */
    @Resource
    private TaxManager taxManager;

    @Override
    public Map<ObjectKey, String> getDictMap() {
        // A fresh HashMap is built on each call, so if a code appears twice, the later entry's
        // name overwrites the earlier one.
        Map<ObjectKey, String> result = Maps.newHashMap();
        List<TaxClassificationCode> list = taxManager.list();
        for (TaxClassificationCode tax : list) {
            result.put(new ObjectKey(tax.getCode()), tax.getName());
        }
        return result;
    }

    @Override
    public IDictType getDictType() {
        // Names the dictionary type that this map is registered under.
        return DictType.MISC_TAX;
    }
}
