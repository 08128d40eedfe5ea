/*
 * Exercises the currency, tax-code, page-setting and switch endpoints of the full application.
 * Rows are seeded with JDBC and read and written over HTTP through call, data, status and
 * exchange. Company 41 is chosen by the Host header of a domain row, company 42 by a companyId
 * header, and rows with company -1 are seen by both. Before each test, domain() clears all caches
 * over HTTP, so rows inserted directly are read afresh. It also sets the in-thread company that
 * DictUtils reads, and leaveCompany() clears it.
 */
package com.calvatro.project.support.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.project.component.dict.ArrayKey;
import com.calvatro.project.support.SupportApplication;
import com.calvatro.project.support.cache.DictType;
import com.calvatro.project.support.cache.DictUtils;
import com.calvatro.project.support.config.currency.CurrencyManager;
import com.calvatro.project.support.config.page.PageInfoManager;
import com.calvatro.project.support.config.switcher.Switcher;
import com.calvatro.project.support.config.switcher.interceptor.SwitchAnnotation;
import com.calvatro.project.support.config.tax.TaxManager;
import com.calvatro.project.support.session.SessionHelper;

import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Currencies, tax codes, page settings and switches over HTTP for company 41 (chosen by Host) and
 * company 42 (companyId header), on rows of their own; shared rows have company -1.
 */
@SpringBootTest(classes = SupportApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ConfigDataTest {

    /**
     * Each header is written as "name:value" and split on ':' by exchange, so a value must not
     * itself contain a colon.
     */
    static final String A = "Host:a.data.test", B = "companyId:42", EN = "locale:en_US";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    DataSource miscDataSource;
    @Autowired
    ApplicationContext ctx;
    JdbcTemplate jdbc;

    @BeforeEach
    void domain() {
        jdbc = new JdbcTemplate(miscDataSource);
        // The domain row is inserted only when company 41 has none, so reruns do not add
        // duplicates.
        if (jdbc.queryForObject("SELECT COUNT(*) FROM domain_info WHERE company_id = 41", Integer.class) == 0) {
            jdbc.update("INSERT INTO domain_info(access_domain, company_id, is_deleted) VALUES ('a.data.test', 41, 0)");
        }
        rest.getForObject("/public/cache/clearAll", String.class);
        SessionHelper.setCompanyId(41L);
    }

    @AfterEach
    void leaveCompany() {
        SessionHelper.clearCompanyId();
    }

    @Test
    void currencies() {
        jdbc.update("INSERT INTO currency(currency_code, currency_name, currency_name_en, company_id) VALUES ('TESTCS', '共享', 'Shared', -1)");
        assertThat(call(A, "/public/currency/add", "[{'currencyCode':'TESTCU','currencyName':'美元','currencyNameEn':'Dollar'},"
                + "{'currencyCode':'TESTCY','currencyName':'日元','currencyNameEn':'Yen'}]").getJSONArray("data")).hasSize(2);
        // a code the company or all companies already have is refused, and nothing is written
        assertThat(status(A, "/public/currency/add", "[{'currencyCode':'TESTCV'},{'currencyCode':'TESTCS'}]")).isEqualTo(500);
        // Three rows: TESTCU and TESTCY from the first add and the shared TESTCS; the refused
        // batch added neither TESTCV nor a second TESTCS.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM currency WHERE currency_code LIKE 'TESTC%'", Integer.class)).isEqualTo(3);

        // Code TESTC is not a whole code yet returns all three TESTC rows; without a locale header
        // the names are the Chinese ones.
        assertThat(data(A, "/public/currency/select?code=TESTC")).isEqualTo(Map.of("TESTCU", "美元", "TESTCY", "日元", "TESTCS", "共享"));
        // A leading '!' excludes the code, and locale en_US returns the English names.
        assertThat(data(A, "/public/currency/select?!code=TESTCY", EN)).containsEntry("TESTCU", "Dollar").doesNotContainKey("TESTCY");
        // Company 42 sees only the shared row.
        assertThat(data(B, "/public/currency/select?code=TESTC", EN)).isEqualTo(Map.of("TESTCS", "Shared"));
        // Unknown codes are skipped, so three codes give two rows.
        assertThat(call(A, "/public/currency/listByCodes", "['TESTCU','TESTCS','TESTCX']").getJSONArray("data")).hasSize(2);
        assertThat(call(A, "/public/currency/listPage", "{'limit':1,'filters':{'currencyCode':'TESTCU'}}").getLong("total")).isEqualTo(1);

        // what /get gives, posted back changed, updates the company's row
        JSONObject usd = data(A, "/public/currency/get?code=TESTCU");
        usd.put("currencyName", "美元2");
        assertThat(call(A, "/public/currency/update", "[" + usd + "]").getInteger("data")).isEqualTo(1);
        // Company 42 can update the shared row, and the next check shows company 41 reading the
        // new name.
        assertThat(call(B, "/public/currency/update", "[{'currencyCode':'TESTCS','currencyName':'共享2'}]").getInteger("data")).isEqualTo(1);
        assertThat(data(A, "/public/currency/select?code=TESTCU,TESTCS")).isEqualTo(Map.of("TESTCU", "美元2", "TESTCS", "共享2"));

        // Only TESTCY exists, so deleting two codes reports 1.
        assertThat(call(A, "/public/currency/delete", "['TESTCY','TESTCX']").getInteger("data")).isEqualTo(1);
        assertThat(call(A, "/public/currency/get?code=TESTCY", null).get("data")).isNull();
    }

    @Test
    void taxCodes() {
        jdbc.update("INSERT INTO tax_classification_code(code, name, company_id) VALUES ('TESTT0', '共享税目', -1)");
        assertThat(call(A, "/public/tax/add", "[{'code':'TESTT1','name':'软件','taxRate':0.06},{'code':'TESTT2','name':'钢材'}]")
                .getJSONArray("data")).hasSize(2);
        // The same code twice in one request is refused.
        assertThat(status(B, "/public/tax/add", "[{'code':'TESTT3'},{'code':'TESTT3'}]")).isEqualTo(500);
        // TESTT1 already belongs to company 41, yet company 42 may add its own, so codes are
        // unique per company.
        assertThat(call(B, "/public/tax/add", "[{'code':'TESTT1','name':'软件B'}]").getJSONArray("data")).hasSize(1);

        // Company 41 sees the shared TESTT0 plus its own two codes.
        assertThat(data(A, "/public/tax/select?code=TESTT")).isEqualTo(Map.of("TESTT0", "共享税目", "TESTT1", "软件", "TESTT2", "钢材"));
        // Company 42 gets its own name for TESTT1 and never sees company 41's TESTT2.
        assertThat(data(B, "/public/tax/select?!code=TESTT0")).containsEntry("TESTT1", "软件B").doesNotContainKey("TESTT2");
        assertThat(call(B, "/public/tax/listByCodes", "['TESTT0','TESTT1']").getJSONArray("data")).hasSize(2);
        assertThat(call(A, "/public/tax/listPage", "{'filters':{'code':'TESTT2'}}").getLong("total")).isEqualTo(1);
        // Only taxRate is sent; isEqualByComparingTo then compares by value, so 0.13 matches
        // whatever scale the column returns.
        assertThat(call(A, "/public/tax/update", "[{'code':'TESTT2','taxRate':0.13}]").getInteger("data")).isEqualTo(1);
        assertThat(data(A, "/public/tax/get?code=TESTT2").getBigDecimal("taxRate")).isEqualByComparingTo("0.13");
        assertThat(call(A, "/public/tax/delete", "['TESTT2']").getInteger("data")).isEqualTo(1);
        assertThat(data(A, "/public/tax/select?code=TESTT2")).isEmpty();
    }

    @Test
    void pageSettingsFallBackAndWriteWhereRead() {
        // Ten rows across pools 'demo' and 'default' and companies 41 and -1; test.m.a and
        // test.m.b are children of test.m with sort 2 and 1.
        jdbc.update("INSERT INTO page_info(pool, `key`, value, company_id, sort, parent_key) VALUES "
                + "('demo','test.t','demo-41',41,0,NULL), ('default','test.t','default-41',41,0,NULL), ('default','test.f','footer-41',41,0,NULL),"
                + "('demo','test.t','demo-all',-1,0,NULL), ('default','test.l','logo-all',-1,0,NULL), ('default','test.o','{\"x\":1}',-1,0,NULL),"
                + "('default','test.a','[{\"k\":1},{\"k\":2}]',-1,0,NULL), ('default','test.m','root',-1,0,NULL),"
                + "('default','test.m.a','A',-1,2,'test.m'), ('default','test.m.b','B',-1,1,'test.m')");
        // test.t gives demo-41, not demo-all or default-41, so these reads resolve to pool demo
        // and the company's own row wins. test.f exists only in default and test.l only as a
        // shared row, and both are found.
        assertThat(pages(A, "test.t,test.f,test.l")).isEqualTo(Map.of("test.t", "demo-41", "test.f", "footer-41", "test.l", "logo-all"));
        // Company 42 has no test.t row of its own and falls back to the shared demo-all.
        assertThat(pages(B, "test.t,test.l")).isEqualTo(Map.of("test.t", "demo-all", "test.l", "logo-all"));
        // Pool 'other' has no test.t, so company 41's default row is returned.
        assertThat(data(A, "/public/page/get?key=test.t&pool=other").getString("value")).isEqualTo("default-41");
        assertThat(data(B, "/public/page/getMapValue?key=test.o")).isEqualTo(Map.of("x", 1));
        assertThat(call(B, "/public/page/getListMapValue?key=test.a", null).getJSONArray("data")).hasSize(2);
        // Children come in ascending sort: test.m.b (sort 1) before test.m.a (sort 2).
        assertThat(call(A, "/public/page/listByParentKey?parentKey=test.m", null).getJSONArray("data").getJSONObject(0).getString("key")).isEqualTo("test.m.b");
        // containsRoot=true returns test.m itself as the first element, with its two children.
        JSONObject root = call(A, "/public/page/listTreeByParentKey?parentKey=test.m&containsRoot=true", null).getJSONArray("data").getJSONObject(0);
        assertThat(root.getJSONArray("children")).hasSize(2);

        // rows added by map are stored in the pool and read back
        assertThat(call(A, "/public/page/add", "{'test.n1':'v1','test.n2':'v2'}").getJSONArray("data")).hasSize(2);
        assertThat(pages(A, "test.n1,test.n2")).isEqualTo(Map.of("test.n1", "v1", "test.n2", "v2"));
        call(B, "/public/page/addByDto?pool=shop", "[{'key':'test.d','value':'dv','sort':5}]");
        call(B, "/public/page/updateByDto?pool=shop", "[{'key':'test.d','value':'dv2','sort':3}]");
        assertThat(data(B, "/public/page/get?key=test.d&pool=shop").getInteger("sort")).isEqualTo(3);

        // a key that falls back to "default" leaves the next key in the requested pool, and every
        // written (pool, company) is read afresh
        assertThat(call(A, "/public/page/update", "{'test.f':'footer-2','test.t':'demo-2'}").getInteger("data")).isEqualTo(2);
        assertThat(call(A, "/public/page/update", "{'test.t':'demo-3','test.l':'logo-3'}").getInteger("data")).isEqualTo(2);
        assertThat(pages(A, "test.t,test.f,test.l")).isEqualTo(Map.of("test.t", "demo-3", "test.f", "footer-2", "test.l", "logo-3"));
        // The default row is unchanged, so both updates of test.t, demo-2 and then demo-3, went to
        // pool demo.
        assertThat(jdbc.queryForObject("SELECT value FROM page_info WHERE pool = 'default' AND `key` = 'test.t'", String.class)).isEqualTo("default-41");
        assertThat(call(A, "/public/page/delete", "['test.f','test.t']").getInteger("data")).isEqualTo(2);
        // test.f is absent from the map, not null; test.t falls back to default-41 once its demo
        // row is gone.
        assertThat(pages(A, "test.t,test.f")).isEqualTo(Collections.singletonMap("test.t", "default-41"));
    }

    @Test
    void switches() {
        // test.x is shared and off with type 4; test.n is shared and on with no type.
        jdbc.update("INSERT INTO switch_config(`type`, `key`, `on`, company_id) VALUES (4,'test.x',0,-1), (NULL,'test.n',1,-1)");
        assertThat(call(A, "/public/switcher/add?type=4", "{'test.x':1,'test.y':0}").getJSONArray("data")).hasSize(2);
        assertThat(call(B, "/public/switcher/addByDto", "[{'type':4,'key':'test.y','on':1}]").getJSONArray("data")).hasSize(1);
        String keys = "['test.x','test.y','test.n','test.none']";
        // Company 41's own test.x (on) overrides the shared off row; test.n comes from the shared
        // row, and an unknown key reads as false.
        assertThat(call(A, "/public/switcher/listBoolean", keys).get("data")).isEqualTo(Map.of("test.x", true, "test.y", false, "test.n", true, "test.none", false));
        // Company 42 gets the shared off test.x and its own test.y, which is on.
        assertThat(call(B, "/public/switcher/listBoolean", keys).get("data")).isEqualTo(Map.of("test.x", false, "test.y", true, "test.n", true, "test.none", false));
        // Company 41 has two type-4 rows, and the shared test.x with the same key does not make it
        // three.
        assertThat(call(A, "/public/switcher/list?type=4", null).getJSONArray("data")).hasSize(2);
        assertThat(call(B, "/public/switcher/listByKeys", "['test.x','test.y']").getJSONArray("data")).hasSize(2);

        call(A, "/public/switcher/update", "{'test.y':1}");
        // Company 42 has no test.x of its own, so this updates the shared row to on.
        call(B, "/public/switcher/updateByDto", "[{'key':'test.x','on':1,'note':'shared'}]");
        assertThat(data(B, "/public/switcher/get?key=test.x").getString("note")).isEqualTo("shared");
        assertThat(call(A, "/public/switcher/delete", "['test.x']").getInteger("data")).isEqualTo(1);
        // With company 41's own test.x deleted, the shared row, switched on at the second update,
        // gives true; test.y is true from the first update.
        assertThat(call(A, "/public/switcher/listBoolean", "['test.x','test.y']").get("data")).isEqualTo(Map.of("test.x", true, "test.y", true));
        assertThat(call(A, "/public/switcher/getBoolean?key=test.n", null).getBoolean("data")).isTrue();
    }

    @SwitchAnnotation("test.guard")
    public static class Guarded {
        public String run() {
            return "ran";
        }
    }

    @Test
    void switchGuardedBeanRunsOnlyWhileOn() {
        // createBean runs the factory's post-processing, so the switch interceptor applies to the
        // instance.
        Guarded guarded = ctx.getAutowireCapableBeanFactory().createBean(Guarded.class);
        // There is no test.guard row yet, so the guarded method returns null instead of running.
        assertThat(guarded.run()).isNull();
        jdbc.update("INSERT INTO switch_config(`type`, `key`, `on`, company_id) VALUES (1,'test.guard',1,-1)");
        // Clears the memory caches so that the newly inserted switch row is read.
        rest.getForObject("/public/cache/clearMemoryDistributed", String.class);
        assertThat(guarded.run()).isEqualTo("ran");
    }

    @Test
    void currencyAndTaxDictionaries() {
        jdbc.update("INSERT INTO currency(currency_code, currency_name, currency_name_en, company_id) VALUES ('TESTD', '字典币', 'Dict coin', -1)");
        jdbc.update("INSERT INTO tax_classification_code(code, name, company_id) VALUES ('TESTDT', '字典税目', -1)");
        rest.getForObject("/public/cache/clearMemoryDistributed", String.class);
        // The key pairs the code with a locale, which chooses between the Chinese and English
        // names.
        assertThat(DictUtils.getString(new ArrayKey("TESTD", "zh_CN"), DictType.MISC_CURRENT)).isEqualTo("字典币");
        assertThat(DictUtils.getString(new ArrayKey("TESTD", "en_US"), DictType.MISC_CURRENT)).isEqualTo("Dict coin");
        assertThat(DictUtils.getString("TESTDT", DictType.MISC_TAX)).isEqualTo("字典税目");
    }

    @Test
    void withoutWriterEveryWriteIsRefused() {
        // Built with every argument null, each manager refuses delete with
        // UnsupportedOperationException.
        assertThatThrownBy(() -> new CurrencyManager(null, null, null, null).delete(new String[] {"X"})).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> new TaxManager(null, null, null, null).delete(new String[] {"X"})).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> new PageInfoManager(null, null, null, null).delete("p", new String[] {"X"})).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> new Switcher(null, null, null, null).delete(new String[] {"X"})).isInstanceOf(UnsupportedOperationException.class);
    }

    /**
     * Reads data as text and parses it into a map of key to value.
     */
    private Map<String, Object> pages(String who, String keys) {
        return JSON.parseObject(call(who, "/public/page/getStringValue?key=" + keys, null).getString("data"));
    }

    private JSONObject data(String who, String url, String... more) {
        return call(who, url, null, more).getJSONObject("data");
    }

    /**
     * Fails unless the HTTP status is 200 (reporting the body) and code is "0", so callers get
     * successful replies only; status() is used for requests that are meant to fail.
     */
    private JSONObject call(String who, String url, String body, String... more) {
        ResponseEntity<String> res = exchange(who, url, body, more);
        assertThat(res.getStatusCodeValue()).as(res.getBody()).isEqualTo(200);
        JSONObject result = JSON.parseObject(res.getBody());
        assertThat(result.getString("code")).isEqualTo("0");
        return result;
    }

    private int status(String who, String url, String body) {
        return exchange(who, url, body).getStatusCodeValue();
    }

    private ResponseEntity<String> exchange(String who, String url, String body, String... more) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        for (String h : more) {
            // Extra headers are set first and the company header last, so the company header wins
            // when a name appears twice.
            headers.set(h.split(":")[0], h.split(":")[1]);
        }
        headers.set(who.split(":")[0], who.split(":")[1]);
        // Single quotes become double quotes to form JSON, so a body value cannot contain an
        // apostrophe; no body means GET, a body means POST.
        String json = body == null ? null : body.replace('\'', '"');
        return rest.exchange(url, body == null ? HttpMethod.GET : HttpMethod.POST, new HttpEntity<>(json, headers), String.class);
    }
}
