/*
 * Caches entity data in one remote hash per id, reached through cacheBuilder, with named fields
 * set by subclass-registered LoadingCache views. Reads try LoadingCacheContextHolder first and
 * then the remote hash, copying a found hash into the holder. Views call back into this class to
 * build keys, look up values and reach the client. load warms the holder for a batch of ids, and
 * clearAll drops whole remote hashes.
 */
package com.calvatro.project.support.generalcache.loadingcache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.calvatro.project.support.generalcache.GeneralCacheBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.assertj.core.util.Arrays;

/**
 * 加载式缓存
 **/
public abstract class AbstractLoadingCache<LC extends AbstractLoadingCache> {

	public enum CacheType {

		/** 本地 */
		LOCAL,

		/** 缓存 */
		CACHE
	}

	/** 加载缓存集合 */
	protected Map<String, LoadingCache> cacheMap = Maps.newHashMap();
	
	/** 缓存客户端 */
	protected GeneralCacheBuilder cacheBuilder = GeneralCacheBuilder.newBuilder();
	
	/** 主键标识 */
	public abstract String key();

	protected AbstractLoadingCache() {
		super();
	}
	
	/**
	 * Returns null when the hash is empty in both stores or lacks the field. The whole remote hash
	 * is fetched only when the holder has nothing for the key, so later fields of the same id skip
	 * that round trip.
	 */
	protected <T> T get(Long id, String field) {
		String key = getPrimaryKey(id);
		Map<Object,Object> fieldMap = LoadingCacheContextHolder.get(key);
		if(MapUtils.isEmpty(fieldMap)) {
			fieldMap = cacheBuilder.hGetAll(key);
			if(MapUtils.isNotEmpty(fieldMap)) {
				LoadingCacheContextHolder.putAll(key, fieldMap);
			}
		}
		return MapUtils.isEmpty(fieldMap) ? null : (T)fieldMap.get(field);
	}
	
	/**
	 * Ids are deduplicated through a set, so values arrive in no set order. Returns the ids that
	 * had no cached value for field.
	 */
	protected <T> List<Long> getAll(List<T> values, List<Long> ids, String field){
		// Hits are removed through the iterator, so what is left is exactly the miss set. For
		// example, ids [1,2,2] with only 2 cached add one value and return [1].
		Set<Long> missed = Sets.newHashSet(ids);
		Iterator<Long> iterator = missed.iterator();
		while (iterator.hasNext()) {
	        T value = get(iterator.next(),field);
	        if(null!=value) {
				values.add(value);
				iterator.remove();
			}
	    }
		return Lists.newArrayList(missed);
	}

	/**
	 * A null or empty map yields an empty map, never null.
	 */
	protected <K,V> Map<K,V> search(Map<Object,Object> fieldMap, String prefix){
		Map<K,V> fields = Maps.newHashMap();
		if(MapUtils.isNotEmpty(fieldMap)){
			fieldMap.keySet().forEach(field->{
				if(String.valueOf(field).startsWith(prefix))fields.put((K)field, (V)fieldMap.get(field));
			});
		}
		return fields;
	}

	protected <K,V> Map<K,V> search(CacheType cacheType, String key, String prefix) {
		if(CacheType.LOCAL.equals(cacheType)){
			return search(LoadingCacheContextHolder.get(key), prefix);
		}
		if(CacheType.CACHE.equals(cacheType)){
			return search(cacheBuilder.hGetAll(key), prefix);
		}
		// Reached only for a null cacheType, since both enum values return above.
		return null;
	}

	/**
	 * Joins the class name, key() and the given keys with ":". For example, id 5 on
	 * LoadingUserCache gives
	 * "com.calvatro.project.support.generalcache.loadingcache.LoadingUserCache:user:5".
	 */
	protected String getPrimaryKey(Object... keys) {
		List fields = Lists.newArrayList(getClass().getName(),key());
		fields.addAll(Arrays.asList(keys));
		return getFieldKey(fields.toArray());
	}
    
	protected String getFieldKey(Object... keys) {

		if (null == keys) {
			return "";
		}

		int startIndex = 0;
		int endIndex = keys.length;
		int noOfItems = (endIndex - startIndex);

		if (noOfItems <= 0) {
			return "";
		}

		//当为多主键时将主键已 : 相连
		StringBuilder buf = new StringBuilder(noOfItems * 16);
		for (int i = startIndex; i < endIndex; i++) {
			// Null parts are skipped, so getFieldKey("price", null) gives just "price", which is
			// the field name a view uses without a FieldObject. A FieldObject contributes its
			// field() text, e.g. one returning "area1" gives "price:area1".
			if (null == keys[i]) {
				continue;
			}
			if (i > startIndex) {
				buf.append(":");
			}
			if(keys[i] instanceof FieldObject){
				buf.append(((FieldObject)keys[i]).field());
			}else{
				buf.append(keys[i]);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Creates at most one view per field and keeps its first loader. A later call for the same
	 * field with another loader returns the stored view unchanged, so loaders must be set before a
	 * field's view is first requested.
	 */
	protected LoadingCache registration(final String field, final CacheLoader loader) {
		LoadingCache cache = cacheMap.get(field);
		if(null==cache) {
			cache = new LoadingCache() {
				@Override
				public AbstractLoadingCache scope() {
					return AbstractLoadingCache.this;
				}
				@Override
				public String field() {
					return field;
				}
				@Override
				public CacheLoader loader() {
					return loader;
				}
			};
			cacheMap.put(field, cache);
		}
		return cache;
	}
	
	/**
	 * Registered views read scope().cacheBuilder on every call, so they switch to the new client
	 * too.
	 */
	public LC cacheBuilder(GeneralCacheBuilder cacheBuilder) {
		this.cacheBuilder = cacheBuilder;
		return (LC)this;
	}

	public LoadingCache extend(String field){
		return extend(field,null);
	}

	public LoadingCache extend(String field, final CacheLoader loader){
		return registration(field, loader);
	}

    /**
	 * 预加载数据
     * @param ids
     */
	public void load(List<Long> ids) {
    	if(CollectionUtils.isEmpty(ids)){
    		return ;
    	}
		// Each id costs one hGetAll, and ids whose remote hash is empty leave the holder
		// untouched.
		ids.forEach(id -> {
			String key = getPrimaryKey(id);
			Map<Object,Object> fieldMap = cacheBuilder.hGetAll(key);
			if(MapUtils.isNotEmpty(fieldMap)){
				LoadingCacheContextHolder.putAll(key, fieldMap);
			}
		});
	}

    /**
	 * 清除数据
     * @param ids
     */
	public void clearAll(List<Long> ids){
    	if(CollectionUtils.isEmpty(ids)){
    		return ;
    	}
		ids.forEach(id -> {
			cacheBuilder.remove(getPrimaryKey(id));
		});
    }

}
