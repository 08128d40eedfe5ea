/*
 * Turns the manager's merged currency list into a dictionary keyed by currency code plus locale.
 * Each currency yields two entries, the Chinese name and the English name, and the dictionary is
 * registered under DictType.MISC_CURRENT.
 */
package com.calvatro.project.support.config.currency;

import com.google.common.collect.Maps;
import com.calvatro.project.component.dict.ArrayKey;
import com.calvatro.project.component.dict.IDict;
import com.calvatro.project.component.dict.IDictType;
import com.calvatro.project.support.cache.DictType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

public class CurrencyDict implements IDict<ArrayKey, String> {

	@Resource
	private CurrencyManager currencyManager;

	@Override
	public Map<ArrayKey, String> getDictMap() {
		Map<ArrayKey, String> result = Maps.newHashMap();
		List<Currency> list = currencyManager.list();
		Locale zh = Locale.SIMPLIFIED_CHINESE;
		Locale us = Locale.US;
		// Keys pair the code with Locale.toString(), e.g. ("USD", "zh_CN") and ("USD", "en_US");
		// lookups must use these exact locale strings.
		for (Currency cur : list) {
			result.put(new ArrayKey(cur.getCurrencyCode(), zh.toString()), cur.getCurrencyName());
			result.put(new ArrayKey(cur.getCurrencyCode(), us.toString()), cur.getCurrencyNameEn());
		}
		return result;
	}

	@Override
	public IDictType getDictType() {
		return DictType.MISC_CURRENT;
	}
}
