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
        jdbc.update("INSERT INTO currency(currency_code, currency_name, currency_name_en, company_id) VALUES ('I4CS', '共享', 'Shared', -1)");
        assertThat(call(A, "/public/currency/add", "[{'currencyCode':'I4CU','currencyName':'美元','currencyNameEn':'Dollar'},"
                + "{'currencyCode':'I4CY','currencyName':'日元','currencyNameEn':'Yen'}]").getJSONArray("data")).hasSize(2);
        // a code the company or all companies already have is refused, and nothing is written
        assertThat(status(A, "/public/currency/add", "[{'currencyCode':'I4CV'},{'currencyCode':'I4CS'}]")).isEqualTo(500);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM currency WHERE currency_code LIKE 'I4C%'", Integer.class)).isEqualTo(3);

        assertThat(data(A, "/public/currency/select?code=I4C")).isEqualTo(Map.of("I4CU", "美元", "I4CY", "日元", "I4CS", "共享"));
        assertThat(data(A, "/public/currency/select?!code=I4CY", EN)).containsEntry("I4CU", "Dollar").doesNotContainKey("I4CY");
        assertThat(data(B, "/public/currency/select?code=I4C", EN)).isEqualTo(Map.of("I4CS", "Shared"));
        assertThat(call(A, "/public/currency/listByCodes", "['I4CU','I4CS','I4CX']").getJSONArray("data")).hasSize(2);
        assertThat(call(A, "/public/currency/listPage", "{'limit':1,'filters':{'currencyCode':'I4CU'}}").getLong("total")).isEqualTo(1);

        // what /get gives, posted back changed, updates the company's row
        JSONObject usd = data(A, "/public/currency/get?code=I4CU");
        usd.put("currencyName", "美元2");
        assertThat(call(A, "/public/currency/update", "[" + usd + "]").getInteger("data")).isEqualTo(1);
        assertThat(call(B, "/public/currency/update", "[{'currencyCode':'I4CS','currencyName':'共享2'}]").getInteger("data")).isEqualTo(1);
        assertThat(data(A, "/public/currency/select?code=I4CU,I4CS")).isEqualTo(Map.of("I4CU", "美元2", "I4CS", "共享2"));

        assertThat(call(A, "/public/currency/delete", "['I4CY','I4CX']").getInteger("data")).isEqualTo(1);
        assertThat(call(A, "/public/currency/get?code=I4CY", null).get("data")).isNull();
    }

    @Test
    void taxCodes() {
        jdbc.update("INSERT INTO tax_classification_code(code, name, company_id) VALUES ('I4T0', '共享税目', -1)");
        assertThat(call(A, "/public/tax/add", "[{'code':'I4T1','name':'软件','taxRate':0.06},{'code':'I4T2','name':'钢材'}]")
                .getJSONArray("data")).hasSize(2);
        assertThat(status(B, "/public/tax/add", "[{'code':'I4T3'},{'code':'I4T3'}]")).isEqualTo(500);
        assertThat(call(B, "/public/tax/add", "[{'code':'I4T1','name':'软件B'}]").getJSONArray("data")).hasSize(1);

        assertThat(data(A, "/public/tax/select?code=I4T")).isEqualTo(Map.of("I4T0", "共享税目", "I4T1", "软件", "I4T2", "钢材"));
        assertThat(data(B, "/public/tax/select?!code=I4T0")).containsEntry("I4T1", "软件B").doesNotContainKey("I4T2");
        assertThat(call(B, "/public/tax/listByCodes", "['I4T0','I4T1']").getJSONArray("data")).hasSize(2);
        assertThat(call(A, "/public/tax/listPage", "{'filters':{'code':'I4T2'}}").getLong("total")).isEqualTo(1);
        assertThat(call(A, "/public/tax/update", "[{'code':'I4T2','taxRate':0.13}]").getInteger("data")).isEqualTo(1);
        assertThat(data(A, "/public/tax/get?code=I4T2").getBigDecimal("taxRate")).isEqualByComparingTo("0.13");
        assertThat(call(A, "/public/tax/delete", "['I4T2']").getInteger("data")).isEqualTo(1);
        assertThat(data(A, "/public/tax/select?code=I4T2")).isEmpty();
    }

    @Test
    void pageSettingsFallBackAndWriteWhereRead() {
        jdbc.update("INSERT INTO page_info(pool, `key`, value, company_id, sort, parent_key) VALUES "
                + "('demo','i4.t','demo-41',41,0,NULL), ('default','i4.t','default-41',41,0,NULL), ('default','i4.f','footer-41',41,0,NULL),"
                + "('demo','i4.t','demo-all',-1,0,NULL), ('default','i4.l','logo-all',-1,0,NULL), ('default','i4.o','{\"x\":1}',-1,0,NULL),"
                + "('default','i4.a','[{\"k\":1},{\"k\":2}]',-1,0,NULL), ('default','i4.m','root',-1,0,NULL),"
                + "('default','i4.m.a','A',-1,2,'i4.m'), ('default','i4.m.b','B',-1,1,'i4.m')");
        assertThat(pages(A, "i4.t,i4.f,i4.l")).isEqualTo(Map.of("i4.t", "demo-41", "i4.f", "footer-41", "i4.l", "logo-all"));
        assertThat(pages(B, "i4.t,i4.l")).isEqualTo(Map.of("i4.t", "demo-all", "i4.l", "logo-all"));
        assertThat(data(A, "/public/page/get?key=i4.t&pool=other").getString("value")).isEqualTo("default-41");
        assertThat(data(B, "/public/page/getMapValue?key=i4.o")).isEqualTo(Map.of("x", 1));
        assertThat(call(B, "/public/page/getListMapValue?key=i4.a", null).getJSONArray("data")).hasSize(2);
        assertThat(call(A, "/public/page/listByParentKey?parentKey=i4.m", null).getJSONArray("data").getJSONObject(0).getString("key")).isEqualTo("i4.m.b");
        JSONObject root = call(A, "/public/page/listTreeByParentKey?parentKey=i4.m&containsRoot=true", null).getJSONArray("data").getJSONObject(0);
        assertThat(root.getJSONArray("children")).hasSize(2);

        // rows added by map are stored in the pool and read back
        assertThat(call(A, "/public/page/add", "{'i4.n1':'v1','i4.n2':'v2'}").getJSONArray("data")).hasSize(2);
        assertThat(pages(A, "i4.n1,i4.n2")).isEqualTo(Map.of("i4.n1", "v1", "i4.n2", "v2"));
        call(B, "/public/page/addByDto?pool=shop", "[{'key':'i4.d','value':'dv','sort':5}]");
        call(B, "/public/page/updateByDto?pool=shop", "[{'key':'i4.d','value':'dv2','sort':3}]");
        assertThat(data(B, "/public/page/get?key=i4.d&pool=shop").getInteger("sort")).isEqualTo(3);

        // a key that falls back to "default" leaves the next key in the requested pool, and every
        // written (pool, company) is read afresh
        assertThat(call(A, "/public/page/update", "{'i4.f':'footer-2','i4.t':'demo-2'}").getInteger("data")).isEqualTo(2);
        assertThat(call(A, "/public/page/update", "{'i4.t':'demo-3','i4.l':'logo-3'}").getInteger("data")).isEqualTo(2);
        assertThat(pages(A, "i4.t,i4.f,i4.l")).isEqualTo(Map.of("i4.t", "demo-3", "i4.f", "footer-2", "i4.l", "logo-3"));
        assertThat(jdbc.queryForObject("SELECT value FROM page_info WHERE pool = 'default' AND `key` = 'i4.t'", String.class)).isEqualTo("default-41");
        assertThat(call(A, "/public/page/delete", "['i4.f','i4.t']").getInteger("data")).isEqualTo(2);
        assertThat(pages(A, "i4.t,i4.f")).isEqualTo(Collections.singletonMap("i4.t", "default-41"));
    }

    @Test
    void switches() {
        jdbc.update("INSERT INTO switch_config(`type`, `key`, `on`, company_id) VALUES (4,'i4.x',0,-1), (NULL,'i4.n',1,-1)");
        assertThat(call(A, "/public/switcher/add?type=4", "{'i4.x':1,'i4.y':0}").getJSONArray("data")).hasSize(2);
        assertThat(call(B, "/public/switcher/addByDto", "[{'type':4,'key':'i4.y','on':1}]").getJSONArray("data")).hasSize(1);
        String keys = "['i4.x','i4.y','i4.n','i4.none']";
        assertThat(call(A, "/public/switcher/listBoolean", keys).get("data")).isEqualTo(Map.of("i4.x", true, "i4.y", false, "i4.n", true, "i4.none", false));
        assertThat(call(B, "/public/switcher/listBoolean", keys).get("data")).isEqualTo(Map.of("i4.x", false, "i4.y", true, "i4.n", true, "i4.none", false));
        assertThat(call(A, "/public/switcher/list?type=4", null).getJSONArray("data")).hasSize(2);
        assertThat(call(B, "/public/switcher/listByKeys", "['i4.x','i4.y']").getJSONArray("data")).hasSize(2);

        call(A, "/public/switcher/update", "{'i4.y':1}");
        call(B, "/public/switcher/updateByDto", "[{'key':'i4.x','on':1,'note':'shared'}]");
        assertThat(data(B, "/public/switcher/get?key=i4.x").getString("note")).isEqualTo("shared");
        assertThat(call(A, "/public/switcher/delete", "['i4.x']").getInteger("data")).isEqualTo(1);
        assertThat(call(A, "/public/switcher/listBoolean", "['i4.x','i4.y']").get("data")).isEqualTo(Map.of("i4.x", true, "i4.y", true));
        assertThat(call(A, "/public/switcher/getBoolean?key=i4.n", null).getBoolean("data")).isTrue();
    }

    @SwitchAnnotation("i4.guard")
    public static class Guarded {
        public String run() {
            return "ran";
        }
    }

    @Test
    void switchGuardedBeanRunsOnlyWhileOn() {
        Guarded guarded = ctx.getAutowireCapableBeanFactory().createBean(Guarded.class);
        assertThat(guarded.run()).isNull();
        jdbc.update("INSERT INTO switch_config(`type`, `key`, `on`, company_id) VALUES (1,'i4.guard',1,-1)");
        rest.getForObject("/public/cache/clearMemoryDistributed", String.class);
        assertThat(guarded.run()).isEqualTo("ran");
    }

    @Test
    void currencyAndTaxDictionaries() {
        jdbc.update("INSERT INTO currency(currency_code, currency_name, currency_name_en, company_id) VALUES ('I4D', '字典币', 'Dict coin', -1)");
        jdbc.update("INSERT INTO tax_classification_code(code, name, company_id) VALUES ('I4DT', '字典税目', -1)");
        rest.getForObject("/public/cache/clearMemoryDistributed", String.class);
        assertThat(DictUtils.getString(new ArrayKey("I4D", "zh_CN"), DictType.MISC_CURRENT)).isEqualTo("字典币");
        assertThat(DictUtils.getString(new ArrayKey("I4D", "en_US"), DictType.MISC_CURRENT)).isEqualTo("Dict coin");
        assertThat(DictUtils.getString("I4DT", DictType.MISC_TAX)).isEqualTo("字典税目");
    }

    @Test
    void withoutWriterEveryWriteIsRefused() {
        assertThatThrownBy(() -> new CurrencyManager(null, null, null, null).delete(new String[] {"X"})).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> new TaxManager(null, null, null, null).delete(new String[] {"X"})).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> new PageInfoManager(null, null, null, null).delete("p", new String[] {"X"})).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> new Switcher(null, null, null, null).delete(new String[] {"X"})).isInstanceOf(UnsupportedOperationException.class);
    }

    private Map<String, Object> pages(String who, String keys) {
        return JSON.parseObject(call(who, "/public/page/getStringValue?key=" + keys, null).getString("data"));
    }

    private JSONObject data(String who, String url, String... more) {
        return call(who, url, null, more).getJSONObject("data");
    }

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
            headers.set(h.split(":")[0], h.split(":")[1]);
        }
        headers.set(who.split(":")[0], who.split(":")[1]);
        String json = body == null ? null : body.replace('\'', '"');
        return rest.exchange(url, body == null ? HttpMethod.GET : HttpMethod.POST, new HttpEntity<>(json, headers), String.class);
    }
}
