// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QueryHelper {

	/**
	 * Names of the persisted fields of an entity (non-static, non-transient fields that hold no
	 * collection or map; superclass first), minus the excluded ones, each with "prefix." in front
	 * when a prefix is given.
	 */
	public static String[] getDBFieldNames(Class<?> entityClass, String prefix, String[] excludedFields) {
		List<Class<?>> classes = new ArrayList<>();
		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		List<String> excluded = excludedFields == null ? new ArrayList<>() : Arrays.asList(excludedFields);
		List<String> names = new ArrayList<>();
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
						|| Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType())
						|| excluded.contains(field.getName())) {
					continue;
				}
				names.add(prefix == null || prefix.isEmpty() ? field.getName() : prefix + "." + field.getName());
			}
		}
		return names.toArray(new String[0]);
	}
}
