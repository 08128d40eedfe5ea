/*
 * Static helpers that build dictionary keys and read values through DictManager. The code, name
 * and area methods build an ArrayKey from their arguments plus the session locale string and then
 * query MISC_CODE or MISC_AREA. The generic getters wrap any key in an ObjectKey and return null
 * for a null or empty-string key without calling DictManager.
 */
package com.calvatro.project.support.cache;

import com.calvatro.project.component.dict.ArrayKey;
import com.calvatro.project.component.dict.DictManager;
import com.calvatro.project.component.dict.IDictType;
import com.calvatro.project.component.dict.ObjectKey;
import com.calvatro.project.support.session.SessionHelper;

import org.springframework.util.StringUtils;

public class DictUtils {
    public static String getCode(String category, Object name) {
        // getCode and getName build identical keys of (category, value, locale), so the result
        // depends only on the second argument and the locale.
        return getString(new ArrayKey(category, name, SessionHelper.getLocale().toString()), DictType.MISC_CODE);
    }

    public static String getName(String category, Object code) {
        return getString(new ArrayKey(category, code, SessionHelper.getLocale().toString()), DictType.MISC_CODE);
    }

    public static String getAreaName(Integer code, Integer parentCode) {
        // With a parent the key has three parts, for example (5, 1, locale). Without one it has
        // two, (5, locale), so the two cases never share an entry.
        ArrayKey key = parentCode != null
                ? new ArrayKey(code, parentCode, SessionHelper.getLocale().toString())
                : new ArrayKey(code, SessionHelper.getLocale().toString());
        return getString(key, DictType.MISC_AREA);
    }

    public static String getString(Object key, IDictType dictType) {
        if (key == null) {
            return null;
        }
        // Only String keys get the empty check; any other object, however empty, is wrapped and
        // looked up.
        if (key instanceof String && StringUtils.isEmpty(key)) {
            return null;
        }
        return DictManager.getString(dictType, new ObjectKey(key));
    }

    public static String getString(Object key, int index, IDictType dictType) {
        if (key == null) {
            return null;
        }
        if (key instanceof String && StringUtils.isEmpty(key)) {
            return null;
        }
        // The index goes to DictManager unchanged, with no range check here.
        return DictManager.getStringFromArray(dictType, new ObjectKey(key), index);
    }

    public static Long getLong(Object key, IDictType dictType) {
        if (key == null) {
            return null;
        }
        if (key instanceof String && StringUtils.isEmpty(key)) {
            return null;
        }
        return DictManager.getLong(dictType, new ObjectKey(key));
    }


    public static Long getLong(Object key, int index, IDictType dictType) {
        if (key == null) {
            return null;
        }
        if (key instanceof String && StringUtils.isEmpty(key)) {
            return null;
        }
        return DictManager.getLongFromArray(dictType, new ObjectKey(key), index);
    }
}
