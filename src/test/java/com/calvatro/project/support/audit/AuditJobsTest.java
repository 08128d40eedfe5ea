package com.calvatro.project.support.audit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.audit.AuditServiceStandIn;
import com.calvatro.project.exception.VisibleException;
import com.calvatro.project.support.SupportApplication;
import com.calvatro.project.support.audit.impl.JdbcScriptAuditHandler;
import com.calvatro.project.support.audit.impl.JsonMappingAuditData;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Submission to the audit service stand-in and the result callback, in the started service.
 */
@SpringBootTest(classes = SupportApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class AuditJobsTest {

    static HttpServer auditService;

    @DynamicPropertySource
    static void auditService(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the operating system choose a free port; the registered supplier reads the
        // port that was actually bound.
        auditService = AuditServiceStandIn.start(0);
        registry.add("com.calvatro.project.audit.servicePort", () -> auditService.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        auditService.stop(0);
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    AuditClient auditClient;

    @Autowired
    ConfigurableApplicationContext context;

    @Autowired
    DataSource miscDataSource;

    @Autowired
    DataSource logDataSource;

    JdbcTemplate misc() {
        return new JdbcTemplate(miscDataSource);
    }

    /**
     * Deletes all rows for types 801 to 803 in the three config tables and the log table, then
     * uses REPLACE to put each audit_demo code back to its starting status, so each test starts
     * from the same data.
     */
    void seed() {
        JdbcTemplate misc = misc();
        for (String table : new String[] {"audit_client_config", "audit_data_mapping", "audit_handle_script_config"}) {
            misc.update("DELETE FROM " + table + " WHERE audit_type BETWEEN 801 AND 803");
        }
        new JdbcTemplate(logDataSource).update("DELETE FROM audit_client_log WHERE audit_type BETWEEN 801 AND 803");
        misc.execute("CREATE TABLE IF NOT EXISTS audit_demo (code VARCHAR(32) PRIMARY KEY, status INT NOT NULL)");
        misc.update("REPLACE INTO audit_demo VALUES ('SO-1', 1), ('SKU-1', 0), ('RF-1', 1), ('X-1', 1), ('X-2', 1), ('X-3', 1)");
        // All three types name the beans 'jsonMappingAuditData' and 'jdbcScriptAuditHandler'. Only
        // 801 gets an extra-data script, which builds a title from the audit code: "Order SO-1" at
        // the assertion below.
        for (int type = 801; type <= 803; type++) {
            misc.update("INSERT INTO audit_client_config (audit_type, audit_data, audit_handler, extra_data_script) VALUES (?, 'jsonMappingAuditData', 'jdbcScriptAuditHandler', ?)",
                    type, type == 801 ? "({title: 'Order ' + param.variable.auditCode})" : null);
        }
        // orderCode is renamed to billNo unchanged; qty is read as integer and written as string
        // under goods.quantity, so qty 3 arrives as "3".
        misc.update("INSERT INTO audit_data_mapping (audit_type, from_path, from_type, to_path, to_type) VALUES (801, 'orderCode', NULL, 'billNo', NULL), (801, 'qty', 'integer', 'goods.quantity', 'string')");
        // is_passed 1 scripts run on approval and 0 on rejection, as the callbacks below show; a
        // non-null condition must hold for the script to run.
        String sql = "INSERT INTO audit_handle_script_config (audit_type, is_passed, handle_script, `condition`) VALUES (?, ?, ?, ?)";
        misc.update(sql, 801, 1, "update.table('audit_demo').where('code', '=', '${param.orderCode}').set('status', 2).run()", null);
        // The checks SO-1 = 2 and SKU-1 = 3 after approval require that this script leaves both
        // rows at the values the other scripts give them.
        misc.update(sql, 801, 1, "update.table('audit_demo').isNull('code').or().where('code', '=', '${param.missing}').set('status', 8).run()", null);
        // Runs only when param.qty > 0; the bill has qty 3, so SKU-1 becomes 3.
        misc.update(sql, 801, 1, "update.table('audit_demo').where('code', '=', '${param.sku}', true).set('status', '${param.qty}').run()", "param.qty > 0");
        // A rejection script for 801; the 801 bill is approved, so SO-1 must never reach 9.
        misc.update(sql, 801, 0, "update.table('audit_demo').where('code', '=', '${param.orderCode}', true).set('status', 9).run()", null);
        misc.update(sql, 802, 0, "update.table('audit_demo').where('code', '=', '${param.auditCode}', true).set('status', 9).run()", "param.reason == 'late'");
        misc.update(sql, 803, 1, "update.table('audit_demo').set('status', 2).where('code', 'in', '${param.codes}', true).run()", null);
        // @@in_transaction is the MariaDB system variable that is 1 inside a transaction and 0
        // outside, so X-3 ends at 2 only if this script runs in a transaction.
        misc.update(sql, 803, 1, "update.table('audit_demo').set('status', '@@in_transaction + 1').where('code', '=', 'X-3', true).run()", null);
        // Targets a table that does not exist, so the 803 approval fails at this third script.
        misc.update(sql, 803, 1, "update.table('audit_demo_missing').where('code', '=', 1).set('status', 2).run()", null);
        misc.update(sql, 803, 0, "update.table('audit_demo').where('code', '=', '${param.auditCode}', true).set('status', 9).run()", "param.reason == 'late'");
    }

    /**
     * queryForMap throws unless exactly one row matches, so every call also checks that a type has
     * a single log row.
     */
    Map<String, Object> log(int type) {
        return new JdbcTemplate(logDataSource).queryForMap("SELECT * FROM audit_client_log WHERE audit_type = ?", type);
    }

    int status(String code) {
        return misc().queryForObject("SELECT status FROM audit_demo WHERE code = ?", Integer.class, code);
    }

    /**
     * Sends back the 'variable' object that was stored with the submission, so the callback
     * carries the mapped fields and the audit code.
     */
    String callback(int approvalResult, int type) {
        JSONObject variable = JSON.parseObject((String) log(type).get("audit_data")).getJSONObject("variable");
        return rest.postForObject("/open/audit/callback", Map.of("approvalResult", approvalResult, "userBillInfo", variable), String.class);
    }

    @Test
    void submitTwoTypesRefuseRepeatThenPassAndReject(CapturedOutput output) throws Exception {
        seed();
        // other beans of the same types: the configured names still choose
        DefaultListableBeanFactory beans = (DefaultListableBeanFactory) context.getBeanFactory();
        beans.registerSingleton("otherAuditData", new JsonMappingAuditData());
        beans.registerSingleton("otherAuditHandler", new JdbcScriptAuditHandler());
        List<ApplicationEvent> events = new ArrayList<>();
        // PayloadApplicationEvent wraps arbitrary published objects and is left out; only event
        // classes whose names start with "Audit" are kept.
        context.addApplicationListener(event -> {
            if (!(event instanceof PayloadApplicationEvent) && event.getClass().getSimpleName().startsWith("Audit")) {
                events.add(event);
            }
        });
        try {
            // The user ticket is set only for the first submission and cleared before the second,
            // so the captured log should show ut on one request path only.
            SystemContext.put(SystemContext.USER_TICKET, "ut-alice");
            auditClient.audit(801, "SO-1", Map.of("orderCode", "SO-1", "sku", "SKU-1", "qty", 3));
            SystemContext.clean();
            auditClient.audit(802, "RF-1", Map.of("reason", "late"));
            // the caller's ticket goes with its own submission only
            assertThat(output).contains("submission /approval/submit?ut=ut-alice -> ", "submission /approval/submit -> ");
            // A second 801 submission for SO-1 while the first is still pending (audit_status 0)
            // must be refused.
            assertThatThrownBy(() -> auditClient.audit(801, "SO-1", Map.of("orderCode", "SO-1")))
                    .isInstanceOf(VisibleException.class);

            Map<String, Object> order = log(801);
            assertThat(order.get("audit_status")).isEqualTo(0);
            assertThat((String) order.get("audit_ref_id")).startsWith("proc-").isNotEqualTo(log(802).get("audit_ref_id"));
            JSONObject sent = JSON.parseObject((String) order.get("audit_data"));
            assertThat(sent.getInteger("type")).isEqualTo(801);
            assertThat(sent.getJSONObject("variable")).containsEntry("billNo", "SO-1").containsEntry("auditCode", "SO-1")
                    .containsEntry("title", "Order SO-1").doesNotContainKey("orderCode");
            assertThat(sent.getJSONObject("variable").getJSONObject("goods")).containsEntry("quantity", "3");

            // approvalResult 1 approves: both 801 approval scripts take effect and the log status
            // becomes 1.
            assertThat(callback(1, 801)).contains("\"code\":\"0\"");
            assertThat(status("SO-1")).isEqualTo(2);
            assertThat(status("SKU-1")).isEqualTo(3);
            assertThat(log(801)).containsEntry("audit_status", 1);

            // approvalResult 2 rejects, and reason 'late' satisfies the 802 rejection condition,
            // so RF-1 becomes 9 and the log status 2.
            assertThat(callback(2, 802)).contains("\"code\":\"0\"");
            assertThat(status("RF-1")).isEqualTo(9);
            assertThat(log(802)).containsEntry("audit_status", 2);
            // Each event's source is the audit code, and the two must arrive in callback order.
            assertThat(events).extracting(e -> e.getClass().getSimpleName() + " " + e.getSource())
                    .containsExactly("AuditPassedEvent SO-1", "AuditRejectedEvent RF-1");
        } finally {
            // Removed in finally because the application context is cached and shared with other
            // test classes.
            beans.destroySingleton("otherAuditData");
            beans.destroySingleton("otherAuditHandler");
        }
    }

    @Test
    void eachScriptCommitsAndCallbacksWithNoScriptEndTheirTransaction() {
        seed();
        // No submission happens in this test; the bill itself names type 803 and code X-1. Its
        // reason 'other' fails the 803 rejection condition.
        Map<String, Object> bill = Map.of("auditType", 803, "auditCode", "X-1", "codes", List.of("X-1", "X-2"), "reason", "other");

        // the third script fails: the two before it stay committed, each in its own transaction
        assertThat(rest.postForObject("/open/audit/callback", Map.of("approvalResult", 1, "userBillInfo", bill), String.class)).contains("\"code\":\"-1\"");
        // X-1 and X-2 are set by the 'in' script and X-3 by the @@in_transaction script: 0 + 1
        // outside a transaction, 1 + 1 inside one.
        assertThat(List.of(status("X-1"), status("X-2"), status("X-3"))).containsExactly(2, 2, 2);

        // no condition holds: nothing runs, and no callback keeps a connection
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            for (int i = 0; i < 12; i++) {
                assertThat(rest.postForObject("/open/audit/callback", Map.of("approvalResult", 2, "userBillInfo", bill), String.class)).contains("\"code\":\"0\"");
            }
        });
        // X-1 keeps the 2 from the approval, so the rejection script did not run.
        assertThat(status("X-1")).isEqualTo(2);
    }
}
