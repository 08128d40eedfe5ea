/*
 * Runs MyBatis queries on the misc data source through a SqlSessionFactory built by hand, with
 * PageHelper's PageInterceptor and MybatisQueryFilterInterceptor plugged in, against nine rows
 * seeded once for the class. Each query goes through as, which sets the user ticket in
 * SystemContext and the locale in LocaleContextHolder for one mapper call and clears both
 * afterwards. The filter plugin turns the ticket and locale into merchant, store and language
 * conditions on the query object. The factory field is shared by every test of the single
 * instance, so the test that rebuilds it with other plugin properties puts the default one back.
 */
package com.calvatro.project.support.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.db.annotation.Table;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.QuerySqlProvider;
import com.calvatro.db.mybatis.interceptor.OdyPageDialectHelper;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.project.support.SupportApplication;
import com.calvatro.project.support.config.currency.Currency;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInterceptor;

import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The README's MyBatis example on the misc data source: PageHelper and the filter plugin, a mapper
 * over the query objects, users of stubs/user-client/users.json.
 */
@SpringBootTest(classes = SupportApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MybatisExampleTest {

    /**
     * Column names reach these fields only through the underscore-to-camel-case setting of the
     * factory.
     */
    @Table("mybatis_demo")
    public static class Demo {
        private Long id;
        private Long merchantId;
        private Long storeId;
        private String language;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public Long getMerchantId() { return merchantId; }
        public void setMerchantId(Long merchantId) { this.merchantId = merchantId; }
        public Long getStoreId() { return storeId; }
        public void setStoreId(Long storeId) { this.storeId = storeId; }
        public String getLanguage() { return language; }
        public void setLanguage(String language) { this.language = language; }
    }

    /**
     * The three query methods take their SQL from QuerySqlProvider.select over the same query
     * object, so they differ only by name and return type, which is what the filter and the list
     * guard go by; listNone throws before any SQL runs.
     */
    public interface DemoMapper {
        @SelectProvider(type = QuerySqlProvider.class, method = "select")
        List<Demo> list(EntityQueryParam q);

        @SelectProvider(type = QuerySqlProvider.class, method = "select")
        Demo get(EntityQueryParam q);

        @SelectProvider(type = QuerySqlProvider.class, method = "select")
        List<Demo> budget(EntityQueryParam q);

        default List<Demo> listNone() {
            throw new IllegalStateException("no query");
        }
    }

    @Autowired
    DataSource miscDataSource;

    SqlSessionFactory factory;

    /**
     * The rows mix merchants, stores, locales and one row with no merchant, so each filter setting
     * selects a different set.
     */
    @BeforeAll
    void table() {
        JdbcTemplate jdbc = new JdbcTemplate(miscDataSource);
        jdbc.execute("CREATE TABLE IF NOT EXISTS mybatis_demo (id BIGINT PRIMARY KEY, merchant_id BIGINT, store_id BIGINT, language VARCHAR(8))");
        jdbc.update("DELETE FROM mybatis_demo");
        jdbc.update("INSERT INTO mybatis_demo VALUES (1, 11, NULL, 'en_US'), (2, 12, NULL, 'en_US'), (3, 99, 111, 'en_US'),"
                + " (4, 21, NULL, 'en_US'), (5, 99, 212, 'en_US'), (6, 11, NULL, 'zh_CN'), (7, 21, NULL, 'zh_CN'),"
                + " (8, 99, 999, 'en_US'), (10, NULL, NULL, 'en_US')");
        factory = factory(new Properties());
    }

    /**
     * filterProperties go only to the filter interceptor; an empty set gives the default merchant,
     * store and language filtering shown in the first test.
     */
    SqlSessionFactory factory(Properties filterProperties) {
        Configuration configuration = new Configuration(new Environment("misc", new JdbcTransactionFactory(), miscDataSource));
        // Without this, merchantId and storeId stay null and the merchant checks below fail.
        configuration.setMapUnderscoreToCamelCase(true);
        PageInterceptor pageInterceptor = new PageInterceptor();
        // PageInterceptor sets itself up in setProperties, so the call is made even with no
        // settings.
        pageInterceptor.setProperties(new Properties());
        configuration.addInterceptor(pageInterceptor);
        MybatisQueryFilterInterceptor filterInterceptor = new MybatisQueryFilterInterceptor();
        filterInterceptor.setProperties(filterProperties);
        configuration.addInterceptor(filterInterceptor);
        configuration.addMapper(DemoMapper.class);
        return new SqlSessionFactoryBuilder().build(configuration);
    }

    <T> T as(String ut, Locale locale, Function<DemoMapper, T> call) {
        // Both values are bound to the current thread, so they must be set here before the mapper
        // call; with a null ticket the language filter still applies, so Locale.US returns the
        // seven en_US rows.
        SystemContext.put(SystemContext.USER_TICKET, ut);
        LocaleContextHolder.setLocale(locale);
        try (SqlSession session = factory.openSession()) {
            return call.apply(session.getMapper(DemoMapper.class));
        } finally {
            // Clearing in finally keeps a ticket or locale from leaking into the next test when
            // the call throws.
            SystemContext.clean();
            LocaleContextHolder.resetLocaleContext();
        }
    }

    List<Long> ids(String ut, Locale locale, EntityQueryParam q) {
        // Sorted so containsExactly does not depend on the order the database returns rows in.
        return as(ut, locale, m -> m.list(q)).stream().map(Demo::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void rowsOfTheUserAndLocale() {
        EntityQueryParam q = new EntityQueryParam(Demo.class);
        // Alice with Locale.US gets merchants 11 and 12 (rows 1, 2) and store 111 (row 3), all
        // en_US; row 6 is zh_CN, rows 5 and 8 have other stores and row 10 has no merchant.
        assertThat(ids("ut-alice", Locale.US, q)).containsExactly(1L, 2L, 3L);
        // The SQL is rendered after the query ran, so these conditions were added to q itself by
        // the filter; merchant and store are ORed, then ANDed with the language.
        assertThat(QuerySqlProvider.select(q)).endsWith("WHERE (merchant_id IN (#{conditions[1].right[0]}, #{conditions[1].right[1]})"
                + " OR store_id IN (#{conditions[3].right[0]})) AND language = #{conditions[5].right}");
        assertThat(ids("ut-alice", Locale.CHINA, new EntityQueryParam(Demo.class))).containsExactly(6L);
        // For bob the same rule gives merchant 21 and store 212 in en_US, rows 4 and 5, and only
        // row 7 in zh_CN.
        assertThat(ids("ut-bob", Locale.US, new EntityQueryParam(Demo.class))).containsExactly(4L, 5L);
        assertThat(ids("ut-bob", Locale.CHINA, new EntityQueryParam(Demo.class))).containsExactly(7L);
    }

    @Test
    void getAndOwnMerchantFilterAreLeftAlone() {
        // Row 8 is merchant 99, store 999 and en_US, yet alice with Locale.CHINA reads it, so a
        // get call passes through unfiltered.
        assertThat(as("ut-alice", Locale.CHINA, m -> m.get(new EntityQueryParam(Demo.class).eq("id", 8L))).getMerchantId()).isEqualTo(99L);
        EntityQueryParam q = new EntityQueryParam(Demo.class).eq("merchantId", 99L);
        // The query already names merchant 99, so the merchant IN condition is dropped while store
        // and language stay: of the merchant-99 rows only row 3 has alice's store 111.
        assertThat(ids("ut-alice", Locale.US, q)).containsExactly(3L);
        assertThat(QuerySqlProvider.select(q)).doesNotContain("merchant_id IN").contains("store_id IN");
        // a name that only ends in "get" is filtered
        assertThat(this.<List<Demo>>as("ut-alice", Locale.US, m -> m.budget(new EntityQueryParam(Demo.class)))).extracting(Demo::getId).containsExactlyInAnyOrder(1L, 2L, 3L);
    }

    @Test
    void propertiesTurnPartsOff() {
        Properties properties = new Properties();
        properties.setProperty("filterStore", "false");
        properties.setProperty("filterLanguage", "false");
        properties.setProperty("filterMerchantWithNullValue", "true");
        // The shared field is swapped here and restored in finally so later tests keep the default
        // filter.
        factory = factory(properties);
        try {
            // Store and language off, null merchant allowed: merchants 11 and 12 in any language
            // give rows 1, 2 and 6, row 10 has no merchant, and row 3 drops out because store 111
            // no longer counts.
            assertThat(ids("ut-alice", Locale.US, new EntityQueryParam(Demo.class))).containsExactly(1L, 2L, 6L, 10L);
        } finally {
            factory = factory(new Properties());
        }
    }

    @Test
    void listMethodsAreLimited() {
        QueryMemoryProtectedInterceptor guard = new QueryMemoryProtectedInterceptor();
        // Calls whose method name matches list* may return at most 2 rows; the guard is AOP advice
        // on a proxy of the mapper, so only calls made through guarded are limited.
        guard.getMethodLimitedMap().put("list*", 2);
        Function<DemoMapper, DemoMapper> guarded = m -> {
            ProxyFactory proxy = new ProxyFactory(m);
            proxy.addAdvice(guard);
            return (DemoMapper) proxy.getProxy();
        };
        Function<DemoMapper, List<Demo>> list = m -> guarded.apply(m).list(new EntityQueryParam(Demo.class));
        assertThat(as(null, Locale.US, list)).hasSize(2);
        QueryMemoryProtectedInterceptor.disable();
        assertThat(as(null, Locale.US, list)).hasSize(7);
        // startPage binds a page of 3 rows, with no count query, to the next query on this thread.
        PageHelper.startPage(1, 3, false);
        assertThat(as(null, Locale.US, list)).hasSize(3);
        // a limited call that throws before its query leaves no limit for the next query
        assertThat(this.<List<Demo>>as(null, Locale.US, m -> {
            assertThatThrownBy(guarded.apply(m)::listNone).isInstanceOf(IllegalStateException.class);
            return m.list(new EntityQueryParam(Demo.class));
        })).hasSize(7);
    }

    @Test
    void pageLimitIsSkippedOutsideTheBackOffice() {
        // The mapper is unused; as only supplies the ticket while isSkipLimit is read: alice keeps
        // page limits, the member ticket and no ticket skip them.
        Function<DemoMapper, Boolean> skip = m -> OdyPageDialectHelper.isSkipLimit();
        assertThat(as("ut-alice", Locale.US, skip)).isFalse();
        assertThat(as("ut-member", Locale.US, skip)).isTrue();
        assertThat(as(null, Locale.US, skip)).isTrue();
    }

    @Autowired
    JdbcDao miscJdbcDao;

    @Test
    void insertTakesIdsFromTheSequenceAndSessionColumns() {
        List<Currency> rows = List.of(new Currency(), new Currency());
        // The ticket and company id are taken from SystemContext while inserting, so they stay set
        // for the whole loop and are cleared in finally.
        SystemContext.put(SystemContext.USER_TICKET, "ut-alice");
        SystemContext.setCompanyId(7L);
        try {
            for (Currency row : rows) {
                row.setCurrencyCode("SEQ");
                row.setCurrencyStatus(0);
                row.beforeInsert();
                miscJdbcDao.add(Currency.class, row, QueryHelper.getDBFieldNames(Currency.class, "", row.getInsertFields()));
            }
        } finally {
            SystemContext.clean();
        }
        // Each row has an id after its insert and the second is larger, so ids come from an
        // increasing sequence rather than from the test.
        assertThat(rows.get(0).getId()).isLessThan(rows.get(1).getId());
        // Both rows carry company 7 from the context and user id 101 and name alice derived from
        // the ticket.
        assertThat(new JdbcTemplate(miscDataSource).queryForList("SELECT id, company_id, create_userid, create_username FROM currency WHERE currency_code = 'SEQ'"))
                .extracting(r -> List.of(r.get("id"), r.get("company_id"), r.get("create_userid"), r.get("create_username")))
                .containsExactlyInAnyOrder(List.of(rows.get(0).getId(), 7L, 101L, "alice"), List.of(rows.get(1).getId(), 7L, 101L, "alice"));
    }
}
