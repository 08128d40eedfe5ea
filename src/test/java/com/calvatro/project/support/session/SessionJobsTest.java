/*
 * Starts the whole service on a random port with a single Tomcat thread, plus a Probe controller
 * that reports what SessionHelper and LocaleContextHolder see. The tests drive it through
 * TestRestTemplate with ut, companyId and locale headers. A loopback CRM server is started first
 * so that its port can be written into crm.url. Because one thread serves every request, session
 * state left behind by a request would show up in the next one, and the anonymous calls made after
 * signed-in ones check for that. Other tests decorate executors directly, run TransactionBox
 * against the misc data source, or read the captured log output.
 */
package com.calvatro.project.support.session;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSONObject;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.crm.CrmServer;
import com.calvatro.project.support.SupportApplication;
import com.calvatro.project.support.async.CompanyIdRun;
import com.calvatro.project.support.async.CompanyTaskDecorator;
import com.calvatro.project.support.async.IRun;
import com.calvatro.project.support.async.ProjectTaskDecorator;
import com.calvatro.project.support.config.http.CrmHttpClient;
import com.calvatro.project.support.transaction.TransactionBox;
import com.calvatro.project.support.transaction.TransactionRun;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The session, filter, async, transaction and CRM jobs in the started service, one Tomcat thread,
 * driven by HTTP requests of tickets of stubs/user-client/users.json.
 */
@SpringBootTest(classes = {SupportApplication.class, SessionJobsTest.Probe.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"server.tomcat.threads.max=1", "logging.level.com.calvatro.project.support.session.DebuggerFilter=DEBUG"})
@ExtendWith(OutputCaptureExtension.class)
class SessionJobsTest {

    // This is started inside crmUrl, which Spring calls while it builds the context, so the server
    // is running before crm.url is resolved. It is stopped once, after all tests.
    static HttpServer crm;

    @Autowired
    TestRestTemplate rest;

    @Resource
    PlatformTransactionManager miscTransactionManager;

    @Resource
    DataSource miscDataSource;

    @DynamicPropertySource
    static void crmUrl(DynamicPropertyRegistry registry) throws Exception {
        crm = CrmServer.start(0);
        // Port 0 lets the system choose a free port, which is then read back for the URL. The crm
        // test expects member/get to arrive under this base as /crm/member/get.
        registry.add("crm.url", () -> "http://127.0.0.1:" + crm.getAddress().getPort() + "/crm/");
    }

    @AfterAll
    static void stopCrm() {
        crm.stop(0);
    }

    // Takes a snapshot of the session of whichever thread calls it, whether a request thread or a
    // worker. LinkedHashMap accepts null values, and the assertions on anonymous sessions rely on
    // those nulls.
    static Map<String, Object> session() {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("user", SessionHelper.getUsername());
        session.put("companyId", SessionHelper.getCompanyId());
        session.put("merchantIds", SessionHelper.getMerchantIds());
        session.put("customerIds", SessionHelper.getCustomerIds());
        session.put("locale", LocaleContextHolder.getLocale().toString());
        return session;
    }

    @RestController
    static class Probe {
        /**
         * This executor is static and shared by all tests. Its SessionTaskDecorator is expected to
         * carry the submitting thread's session to the worker and leave the worker empty
         * afterwards.
         */
        static final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

        static {
            executor.setTaskDecorator(new SessionTaskDecorator());
            executor.initialize();
        }

        @Resource
        CrmHttpClient crmHttpClient;

        @RequestMapping({"/probe/session", "/open/probe/session"})
        Map<String, Object> session(Locale locale) {
            Map<String, Object> session = SessionJobsTest.session();
            session.put("resolved", locale.toString());
            return session;
        }

        @RequestMapping({"/probe/echo", "/open/probe/echo"})
        String echo(@RequestParam String x, @RequestBody String body) {
            return x + " " + body;
        }

        @RequestMapping("/probe/fail")
        void fail() {
            // The exception is thrown while bob's session is active. The anonymous call after it
            // checks that the single Tomcat thread is left with nothing of bob.
            throw new IllegalStateException("failed for " + SessionHelper.getUsername());
        }

        @RequestMapping("/probe/async")
        Map<String, Object> async() throws Exception {
            // The request thread waits for the worker, so the session read on the worker comes
            // back in this response.
            return executor.submit(SessionJobsTest::session).get();
        }

        @RequestMapping("/probe/crm")
        Object crm(@RequestBody Map<String, Object> data) {
            // The reply is whatever the CRM server echoes, or null when the company's switch is
            // off.
            return crmHttpClient.postForObject("member/get", data);
        }
    }

    // Sets each header only when it is not null, always posts JSON, and parses the reply with
    // fastjson.
    JSONObject call(String uri, String ut, Long companyId, String locale, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (ut != null) {
            headers.set("ut", ut);
        }
        if (companyId != null) {
            headers.set("companyId", companyId.toString());
        }
        if (locale != null) {
            headers.set("locale", locale);
        }
        headers.setContentType(MediaType.APPLICATION_JSON);
        // TestRestTemplate does not throw on 4xx or 5xx replies. An error therefore arrives as
        // Spring Boot's JSON error body, which is why the tests look for status 500.
        String json = rest.exchange(uri, HttpMethod.POST, new HttpEntity<>(body, headers), String.class).getBody();
        return JSONObject.parseObject(json);
    }

    @Test
    void sessionOfEachRequestAndNothingAfterIt() {
        JSONObject alice = call("/probe/session", "ut-alice", 51L, "en_US", null);
        assertThat(alice).containsEntry("user", "alice").containsEntry("companyId", 51).containsEntry("locale", "en_US").containsEntry("resolved", "en_US");
        assertThat(alice.getJSONArray("merchantIds")).containsExactly(11, 12);
        JSONObject carol = call("/probe/session", "ut-carol", 52L, null, null);
        // carol's session has merchant ids null and customer ids 31 and 32. With no locale header,
        // the resolved locale is zh_CN.
        assertThat(carol).containsEntry("user", "carol").containsEntry("companyId", 52).containsEntry("resolved", "zh_CN").containsEntry("merchantIds", null);
        assertThat(carol.getJSONArray("customerIds")).containsExactly(31, 32);
        // /open/** is excluded: the id filters are off there (disable*Ids default true)
        JSONObject open = call("/open/probe/session", "ut-alice", 51L, null, null);
        assertThat(open).containsEntry("user", "alice").containsEntry("merchantIds", null);
        // The hyphen form en-US is expected to end in a 500, unlike en_US above.
        assertThat(call("/probe/session", "ut-alice", 51L, "en-US", null)).containsEntry("status", 500);

        assertThat(call("/probe/fail", "ut-bob", 52L, null, null)).containsEntry("status", 500);
        // This anonymous call follows bob's failing request on the one Tomcat thread, and it must
        // find no user and no company.
        assertThat(call("/probe/session", null, null, null, null)).containsEntry("user", null).containsEntry("companyId", null).containsEntry("resolved", "zh_CN");
    }

    @Test
    void sessionCarriedToWorkerThreads() throws Exception {
        // The locale travels to the worker along with the user and the company.
        assertThat(call("/probe/async", "ut-bob", 52L, "en_US", null)).containsEntry("user", "bob").containsEntry("companyId", 52).containsEntry("locale", "en_US");
        // the worker was cleared after bob's task: a caller without a session gives it none
        assertThat(Probe.executor.submit(SessionJobsTest::session).get()).containsEntry("user", null).containsEntry("companyId", null);

        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The composite decorator combines three IRun parts. The task below is expected to see all
        // three: the company, the session user and a transaction from miscTransactionManager.
        executor.setTaskDecorator(new ProjectTaskDecorator(Arrays.<IRun>asList(new CompanyIdRun(), new SessionRun(), new TransactionRun(miscTransactionManager))));
        executor.initialize();
        // The context is set on the JUnit thread itself, not through a request, so the finally
        // block must clean it or it would stay for later tests.
        SystemContext.put(SystemContext.USER_TICKET, "ut-alice");
        SystemContext.setCompanyId(51L);
        try {
            Map<String, Object> seen = executor.submit(() -> {
                Map<String, Object> session = session();
                session.put("tx", TransactionSynchronizationManager.isActualTransactionActive());
                return session;
            }).get();
            // Here companyId is the Long 51L because the map never leaves Java; over HTTP the same
            // value parses back as the Integer 51.
            assertThat(seen).containsEntry("user", "alice").containsEntry("companyId", 51L).containsEntry("tx", true);
            // the company alone
            Map<String, Object> company = new LinkedHashMap<>();
            // CompanyTaskDecorator on its own is expected to carry company 51 but no user ticket,
            // so the worker sees no user.
            Thread worker = new Thread(new CompanyTaskDecorator().decorate(() -> company.putAll(session())));
            worker.start();
            worker.join();
            assertThat(company).containsEntry("user", null).containsEntry("companyId", 51L);
        } finally {
            SystemContext.clean();
            executor.shutdown();
        }
    }

    @Test
    void transactionBoxCommitsUnlessMarkedRollbackOnly() {
        JdbcTemplate jdbc = new JdbcTemplate(miscDataSource);
        // Company 59 marks the rows of this test only. They are deleted first, so the final query
        // sees only this run's rows.
        String insert = "INSERT INTO switch_config(type, `key`, `on`, company_id) VALUES (1, ?, 1, 59)";
        jdbc.update("DELETE FROM switch_config WHERE company_id = 59");
        TransactionBox box = new TransactionBox(miscTransactionManager);
        // In this form the extra argument tx.kept is handed to the work as key, and the insert is
        // expected to commit.
        box.run(key -> {
            jdbc.update(insert, key);
        }, "tx.kept");
        box.run(() -> {
            jdbc.update(insert, "tx.dropped");
            // An inner TransactionTemplate joins the box's transaction under the default REQUIRED
            // propagation. So setRollbackOnly marks the outer transaction, and the box is expected
            // to roll back tx.dropped without throwing.
            new TransactionTemplate(miscTransactionManager).executeWithoutResult(status -> status.setRollbackOnly());
            return null;
        });
        // work that throws is rolled back
        assertThatThrownBy(() -> box.run(() -> {
            jdbc.update(insert, "tx.thrown");
            throw new IllegalStateException();
        })).isInstanceOf(IllegalStateException.class);
        // Of the three inserts, only the committed one remains.
        assertThat(jdbc.queryForList("SELECT `key` FROM switch_config WHERE company_id = 59 ORDER BY id", String.class)).containsExactly("tx.kept");
    }

    @Test
    void debugLogAndXssCleaning(CapturedOutput output) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body holds a script element, an img with onerror, a b with onclick, and a plain
        // key=value that must come through unchanged.
        String body = "{\"name\":\"<script>alert(1)</script>ann\",\"img\":\"<img src='x' onerror=alert(1)>\",\"b\":\"<b onclick =go()>\",\"q\":\"condition=ok\"}";
        HttpEntity<String> request = new HttpEntity<>(body, headers);
        // The URL-encoded script in x arrives decoded and is expected to be removed whole, leaving
        // bob. On img and b, src='x' and the handler names with their = signs are removed, while
        // alert(1) and go() stay as text.
        String cleaned = rest.postForObject("/probe/echo?x={x}", request, String.class, "%3Cscript%3Ealert(2)%3C/script%3Ebob");
        assertThat(cleaned).isEqualTo("bob {\"name\":\"ann\",\"img\":\"<img  alert(1)>\",\"b\":\"<b go()>\",\"q\":\"condition=ok\"}");
        // Under /open/ neither the parameter nor the body is changed.
        assertThat(rest.postForObject("/open/probe/echo?x={x}", request, String.class, "<script>x</script>")).isEqualTo("<script>x</script> " + body);

        // DebuggerFilter is set to DEBUG in the test properties, so the log holds the raw request
        // body as well as the cleaned response.
        assertThat(output).contains("===> request\nPOST http://localhost:", "/probe/echo?x=", body, "<=== response\nStatus: 200", cleaned);
        // a Content-Type the log cannot read: the answer still reaches the client
        HttpRequest getTime = HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/public/server/getTime")).header("Content-Type", "application/json;").build();
        assertThat(HttpClient.newHttpClient().send(getTime, HttpResponse.BodyHandlers.ofString()).body()).contains("\"code\":\"0\"");
    }

    @Test
    void crmCalledWhileItsSwitchIsOn() {
        // alice turns the switch on for company 51; the row carries her company and user
        assertThat(call("/public/switcher/add?type=1", "ut-alice", 51L, null, "{\"crm.switch\":1}")).containsEntry("code", "0");
        // The row's company, user id 101 and name are expected to come from alice's session, not
        // from the request body.
        assertThat(new JdbcTemplate(miscDataSource).queryForMap("SELECT company_id, create_userid, create_username FROM switch_config WHERE `key` = 'crm.switch' ORDER BY id DESC LIMIT 1"))
                .containsEntry("company_id", 51L).containsEntry("create_userid", 101L).containsEntry("create_username", "alice");

        JSONObject sent = call("/probe/crm", "ut-alice", 51L, null, "{\"q\":1}");
        // The CRM server echoes the path, headers and body, so this shows that the ticket and the
        // company were forwarded from the session.
        assertThat(sent).containsEntry("path", "/crm/member/get").containsEntry("ut", "ut-alice").containsEntry("companyId", "51");
        assertThat(sent.getJSONObject("body")).containsEntry("q", 1);
        // off for company 52: nothing sent, null back
        assertThat(call("/probe/crm", "ut-bob", 52L, null, "{\"q\":1}")).isNull();
        // no ticket: the CRM refuses, the client raises
        assertThat(call("/probe/crm", null, 51L, null, "{\"q\":1}")).containsEntry("status", 500);
    }
}
