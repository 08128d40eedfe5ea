/*
 * Checks two things on the started application: that a test BaseProxy bean, backed by the static
 * map `remote`, receives the external cache's writes and removals, and that API groups stored for
 * the root pool become Swagger groups. The @BeforeAll step writes the group rows before any test
 * runs. `externalCache` drives the cache through ProjectCacheManager and the HTTP evict and clear
 * endpoints. It then inspects `remote` directly, so it sees what reached the proxy and not what a
 * local cache layer holds.
 */
package com.calvatro.project.support;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.calvatro.cache.BaseProxy;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.cache.OdyCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * An application that hands in a BaseProxy gets the external cache; API groups of this pool (root
 * context: pool "") become Swagger groups. The groups are read at start, so they are inserted first.
 */
@SpringBootTest(classes = {SupportApplication.class, ExternalCacheAndApiGroupsTest.Proxy.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExternalCacheAndApiGroupsTest {

    // Static so the @Bean factory in the nested Proxy class and the test methods share one store;
    // ConcurrentHashMap because the server threads and the test thread both touch it.
    static final Map<String, Object> remote = new ConcurrentHashMap<>();

    static class Proxy {
        @Bean
        BaseProxy baseProxy() {
            return new BaseProxy() {
                public Object get(String key) { return remote.get(key); }
                // Reports true only when the key already had a value, because Map.put returns the
                // previous value or null.
                public boolean put(String key, Object value, int expire) { return remote.put(key, value) != null; }
                public boolean remove(String key) { return remote.remove(key) != null; }
                public boolean flush() { remote.clear(); return true; }
            };
        }
    }

    @Autowired TestRestTemplate rest;
    @Autowired ProjectCacheManager cacheManager;

    @BeforeAll
    static void apiGroups() {
        JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(
                "jdbc:mariadb://127.0.0.1:3306/" + System.getenv().getOrDefault("MISC_DB", "misc"), "misc", "misc"));
        // Removes earlier 'test-' groups first, so a rerun does not add the same rows twice.
        jdbc.update("DELETE FROM api_group_config WHERE `group` LIKE 'test-%'");
        // Three groups in pool '' and one in pool 'other'; only the '' rows belong to this
        // application, which is why test-other is expected to give 404 at the end.
        jdbc.update("INSERT INTO api_group_config(pool, `group`, url) VALUES ('', 'test-code', '/public/config/**'),"
                + "('', 'test-code', '/public/server/getTime'), ('', 'test-area', '/public/area/list*'), ('other', 'test-other', '/public/**')");
    }

    @Test
    void externalCache() {
        cacheManager.put(OdyCache.EXTERNAL, "test:k", "v");
        assertThat((String) cacheManager.get(OdyCache.EXTERNAL, "test:k")).isEqualTo("v");
        // A body containing "code":"0" is the success reply; the next assertion checks that the
        // eviction reached the proxy's map, not only a local copy.
        assertThat(rest.getForObject("/public/cache/evictExternal?key=test:k", String.class)).contains("\"code\":\"0\"");
        assertThat(remote).doesNotContainKey("test:k");
        cacheManager.put(OdyCache.EXTERNAL, "test:k", "v");
        // The key is put back first so that clearExternal has something to remove; isEmpty then
        // shows that the whole map was flushed.
        assertThat(rest.getForObject("/public/cache/clearExternal", String.class)).contains("\"code\":\"0\"");
        assertThat(remote).isEmpty();
    }

    @Test
    void swaggerGroupsListOnlyTheirPaths() {
        JSONObject code = JSONObject.parseObject(rest.getForObject("/v2/api-docs?group=test-code", String.class));
        assertThat(code.getJSONObject("paths").keySet()).containsExactlyInAnyOrder("/public/config/list", "/public/config/listMulti",
                "/public/config/select", "/public/config/listCode", "/public/config/listMultiCode", "/public/server/getTime");
        JSONObject area = JSONObject.parseObject(rest.getForObject("/v2/api-docs?group=test-area", String.class));
        // In '/public/area/list*' the star extends the last segment, so list, listTree and
        // listUnit match.
        assertThat(area.getJSONObject("paths").keySet()).containsExactlyInAnyOrder("/public/area/list", "/public/area/listTree", "/public/area/listUnit");
        assertThat(rest.getForEntity("/v2/api-docs?group=test-other", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
