/*
 * Runs the whole service on a random port and checks code lists, dictionary lookups, areas,
 * domain-to-company resolution and the cache endpoints, both over HTTP and through the managers
 * directly. `seed` writes two companies' domains, codes and a small area tree once for the class.
 * Requests go through `call`/`data`, where the Host header selects the company and the `locale`
 * header selects the language. Answers are cached, so most tests begin with `clearMemory`.
 * `cleanContext` resets the thread's `SystemContext` and request attributes after each test, so a
 * company id or locale set in one test does not reach the next.
 */
package com.calvatro.project.support.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.SupportApplication;
import com.calvatro.project.support.cache.DictUtils;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.project.support.config.area.AreaManager;
import com.calvatro.project.support.config.code.Code;
import com.calvatro.project.support.config.code.ConfigManager;
import com.calvatro.project.support.config.domain.DomainManager;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Codes, dictionaries, areas, domains and cache management through the started service, on rows of
 * two companies (hosts c1/c2.config.test) in zh_CN and en_US.
 */
@SpringBootTest(classes = SupportApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConfigJobsTest {

    /**
     * Hosts sent as the Host header; `seed` maps `C1` to company 301 with channel `ch1` and `C2`
     * to company 302 with channel `ch2`.
     */
    static final String C1 = "c1.config.test", C2 = "c2.config.test";

    @Autowired TestRestTemplate rest;
    @Autowired DataSource miscDataSource;
    @Autowired ConfigManager configManager;
    @Autowired AreaManager areaManager;
    @Autowired DomainManager domainManager;
    @Autowired ProjectCacheManager cacheManager;
    /**
     * Built in `seed` rather than injected; the tests reuse it to insert rows behind the cache's
     * back.
     */
    JdbcTemplate jdbc;

    /**
     * `PER_CLASS` lets this be an instance method that fills `jdbc`. It deletes before inserting,
     * so rerunning on the same database starts from the same rows. The deletes touch only
     * `.config.test` hosts, `TEST` categories and the 930000–939999 area range.
     */
    @BeforeAll
    void seed() {
        jdbc = new JdbcTemplate(miscDataSource);
        jdbc.update("DELETE FROM domain_info WHERE access_domain LIKE '%.config.test'");
        jdbc.update("DELETE FROM code WHERE category LIKE 'TEST%'");
        jdbc.update("DELETE FROM area WHERE code BETWEEN 930000 AND 939999");
        jdbc.update("INSERT INTO domain_info(access_domain, company_id, business_channel_code) VALUES (?, 301, 'ch1'), (?, 302, 'ch2')", C1, C2);
        // Company 301 has `TEST_G` in zh_CN and en_US in pool demo, plus a pool default row.
        // Company -1 rows are what company 302 is expected to get, as in `男(全)`. `TEST_T` rows are
        // inserted out of sort order, with A1/A2 under parent A. `TEST_D` repeats code `d` and has
        // a null name for `e`.
        jdbc.update("INSERT INTO code(pool, category, parent_code, code, name, data_type, language, sort, company_id) VALUES "
                + "('demo','TEST_G',NULL,'1','男','int','zh_CN',1,301), ('demo','TEST_G',NULL,'2','女','int','zh_CN',2,301),"
                + "('demo','TEST_G',NULL,'1','Male','int','en_US',1,301), ('demo','TEST_G',NULL,'2','Female','int','en_US',2,301),"
                + "('default','TEST_G',NULL,'9','默认','int','zh_CN',1,301), ('demo','TEST_G',NULL,'1','男(全)','int','zh_CN',1,-1),"
                + "('default','TEST_C',NULL,'R','红','string','zh_CN',1,301), ('demo','TEST_S',NULL,'S','小','string','zh_CN',1,-1),"
                + "('default','TEST_S',NULL,'L','大','string','zh_CN',1,-1), ('default','TEST_U',NULL,'kg','千克',NULL,'zh_CN',1,-1),"
                + "('demo','TEST_T',NULL,'B','乙','string','zh_CN',2,301), ('demo','TEST_T',NULL,'A','甲','string','zh_CN',1,301),"
                + "('demo','TEST_T','A','A2','甲2','string','zh_CN',2,301), ('demo','TEST_T','A','A1','甲1','string','zh_CN',1,301),"
                + "('demo','TEST_D',NULL,'d','丁','string','zh_CN',1,301), ('demo','TEST_D',NULL,'d','丁2','string','zh_CN',2,301), ('demo','TEST_D',NULL,'e',NULL,'string','zh_CN',3,301)");
        // `name_lan2` holds the en_US names. 930102 is marked deleted, so area answers are
        // expected to leave it out.
        jdbc.update("INSERT INTO area(code, name, name_lan2, level, `parentCode`, is_deleted) VALUES (930000,'测省','TestProv',1,NULL,0),"
                + "(930100,'测市','TestCity',2,930000,0), (930101,'东区','East',3,930100,0), (930102,'西区','West',3,930100,1)");
    }

    @AfterEach
    void cleanContext() {
        SystemContext.clean();
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * A 4xx/5xx status returns null, so refused requests can be asserted with `isNull`. Bodies are
     * parsed with `OrderedField`, so the `hasToString` checks see keys in response order. The
     * fixed `ut` header is what `showSessionInfo` reports as user alice.
     */
    JSONObject call(HttpMethod method, String url, String host, String locale, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (host != null) {
            headers.set(HttpHeaders.HOST, host);
        }
        if (locale != null) {
            headers.set("locale", locale);
        }
        headers.set("ut", "ut-alice");
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> response = rest.exchange(url, method, new HttpEntity<>(body, headers), String.class);
        return response.getStatusCode().isError() ? null : JSONObject.parseObject(response.getBody(), Feature.OrderedField);
    }

    /**
     * Fails the test unless the envelope's `code` is "0". For a refused request `call` returns
     * null and this throws, so expected failures must use `call` directly.
     */
    Object data(HttpMethod method, String url, String host, String locale, Object body) {
        JSONObject result = call(method, url, host, locale, body);
        assertThat(result.getString("code")).isEqualTo("0");
        return result.get("data");
    }

    void clearMemory() {
        assertThat(data(HttpMethod.GET, "/public/cache/clearMemory", null, null, null)).isNull();
    }

    @Test
    void codesPerCompanyPoolAndLocale() {
        clearMemory();
        String list = "/public/config/list?category=";
        // Company 301's own demo rows are expected; the default-pool code 9 and the company -1 row
        // for code 1 do not appear.
        assertThat(data(HttpMethod.POST, list + "TEST_G", C1, null, null)).hasToString("{\"1\":\"男\",\"2\":\"女\"}");
        assertThat(data(HttpMethod.POST, list + "TEST_G", C1, "en_US", null)).hasToString("{\"1\":\"Male\",\"2\":\"Female\"}");
        // Company 302 has no `TEST_G` rows of its own, so only the company -1 row comes back.
        assertThat(data(HttpMethod.POST, list + "TEST_G", C2, null, null)).hasToString("{\"1\":\"男(全)\"}");
        String multi = "/public/config/listMulti";
        // Both `categorys` and `categories` are accepted as the list key. `TEST_C` is expected
        // from pool default and `TEST_S` only from pool demo.
        assertThat(data(HttpMethod.POST, multi, C1, null, "{\"categorys\":[\"TEST_C\",\"TEST_S\"]}"))
                .hasToString("{\"TEST_C\":{\"R\":\"红\"},\"TEST_S\":{\"S\":\"小\"}}");
        // `TEST_C` belongs to company 301 only, so company 302 gets an empty map for it instead of
        // a missing key.
        assertThat(data(HttpMethod.POST, multi, C2, null, "{\"categories\":[\"TEST_C\",\"TEST_U\"]}"))
                .hasToString("{\"TEST_C\":{},\"TEST_U\":{\"kg\":\"千克\"}}");
        String select = "/public/config/select?category=TEST_T";
        // `code=A` matches A together with its children A1 and A2; `!code=A,B` then drops A and B,
        // leaving the children.
        assertThat(((JSONObject) data(HttpMethod.GET, select + "&code=A", C1, null, null)).keySet()).containsOnly("A", "A1", "A2");
        assertThat(((JSONObject) data(HttpMethod.GET, select + "&!code=A,B", C1, null, null)).keySet()).containsOnly("A1", "A2");
        assertThat(((JSONObject) data(HttpMethod.GET, select + "&parentCode=A", C1, null, null)).keySet()).containsOnly("A1", "A2");
        // a repeated code and a null name
        assertThat((JSONObject) data(HttpMethod.GET, "/public/config/select?category=TEST_D", C1, null, null)).containsEntry("d", "丁2").containsKey("e");
        // Full `Code` objects for the en_US rows are expected in `sort` order.
        JSONArray codes = (JSONArray) data(HttpMethod.POST, "/public/config/listCode?category=TEST_G", C1, "en_US", null);
        assertThat(codes.toJavaList(Code.class)).extracting(Code::getName, Code::getLanguage)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("Male", "en_US"), org.assertj.core.groups.Tuple.tuple("Female", "en_US"));
        JSONObject multiCode = (JSONObject) data(HttpMethod.POST, "/public/config/listMultiCode", C2, null, "{\"categories\":[\"TEST_G\",\"TEST_S\"]}");
        assertThat(multiCode.getJSONArray("TEST_G").getJSONObject(0).getString("name")).isEqualTo("男(全)");
        assertThat(multiCode.getJSONArray("TEST_S")).hasSize(1);

        // cached until clearMemory, empty lists too
        assertThat(data(HttpMethod.POST, list + "TEST_K", C1, null, null)).hasToString("{}");
        // Written straight to the table, so the cached empty answer for `TEST_K` stays in place
        // until the memory cache is cleared.
        jdbc.update("INSERT INTO code(pool, category, code, name, language, company_id) VALUES ('demo','TEST_K','k','新','zh_CN',301)");
        assertThat(data(HttpMethod.POST, list + "TEST_K", C1, null, null)).hasToString("{}");
        clearMemory();
        assertThat(data(HttpMethod.POST, list + "TEST_K", C1, null, null)).hasToString("{\"k\":\"新\"}");

        // a missing required category is refused
        assertThat(call(HttpMethod.POST, "/public/config/list", C1, null, null)).isNull();
        // Sending a body without any category list is refused as well.
        assertThat(call(HttpMethod.POST, multi, C1, null, "{\"pool\":\"demo\"}")).isNull();
    }

    @Test
    void codeTreeAndTypedKeys() {
        SystemContext.setCompanyId(301L);
        List<Code> tree = configManager.listTree("demo", "TEST_T", Locale.SIMPLIFIED_CHINESE);
        assertThat(tree).extracting(Code::getCode).containsExactly("A", "B");
        assertThat(tree.get(0).getChildren()).extracting(Code::getCode).containsExactly("A1", "A2");
        assertThat(configManager.selectForType("demo", "TEST_G")).containsEntry(1, "男").containsEntry(2, "女");
        assertThat(configManager.selectForType("demo", "TEST_U")).containsEntry("kg", "千克");
    }

    @Test
    void dictionaryLookups() {
        clearMemory();
        SystemContext.setCompanyId(301L);
        assertThat(DictUtils.getName("TEST_G", "2")).isEqualTo("女");
        assertThat(DictUtils.getCode("TEST_G", "男")).isEqualTo("1");
        assertThat(DictUtils.getAreaName(930100, 930000)).isEqualTo("测市");
        assertThat(DictUtils.getAreaName(930000, null)).isEqualTo("测省");
        SystemContext.setCompanyId(302L);
        assertThat(DictUtils.getName("TEST_G", "1")).isEqualTo("男(全)");
        SystemContext.setCompanyId(301L);
        SystemContext.put(SystemContext.LOCALE, "en_US");
        assertThat(DictUtils.getName("TEST_G", "2")).isEqualTo("Female");
        assertThat(DictUtils.getCode("TEST_G", "Male")).isEqualTo("1");
        assertThat(DictUtils.getAreaName(930100, 930000)).isEqualTo("TestCity");
    }

    /**
     * Pulls one integer field from each object of a JSON array, keeping the array's order.
     */
    List<Integer> codes(Object areas, String field) {
        return ((JSONArray) areas).stream().map(a -> ((JSONObject) a).getInteger(field)).collect(Collectors.toList());
    }

    @Test
    void areasInTwoLocales() {
        clearMemory();
        // listUnit and list of the same query, in either order, each answer their own type
        JSONArray units = (JSONArray) data(HttpMethod.POST, "/public/area/listUnit", null, null, "{}");
        // A plain `list` answer carries no `provinceCode`, which would show up if a cached
        // `listUnit` answer for the same query were returned in its place.
        assertThat(data(HttpMethod.POST, "/public/area/list", null, null, "{}").toString()).doesNotContain("provinceCode");
        assertThat(units.toString()).contains("\"regionCode\":930101").doesNotContain("930102");
        // The `code` filter with en_US returns the province under its `name_lan2` name.
        JSONArray en = (JSONArray) data(HttpMethod.POST, "/public/area/list", null, "en_US", "{\"code\":930000}");
        assertThat(en.getJSONObject(0).getString("name")).isEqualTo("TestProv");
        assertThat(data(HttpMethod.POST, "/public/area/listUnit", null, "en_US", "{\"code\":930000}"))
                .hasToString("[{\"provinceCode\":930000,\"provinceName\":\"TestProv\",\"cityCode\":930100,\"cityName\":\"TestCity\",\"regionCode\":930101,\"regionName\":\"East\"}]");

        // Expected shape is province → city (level 2) → only the non-deleted district 930101.
        JSONArray tree = (JSONArray) data(HttpMethod.POST, "/public/area/listTree", null, null, "{\"code\":930000}");
        JSONObject city = tree.getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertThat(city.getInteger("level")).isEqualTo(2);
        assertThat(codes(city.getJSONArray("children"), "code")).containsExactly(930101);
        // The `ids` filter takes row ids, not area codes, so the city's id is read from the table
        // first.
        Long cityId = jdbc.queryForObject("SELECT id FROM area WHERE code = 930100", Long.class);
        assertThat(codes(data(HttpMethod.POST, "/public/area/list", null, null, "{\"ids\":[" + cityId + "]}"), "code")).containsExactly(930100);
        assertThat(data(HttpMethod.GET, "/public/area/select?parentCode=930100", null, "en_US", null))
                .hasToString("[{\"code\":930101,\"name\":\"East\"}]");
        // Looks up a unit by city and district names and expects the province to be filled in.
        JSONObject unit = (JSONObject) data(HttpMethod.POST, "/public/area/getUnit", null, null, "{\"cityName\":\"测市\",\"regionName\":\"东区\"}");
        assertThat(unit.getString("provinceName")).isEqualTo("测省");
        // 西区 is deleted
        assertThat(data(HttpMethod.POST, "/public/area/getUnit", null, null, "{\"cityName\":\"测市\",\"regionName\":\"西区\"}")).isNull();

        // kept for cacheSeconds
        int seconds = areaManager.getCacheSeconds();
        areaManager.setCacheSeconds(1);
        try {
            clearMemory();
            String q = "{\"parentCode\":930000}";
            assertThat(codes(data(HttpMethod.POST, "/public/area/list", null, null, q), "code")).containsExactly(930100);
            // Inserted directly. With a one-second cache the next query still returns the old
            // list, and after sleeping 1100 ms (just past 1 s) the new city appears.
            jdbc.update("INSERT INTO area(code, name, level, `parentCode`) VALUES (930200, '新市', 2, 930000)");
            assertThat(codes(data(HttpMethod.POST, "/public/area/list", null, null, q), "code")).containsExactly(930100);
            Thread.sleep(1100);
            assertThat(codes(data(HttpMethod.POST, "/public/area/list", null, null, q), "code")).containsExactly(930100, 930200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            // Restores the setting, removes the extra city and clears the cache, so other tests
            // see neither of them.
            areaManager.setCacheSeconds(seconds);
            jdbc.update("DELETE FROM area WHERE code = 930200");
            clearMemory();
        }
    }

    @Test
    void companyByDomain() {
        clearMemory();
        assertThat(data(HttpMethod.GET, "/public/server/getCompanyId", C2, null, null)).isEqualTo(302);
        assertThat(data(HttpMethod.GET, "/public/server/getCompanyId", "nowhere.config.test", null, null)).isNull();
        assertThat(domainManager.getCompanyId(C1)).isEqualTo(301L);
        assertThat(domainManager.listAllCompanyIds()).contains(301L, 302L);
        assertThat(domainManager.getCompanyIdAutoByDomain()).isNull();
        assertThat(domainManager.listAllCompanyIds()).contains(domainManager.getCompanyIdAuto());
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName(C2);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        assertThat(domainManager.getCompanyIdAuto()).isEqualTo(302L);
        assertThat(domainManager.getChannelCodeByDomain()).isEqualTo("ch2");
        assertThat(domainManager.getChannelCodeByDomain(C1)).isEqualTo("ch1");
    }

    @Test
    void cacheManagement() {
        cacheManager.put(OdyCache.MEMORY, "cache:k", "m");
        cacheManager.put(OdyCache.MEMORY_DISTRIBUTED, "cache:k", "d");
        assertThat(data(HttpMethod.GET, "/public/cache/clearMemoryDistributed", null, null, null)).isNull();
        assertThat((String) cacheManager.get(OdyCache.MEMORY, "cache:k")).isEqualTo("m");
        assertThat((String) cacheManager.get(OdyCache.MEMORY_DISTRIBUTED, "cache:k")).isNull();
        // no BaseProxy, so no external cache: clearing it is still OK
        for (String path : new String[]{"clearExternal", "evictExternal?key=k", "clearAll"}) {
            assertThat(data(HttpMethod.GET, "/public/cache/" + path, null, null, null)).isNull();
        }
        assertThat((String) cacheManager.get(OdyCache.MEMORY, "cache:k")).isNull();
        assertThat(call(HttpMethod.GET, "/public/cache/evictExternal", null, null, null)).isNull();
        assertThat((String) data(HttpMethod.GET, "/public/cache/showSessionInfo", null, "en_US", null)).contains("username=alice", "locale:en_US");
        assertThat((String) data(HttpMethod.GET, "/public/cache/showFilterInfo", null, null, null)).contains("merchantIds:[11, 12]");
    }
}
