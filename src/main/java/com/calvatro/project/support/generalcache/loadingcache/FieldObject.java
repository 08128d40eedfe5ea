/*
 * An insertion-ordered JSON map with fluent adders that skip null or empty input, conversion to
 * and from beans through fastjson, and a flat key:value string built from its entries.
 */
package com.calvatro.project.support.generalcache.loadingcache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description JSONObject,default ordered
 **/

public class FieldObject extends JSONObject {

    public FieldObject() {
        // Passing true asks JSONObject for an ordered backing map, so field() joins the entries in
        // insertion order.
        super(true);
    }

    public static FieldObject of() {
        return new FieldObject();
    }

    public FieldObject add(String key, Object value) {
        if (null != value) {
            this.put(key, value);
        }
        return this;
    }

    public FieldObject addAll(Map<String, Object> map) {
        if (MapUtils.isNotEmpty(map)) {
            this.putAll(map);
        }
        return this;
    }

    public <T> FieldObject copy(T source) {
        if (null != source) {
            // Round-trips the source through a JSON string so that its serialized properties
            // arrive as a plain map; properties fastjson leaves out of the string are not added.
            Map<String, Object> map = JSON.parseObject(JSON.toJSONString(source), new TypeReference<Map<String, Object>>() {
            });
            this.putAll(map);
        }
        return this;
    }

    public <T> T parse(Class<T> clazz) {
        return JSON.parseObject(this.toJSONString(), clazz);
    }

    public String field() {
        List<Object> keyValues = Lists.newArrayList();
        this.keySet().forEach(key -> {
            keyValues.add(key);
            keyValues.add(this.get(key));
        });
        // For example, entries a=1 and b=x give "a:1:b:x", and an empty object gives an empty
        // string.
        return StringUtils.join(keyValues, ":");
    }

}
