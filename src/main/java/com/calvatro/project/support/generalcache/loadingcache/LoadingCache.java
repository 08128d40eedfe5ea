/*
 * Gives one named field of a scope cache, read and written per id. A read goes through the scope's
 * holder-then-remote lookup and, on a miss, calls the loader and writes its result to both the
 * holder and the remote hash. Writes and deletes reach the remote hash through
 * scope().cacheBuilder. The hash field name comes from scope().getFieldKey, joining field() with
 * an optional FieldObject.
 */
package com.calvatro.project.support.generalcache.loadingcache;

import com.google.common.collect.Lists;
import com.calvatro.exception.factory.OdyExceptionFactory;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.assertj.core.util.Arrays;

public interface LoadingCache {

	AbstractLoadingCache scope();

	String field();

	CacheLoader loader();

	default <T> T get(Long id) {
		return get(id,null);
	}
    
	/**
	 * A null id returns null without touching either store. Errors while caching a loaded value
	 * are logged, and the value is still returned.
	 */
	default <T> T get(Long id, FieldObject fieldKey) {
		if(null==id){
			return null;
		}
		String field = scope().getFieldKey(field(),fieldKey);
		T value = (T)scope().get(id,field);
		if(null!=value) {
			return value;
		}
		CacheLoader loader = loader();
		if(null!=loader) {
			value = (T)loader.load(id,fieldKey);
			if(null!=value) {
				try {
					LoadingCacheContextHolder.put(scope().getPrimaryKey(id), field,value);
					put(id,fieldKey,value);
				}catch (Exception e){
					OdyExceptionFactory.log(e);
				}
			}
		}
		return value;
	}

	default <T> List<T> list(List<Long> ids,Function<T,Object> keyGetter) {
		return list(ids,null,keyGetter);
	}

	/**
	 * Returns null, not an empty list, for null or empty ids. Cached hits come first in set order,
	 * then the loader's values for the misses. keyGetter must map each loaded value back to its
	 * id, because that id picks the hash it is cached under.
	 */
	default <T> List<T> list(List<Long> ids,FieldObject fieldKey,Function<T,Object> keyGetter) {
		if(CollectionUtils.isEmpty(ids)){
			return null;
		}
		String field = scope().getFieldKey(field(),fieldKey);
		List<T> list = Lists.newArrayList();
		List<Long> missed = scope().getAll(list,ids,field);
		if(CollectionUtils.isEmpty(missed)) {
			return list;
		}
		CacheLoader loader = loader();
		if(null!=loader) {
			List<T> sublist = (List<T>)loader.load(missed,fieldKey);
			if(CollectionUtils.isNotEmpty(sublist)) {
				list.addAll(sublist);
				try{
					sublist.forEach(value -> LoadingCacheContextHolder.put(scope().getPrimaryKey(keyGetter.apply(value)),field,value));
					putAll(keyGetter,fieldKey,sublist);
				}catch (Exception e){
					OdyExceptionFactory.log(e);
				}
			}
		}
		return list;
	}

	default <T> void put(Long id,T value) {
		put(id,null,value);
	}
    
	/**
	 * Writes only the remote hash, not LoadingCacheContextHolder.
	 */
	default <T> void put(Long id, FieldObject fieldKey, T value) {
		String field = scope().getFieldKey(field(), fieldKey);
		scope().cacheBuilder.hSet(scope().getPrimaryKey(id),field,value);
	}
    
	default <T> void putAll(Function<T,Object> keyGetter,List<T> list) {
		putAll(keyGetter,null,null,list);
	}

	default <T> void putAll(Function<T,Object> keyGetter,FieldObject fieldKey,List<T> list) {
		putAll(keyGetter,fieldKey,null,list);
	}

	default <T> void putAll(Function<T,Object> keyGetter,Function<T,Object> valueGetter,List<T> list) {
		putAll(keyGetter,null,valueGetter,list);
	}

	/**
	 * Without valueGetter the element itself is stored. An empty list or a null keyGetter does
	 * nothing.
	 */
	default <T> void putAll(Function<T,Object> keyGetter,FieldObject fieldKey,Function<T,Object> valueGetter,List<T> list) {
		if(CollectionUtils.isEmpty(list) || null == keyGetter){
			return ;
		}
		String field = scope().getFieldKey(field(), fieldKey);
		list.forEach(value -> {
			scope().cacheBuilder.hSet(scope().getPrimaryKey(keyGetter.apply(value)),field,null!=valueGetter ? valueGetter.apply(value) : value);
		});
	}

	default void clear(Long id, FieldObject... fieldKeys){
		clear(Lists.newArrayList(id), fieldKeys);
	}

	/**
	 * With no non-null fieldKeys, each id's remote hash is searched and every field whose name
	 * starts with field() is deleted, e.g. both "price" and "price:area1". In that case fields is
	 * refilled per id; otherwise the same computed names apply to every id.
	 */
	default void clear(List<Long> ids, FieldObject... fieldKeys){
		if(CollectionUtils.isEmpty(ids)){
			return ;
		}
		List<Object> fields = Lists.newArrayList();
		Arrays.nonNullElementsIn(fieldKeys).forEach(fieldKey -> {
			fields.add(scope().getFieldKey(field(), fieldKey));
		});
		ids.forEach(id -> {
			String key = scope().getPrimaryKey(id);
			if(Arrays.nonNullElementsIn(fieldKeys).isEmpty()){
				fields.clear();
				fields.addAll(scope().search(AbstractLoadingCache.CacheType.CACHE, key, field()).keySet());
			}
			scope().cacheBuilder.hDel(key,fields.toArray());
		});
	}

}
