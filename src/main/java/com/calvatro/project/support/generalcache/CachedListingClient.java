/*
 * Wraps a list-taking client call so that each element of the request's key list is cached on its
 * own. call strips the key list from the request and serializes the rest as a prefix. It then
 * looks up prefix-plus-key entries in a Guava cache and fetches only the missing keys, in batches
 * of batchLimit. store splits each batch response into one cached response per key. The answer is
 * rebuilt by copying one response through fastjson and filling its list with the values of every
 * hit. The request passed to call is modified in place.
 */
package com.calvatro.project.support.generalcache;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;

import golog.util.SafeFunction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * 缓存List请求: 包括按List请求参数缓存和按List返回的List数据缓存.
 */
public class CachedListingClient<Req, ReqListKey, Resp, RespListValue> {

    /**
     * Keyed by the keyPrefix output followed by the JSON of one request key; each value is a
     * response whose list holds at most that key's value, or an empty list when the client
     * returned nothing for it.
     */
    Cache<String, Resp> cache;
    /**
     * Invoked once per batch of missed keys, or once directly when the request has no keys.
     */
    SafeFunction.DirtyFunction<Req, Resp> client;
    /**
     * Largest number of missed keys sent in one client call; build rejects values below 1.
     */
    int batchLimit = 100;
    Function<Req, List<ReqListKey>> reqKeyGetter;
    BiConsumer<Req, List<ReqListKey>> reqKeySetter;
    /**
     * Optional; it is applied only to a JSON copy of the request when computing the prefix, so it
     * can drop fields from the cache key without changing the request actually sent.
     */
    Consumer<Req> reqKeyModifier;
    Function<Resp, List<RespListValue>> respValueGetter;
    BiConsumer<Resp, List<RespListValue>> respValueSetter;
    /**
     * keyIdentifier and valueIdentifier must produce equal objects for a key and its matching
     * value, because store pairs them through a map lookup.
     */
    Function<ReqListKey, ?> keyIdentifier;
    Function<RespListValue, ?> valueIdentifier;

    protected CachedListingClient() {
    }

    /**
     * When there is exactly one key and one value, the response object itself is cached. Otherwise
     * values are indexed by valueIdentifier, with the last one winning on duplicates, and every
     * key gets its own copy holding just its matched value. Keys with no match are still cached
     * with an empty list, so later calls treat them as hits. Example: keys a, b and c with values
     * for a and c give three entries, and b's entry has an empty list.
     */
    protected void store(String keyPrefix, List<ReqListKey> keys, Req request, Resp response, Map<String, Resp> respsMap) {
        List<RespListValue> respValueList = respValueGetter.apply(response);
        if (respValueList == null) {
            respValueList = Collections.emptyList();
        }
        if (keys.size() == 1 && respValueList.size() == 1) {
            String key = keyPrefix + JSON.toJSONString(keys.get(0));
            cache.put(key, response);
            respsMap.put(key, response);
        } else {
            Map<Object, RespListValue> identifiedValues = respValueList.stream()
                    .collect(Collectors.toMap(valueIdentifier, Function.identity(), (a, b) -> b));
            // Emptying the list before serializing gives every copy a blank list to fill; the
            // passed response is left with an empty list.
            respValueSetter.accept(response, Collections.emptyList());
            String responseJSON = JSON.toJSONString(response);
            for (ReqListKey k : keys) {
                Object identifiedKey = keyIdentifier.apply(k);
                RespListValue v = identifiedValues.get(identifiedKey);
                @SuppressWarnings("unchecked")
                Resp cacheValue = JSON.parseObject(responseJSON, (Class<Resp>) response.getClass());
                if (v != null) {
                    respValueSetter.accept(cacheValue, ImmutableList.of(v));
                }
                String key = keyPrefix + JSON.toJSONString(k);
                cache.put(key, cacheValue);
                respsMap.put(key, cacheValue);
            }
        }
    }

    public void clear() {
        cache.invalidateAll();
    }

    @SuppressWarnings("unchecked")
    protected String keyPrefix(Req requestWithEmptyList) {
        // The JSON round-trip copy means the modifier never alters the request that call later
        // sends to the client.
        if (reqKeyModifier != null) {
            requestWithEmptyList = JSON.parseObject(JSON.toJSONString(requestWithEmptyList),
                    (Class<Req>) requestWithEmptyList.getClass());
            reqKeyModifier.accept(requestWithEmptyList);
        }
        // Because call empties the key list first, requests that differ only in their keys give
        // the same prefix.
        return JSON.toJSONString(requestWithEmptyList);
    }

    /**
     * When the request has no keys, the client result is returned as is; otherwise cached and
     * newly fetched per-key responses are merged into one response. Afterwards the request holds
     * its last batch of keys, or an empty list when everything was cached.
     */
    @SuppressWarnings("unchecked")
    public Resp call(Req request) {
        Objects.requireNonNull(request);
        List<ReqListKey> reqKeys = reqKeyGetter.apply(request);

        // Here any exception, checked or not, is wrapped in a RuntimeException, whereas the batch
        // loop rethrows unchecked ones unchanged.
        if (CollectionUtils.isEmpty(reqKeys)) {
            try {
                return client.apply(request);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Clearing the list before keyPrefix makes the prefix independent of which keys were
        // requested.
        reqKeySetter.accept(request, Collections.emptyList());
        String keyPrefix = keyPrefix(request);
        // Keys with the same JSON collapse into one entry, so each is fetched and returned once.
        Map<String, ReqListKey> keysMap = reqKeys.stream()
                .collect(Collectors.toMap(k -> keyPrefix + JSON.toJSONString(k), Function.identity(), (a, b) -> b));
        Map<String, Resp> respsMap = cache.getAllPresent(keysMap.keySet());
        List<String> missedKeys = keysMap.entrySet().stream()
                .map(Map.Entry::getKey)
                .filter(((Predicate<String>) respsMap::containsKey).negate())
                .collect(Collectors.toList());
        Resp response = null;

        if (!missedKeys.isEmpty()) {
            // Example: 250 missed keys with batchLimit 100 give calls for keys 0–99, 100–199 and
            // 200–249. A failure in any batch ends the call, but batches already stored stay
            // cached.
            for (int i = 0; i < missedKeys.size(); i += batchLimit) {
                List<String> batchMissedKeys = missedKeys.subList(i, Math.min(missedKeys.size(), i + batchLimit));
                List<ReqListKey> keys = batchMissedKeys.stream().map(keysMap::get).collect(Collectors.toList());
                try {
                    reqKeySetter.accept(request, keys);
                    response = client.apply(request);
                    Objects.requireNonNull(response, "client response should not be null");
                    // Guava's getAllPresent returns an immutable map, so it is copied before store
                    // adds entries; each later copy keeps earlier batches' entries.
                    respsMap = new HashMap<>(respsMap);
                    store(keyPrefix, keys, request, response, respsMap);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            // Every key was a hit, so the first cached response serves as the template; for a
            // single requested key it is returned directly, and that is the cached object itself.
            response = respsMap.entrySet().stream().map(Map.Entry::getValue).findFirst().get();
            if (reqKeys.size() == 1) {
                return response;
            }
        }

        // Values follow respsMap iteration order, not the order of reqKeys; responses with a null
        // or empty list contribute nothing.
        List<RespListValue> respValues = respsMap.entrySet().stream()
                .map(Map.Entry::getValue)
                .map(respValueGetter)
                .filter(CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // The template is copied through JSON so its list can be replaced without touching a
        // cached entry; on the miss path the template is the last batch's response.
        Resp reusable = JSON.parseObject(JSON.toJSONString(response), (Class<Resp>)response.getClass());
        respValueSetter.accept(reusable, respValues);
        return reusable;
    }

    /**
     * Every setter writes into the one instance created here, and build returns that same
     * instance, so setter calls made after build change the built client.
     */
    public static class CachedListingClientBuilder<Req, ReqListKey, Resp, RespListValue> {

        CachedListingClient<Req, ReqListKey, Resp, RespListValue> clc = new CachedListingClient<>();

        public CachedListingClientBuilder<Req, ReqListKey, Resp, RespListValue> cache(CacheBuilder<Object, Object> builder) {
            clc.cache = builder.build();
            return this;
        }

        public CachedListingClientBuilder<Req, ReqListKey, Resp, RespListValue> request(
                Function<Req, List<ReqListKey>> reqKeyGetter, BiConsumer<Req, List<ReqListKey>> reqKeySetter) {
            clc.reqKeyGetter = reqKeyGetter;
            clc.reqKeySetter = reqKeySetter;
            return this;
        }

        /**
         * Optional; build does not check it.
         */
        public CachedListingClientBuilder<Req, ReqListKey, Resp, RespListValue> modifyKey(Consumer<Req> reqKeyModifier) {
            clc.reqKeyModifier = reqKeyModifier;
            return this;
        }

        public CachedListingClientBuilder<Req, ReqListKey, Resp, RespListValue> response(
                Function<Resp, List<RespListValue>> respValueGetter, BiConsumer<Resp, List<RespListValue>> respValueSetter) {
            clc.respValueGetter = respValueGetter;
            clc.respValueSetter = respValueSetter;
            return this;
        }

        /**
         * The shared type parameter T makes both identifiers yield the same type, which the map
         * lookup in store needs in order to match values to keys.
         */
        public <T> CachedListingClientBuilder<Req, ReqListKey, Resp, RespListValue> identify(
                Function<ReqListKey, T> keyIdentifier, Function<RespListValue, T> valueIdentifier) {
            clc.keyIdentifier = keyIdentifier;
            clc.valueIdentifier = valueIdentifier;
            return this;
        }

        public CachedListingClientBuilder<Req, ReqListKey, Resp, RespListValue> client(int batchLimit, SafeFunction.DirtyFunction<Req, Resp> client) {
            clc.batchLimit = batchLimit;
            clc.client = client;
            return this;
        }

        /**
         * Checks every function except the optional reqKeyModifier and rejects a batchLimit below
         * 1; the default limit is 100.
         */
        public CachedListingClient<Req, ReqListKey, Resp, RespListValue> build() {
            Objects.requireNonNull(clc.cache, "cache could not be null");
            Objects.requireNonNull(clc.client, "client could not be null");
            Objects.requireNonNull(clc.reqKeyGetter, "reqKeyGetter could not be null");
            Objects.requireNonNull(clc.reqKeySetter, "reqKeySetter could not be null");
            Objects.requireNonNull(clc.respValueGetter, "respValueGetter could not be null");
            Objects.requireNonNull(clc.respValueSetter, "respValueSetter could not be null");
            Objects.requireNonNull(clc.keyIdentifier, "keyIdentifier could not be null");
            Objects.requireNonNull(clc.valueIdentifier, "valueIdentifier could not be null");
            if (clc.batchLimit < 1) throw new IllegalArgumentException("batchLimit must greater than 0");
            return clc;
        }
    }

    /**
     * Holds one value whose equality and hash come only from that value, with null equal to null;
     * hashCode is 31 plus the value's hash, or 31 for null.
     */
    public static class ObjectWarper<T> {
        private T value;

        public ObjectWarper() {
            this.value = null;
        }

        public ObjectWarper(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public ObjectWarper<T> setValue(T value) {
            this.value = value;
            return this;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof ObjectWarper))
                return false;
            ObjectWarper<?> other = (ObjectWarper<?>) obj;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            return true;
        }
    }
}
