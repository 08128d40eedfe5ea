/*
 * Checks GeneralCache and LoadingProductCache against Redis database 10 by reading what they write
 * through a separate Redisson client on the same database: TTLs, raw dumps and hash contents.
 * Loading caches keep each id as one hash under PRODUCT plus the id, with a field per cached value
 * such as price, stock or a field-keyed variant like price:channel:110. The Probe controller
 * serves a static loading cache over HTTP so reads on a request thread can be checked too. Tests
 * clear the keys they use before or after, since the database outlives the run.
 */
package com.calvatro.project.support.generalcache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.calvatro.project.support.SupportApplication;
import com.calvatro.project.support.generalcache.loadingcache.FieldObject;
import com.calvatro.project.support.generalcache.loadingcache.LoadingCache;
import com.calvatro.project.support.generalcache.loadingcache.LoadingCacheContextHolder;
import com.calvatro.project.support.generalcache.loadingcache.LoadingProductCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.codec.CompositeCodec;
import org.redisson.codec.SerializationCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * The general cache and the loading caches on Redis (DB 10), in the started service; one Tomcat
 * thread, so both requests of the reset test run on the same thread.
 */
@SpringBootTest(classes = {SupportApplication.class, GeneralCacheTest.Probe.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"cache.database=10", "server.tomcat.threads.max=1", "server.tomcat.threads.min-spare=1"})
class GeneralCacheTest {

    static final String PRODUCT = "com.calvatro.project.support.generalcache.loadingcache.LoadingProductCache:product:";

    // Field names as strings and values Java-serialised, so readAllMap yields the same Long and
    // String values the cache was given.
    static final CompositeCodec HASH_CODEC = new CompositeCodec(StringCodec.INSTANCE, new SerializationCodec());

    static RedissonClient redis;

    @Autowired
    TestRestTemplate rest;

    @RestController
    public static class Probe {
        static final LoadingProductCache PRODUCTS = LoadingProductCache.newLoadingCache();

        @GetMapping("/general/price/{id}")
        public Object price(@PathVariable Long id) {
            return PRODUCTS.getPrice().get(id);
        }
    }

    // Created on first use and shut down once after all tests; database 10 matches cache.database.
    static RedissonClient redis() {
        if (redis == null) {
            Config config = new Config();
            config.useSingleServer().setAddress("redis://127.0.0.1:6379").setDatabase(10);
            redis = Redisson.create(config);
        }
        return redis;
    }

    @AfterAll
    static void close() {
        redis().shutdown();
    }

    @Test
    void generalCacheOnRedis() {
        GeneralCache cache = GeneralCacheBuilder.newBuilder();
        // Removed first so keys left by an earlier run do not make add return false.
        Arrays.asList("general:a", "general:b", "general:h").forEach(cache::remove);
        assertThat(cache.put("general:a", 1L, 5)).isTrue();
        assertThat(cache.add("general:a", 2L, 5)).isFalse();
        assertThat(cache.add("general:b", "two", 1)).isTrue();
        assertThat((Long) cache.get("general:a")).isEqualTo(1L);
        // The last argument is in minutes: 5 gives a TTL just under 300000 ms.
        assertThat(redis().getBucket("general:a").remainTimeToLive()).isBetween(290_000L, 300_000L);
        assertThat(cache.remove("general:b")).isTrue();
        assertThat(cache.get("general:b", () -> "missing")).isEqualTo("missing");

        assertThat(cache.hSet("general:h", "f1", 1L)).isEqualTo(1L);
        Map<Object, Object> more = new HashMap<>();
        more.put("f2", "two");
        more.put("f3", null);
        // f3 has a null value and is not stored: after f2 is deleted below, only f1 is left.
        assertThat(cache.hMSet("general:h", more)).isTrue();
        assertThat((Long) cache.hGet("general:h", "f1")).isEqualTo(1L);
        assertThat(cache.hMGet("general:h", "f1", "nope", "f2")).containsExactly(1L, "two");
        assertThat(cache.hExists("general:h", "f2")).isTrue();
        // With no fields named hDel returns -1; with f2 and nope it counts only the one field
        // removed.
        assertThat(cache.hDel("general:h")).isEqualTo(-1L);
        assertThat(cache.hDel("general:h", "f2", "nope")).isEqualTo(1L);
        assertThat(cache.<String, Object>hGetAll("general:h")).containsOnly(entry("f1", 1L));
        assertThat(cache.<String, Object>hGetAll("general:missing")).isNull();
    }

    @Test
    void hGetAllGivesTheMapOfHGETALL() {
        GeneralCache cache = GeneralCacheBuilder.newBuilder();
        Map<Object, Object> small = new LinkedHashMap<>();
        // Field names that look like integers, negative or past the int range, must still come
        // back as the same strings.
        for (String field : new String[]{"5", "-300", "30000", "-8000000", "2000000000", "9000000000000", "price:channel:110"}) {
            small.put(field, "v" + field);
        }
        small.put("long", "y".repeat(57));
        Map<Object, Object> large = new LinkedHashMap<>();
        for (long i = -200; i < 200; i++) {
            large.put(String.valueOf(i * 1000), i % 2 == 0 ? (Object) i : "x".repeat(100) + i);
        }
        large.put("9000000000000", "big");
        // Each map goes into an emptied key; the first dump byte differs between the small map and
        // the 401-entry large one, and for both hGetAll must equal the input and what Redisson
        // reads with HASH_CODEC.
        for (Map<Object, Object> map : Arrays.asList(small, large)) {
            cache.remove("general:hash");
            cache.hMSet("general:hash", map);
            assertThat(redis().getBucket("general:hash").dump()[0]).isEqualTo((byte) (map == small ? 16 : 4));
            assertThat(cache.<Object, Object>hGetAll("general:hash")).isEqualTo(map)
                    .isEqualTo(redis().getMap("general:hash", HASH_CODEC).readAllMap());
        }
    }

    @Test
    void loadingCacheReadsContextThenRedisThenLoader() {
        List<Object> loaded = new ArrayList<>();
        // The loader gets a single id from get and a list of the missing ids from list, and
        // answers in the same shape.
        LoadingProductCache products = LoadingProductCache.newLoadingCache().loadingPrice((ids, fieldKey) -> {
            loaded.add(ids);
            return ids instanceof List ? ((List<Long>) ids).stream().map(id -> "p" + id).collect(Collectors.toList()) : "p" + ids;
        });
        products.clearAll(Arrays.asList(1L, 2L, 3L));
        LoadingCache price = products.getPrice();
        assertThat((String) price.get(1L)).isEqualTo("p1");
        // After the context reset the next get finds p1 in Redis, and the loader is not called
        // again.
        LoadingCacheContextHolder.resetLoadingCacheContext();
        assertThat((String) price.get(1L)).isEqualTo("p1");
        // Id 1 is a hit; 2 and 3 go to the loader in one list, and the function maps each loaded
        // value back to its id, "p2" to 2.
        assertThat(price.<String>list(Arrays.asList(1L, 2L, 3L), v -> Long.valueOf(v.substring(1)))).containsExactlyInAnyOrder("p1", "p2", "p3");
        assertThat((Object) price.get(null)).isNull();
        assertThat(loaded).containsExactly(1L, Arrays.asList(2L, 3L));

        // A FieldObject turns the field name into a variant, here price:channel:110, beside plain
        // price in the same hash; putAll takes each id from its value through the function.
        price.put(2L, FieldObject.of().add("channel", 110), "c2");
        price.putAll(v -> 3L, Arrays.asList("p3b"));
        products.getStock().put(2L, 9);
        assertThat(redis().getMap(PRODUCT + 2, HASH_CODEC).readAllMap())
                .containsOnly(entry("price", "p2"), entry("price:channel:110", "c2"), entry("stock", 9));
        assertThat(redis().getMap(PRODUCT + 3, HASH_CODEC).readAllMap()).containsOnly(entry("price", "p3b"));

        // Clearing with a field key removes only that variant; id 9 has no hash and causes no
        // error.
        price.clear(Arrays.asList(3L, 2L, 9L), FieldObject.of().add("channel", 110));
        assertThat(redis().getMap(PRODUCT + 2, HASH_CODEC).readAllMap().keySet()).containsOnly("price", "stock");
        products.clearAll(Arrays.asList(1L, 2L, 3L));
        assertThat(redis().getKeys().countExists(PRODUCT + 1, PRODUCT + 2, PRODUCT + 3)).isZero();
    }

    @Test
    void clearWithoutFieldKeysRemovesTheFieldOfEveryId() {
        LoadingProductCache products = LoadingProductCache.newLoadingCache();
        products.getPrice().put(4L, "p4");
        products.getPrice().put(5L, FieldObject.of().add("channel", 110), "c5");
        products.getStock().put(5L, 1);
        // Without field keys the price field and its variants go: the hash of 4 held only price
        // and is deleted, while 5 keeps stock.
        products.getPrice().clear(Arrays.asList(4L, 5L));
        assertThat(redis().getKeys().countExists(PRODUCT + 4)).isZero();
        assertThat(redis().getMap(PRODUCT + 5, HASH_CODEC).readAllMap()).containsOnly(entry("stock", 1));
        products.clearAll(Arrays.asList(4L, 5L));
    }

    @Test
    void eachRequestReadsRedisAfresh() {
        Probe.PRODUCTS.getPrice().put(7L, "old");
        // With one Tomcat thread both requests run on the same thread; the second sees "new", so a
        // value read by the first request does not carry over.
        assertThat(rest.getForObject("/general/price/7", String.class)).isEqualTo("old");
        Probe.PRODUCTS.getPrice().put(7L, "new");
        assertThat(rest.getForObject("/general/price/7", String.class)).isEqualTo("new");
        Probe.PRODUCTS.clearAll(Arrays.asList(7L));
    }
}
