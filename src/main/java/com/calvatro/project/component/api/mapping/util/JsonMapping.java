package com.calvatro.project.component.api.mapping.util;

import com.alibaba.fastjson.JSONObject;
import com.calvatro.util.value.ValueUtils;

import java.util.List;
import java.util.Map;

/**
 * Maps a JSON object by its items: each mapped value leaves its from path and is written, converted,
 * at its to path; fields that no item names are kept as they are. The source is left unchanged.
 */
public class JsonMapping {

    private JsonMapping() {
    }

    public static JSONObject mappingJsonObject(JSONObject source, List<JsonMappingItem> items) {
        JSONObject target = (JSONObject) source.clone();
        for (JsonMappingItem item : items) {
            String[] path = item.fromPath.split("\\.");
            if (parent(target, path, false) != null) {
                parent(target, path, true).remove(path[path.length - 1]);
            }
        }
        for (JsonMappingItem item : items) {
            String[] from = item.fromPath.split("\\.");
            JSONObject parent = parent(source, from, false);
            Object value = parent == null ? null : parent.get(from[from.length - 1]);
            if (value != null) {
                String[] to = item.toPath.split("\\.");
                parent(target, to, true).put(to[to.length - 1], convert(convert(value, item.fromType), item.toType));
            }
        }
        return target;
    }

    /**
     * The object holding the path's last name, or null when it is missing. To write, the nested
     * objects on the way are copied into the object (missing ones made), so that those of the
     * source are never changed.
     */
    private static JSONObject parent(JSONObject object, String[] path, boolean write) {
        for (int i = 0; i < path.length - 1 && object != null; i++) {
            Object child = object.get(path[i]);
            if (write) {
                child = child instanceof Map ? new JSONObject((Map<String, Object>) child).clone() : new JSONObject();
                object.put(path[i], child);
            }
            object = child instanceof Map ? new JSONObject((Map<String, Object>) child) : null;
        }
        return object;
    }

    private static Object convert(Object value, Class<?> type) {
        return type == null || type == Object.class ? value : ValueUtils.convert(value, type);
    }
}
