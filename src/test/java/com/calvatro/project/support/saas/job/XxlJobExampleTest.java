/*
 * Starts the service with EnableProjectXxlJob and a DemoJob handler, and lets an in-test admin
 * trigger runs and collect their results over the executor protocol with token demo-token. The
 * admin is created in DynamicPropertySource before the context starts, so the executor registers
 * with its address. Before each test, companies 901 and 902 are seeded in domain_info, the
 * service's memory cache is cleared and the test waits for the executor to register. DemoJob
 * writes one row per company run, which the tests read to check per-company runs, lock skipping,
 * rollback and sharding.
 */
package com.calvatro.project.support.saas.job;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.verify;

import com.calvatro.project.support.SupportApplication;
import com.calvatro.project.support.session.SessionHelper;
import com.xxl.job.admin.XxlJobAdminStandIn;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.JobHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * A short application with @EnableProjectXxlJob and one XxlJobHandler, on MariaDB and Redis, run by
 * the admin stand-in over the executor's protocol.
 */
@SpringBootTest(classes = {SupportApplication.class, XxlJobExampleTest.ExampleApplication.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"server.servlet.context-path=/demo", "xxl.job.ip=127.0.0.1", "xxl.job.logPath=target/xxl-job",
                "cache.servers=127.0.0.1:6379", "xxl.job.accessToken=demo-token"})
class XxlJobExampleTest {

    static XxlJobAdminStandIn admin;

    @DynamicPropertySource
    static void adminAddress(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the admin take a free port; getAddress is passed as a supplier and read when
        // the context asks for it.
        admin = new XxlJobAdminStandIn(0, "demo-token");
        registry.add("xxl.job.adminAddresses", admin::getAddress);
    }

    @EnableProjectXxlJob
    @Configuration
    static class ExampleApplication {

        @Bean
        DemoJob demoJob() {
            return new DemoJob();
        }
    }

    /** Writes a row per company; "...hold" waits on the first company, "...fail" throws for company 902. */
    @JobHandler("demoJob")
    static class DemoJob extends XxlJobHandler<String> {

        /**
         * Shared by the class and one-shot: once counted down they stay open, so later hold runs
         * do not wait.
         */
        static CountDownLatch entered = new CountDownLatch(1);
        static CountDownLatch release = new CountDownLatch(1);

        @Resource
        DataSource miscDataSource;
        @Resource
        PlatformTransactionManager miscTransactionManager;

        @Override
        protected void doExecuteOnCompanyId(Long companyId, String param, int modTotal, int modIndex) throws Exception {
            // session_company_id records the company the session holds during the run, to compare
            // with the company being run; shard is written as index/total, e.g. 0/2.
            new JdbcTemplate(miscDataSource).update("INSERT INTO demo_job_run(param, company_id, session_company_id, shard) VALUES (?, ?, ?, ?)",
                    param, companyId, SessionHelper.getCompanyId(), modIndex + "/" + modTotal);
            if (param.endsWith("hold")) {
                entered.countDown();
                release.await(30, TimeUnit.SECONDS);
            }
            // The row for 902 is already inserted when this throws, so it only disappears if the
            // handler's transaction rolls back.
            if (param.endsWith("fail") && companyId == 902) {
                throw new IllegalStateException("company 902 failed");
            }
        }

        @Override
        protected String parseParam(String param) {
            return param;
        }

        @Override
        public PlatformTransactionManager getTransactionManager() {
            return miscTransactionManager;
        }
    }

    @Autowired
    DataSource miscDataSource;

    @Autowired
    TestRestTemplate rest;

    // A spy on the real supplier, so the shard arguments it receives can be verified.
    @SpyBean
    IXxlJobCompanyIdSupplier companyIdSupplier;

    JdbcTemplate jdbc;

    String app;

    @BeforeEach
    void twoCompaniesAndTheExecutor() throws Exception {
        jdbc = new JdbcTemplate(miscDataSource);
        jdbc.execute("CREATE TABLE IF NOT EXISTS demo_job_run(param VARCHAR(64), company_id BIGINT, session_company_id BIGINT, shard VARCHAR(8))");
        jdbc.update("DELETE FROM demo_job_run");
        jdbc.update("DELETE FROM domain_info WHERE company_id IN (901, 902)");
        jdbc.update("INSERT INTO domain_info(access_domain, company_id, is_deleted) VALUES ('a.job.test', 901, 0), ('b.job.test', 902, 0)");
        // Cleared after reseeding so reads cached before it do not outlive the new domain_info
        // rows.
        rest.getForObject("/public/cache/clearMemory", String.class);
        app = admin.awaitExecutor(null, 20000);
        assertThat(app).startsWith("demo");
    }

    @Test
    void runsOncePerCompanyAndSkipsWhileTheLockIsHeld() throws Exception {
        assertThat(admin.trigger(app, 1, 1, "demoJob", "demo-hold", 0, 1).getCode()).isEqualTo(ReturnT.SUCCESS_CODE);
        // The first run is now blocked inside its first company while holding the lock.
        assertThat(DemoJob.entered.await(20, TimeUnit.SECONDS)).isTrue();
        // another job on the same handler and param, while the first holds the lock
        admin.trigger(app, 2, 2, "demoJob", "demo-hold", 0, 1);
        // Same handler and param, so the second run gives up with this message instead of running
        // any company.
        assertThat(admin.awaitResult(2, 20000).getMsg()).isEqualTo("DemoJob is not run for acquire lock failed");
        DemoJob.release.countDown();
        assertThat(admin.awaitResult(1, 20000).getMsg()).isEqualTo("DemoJob is ok");

        // Rows whose session company matches their company equal the active companies, each
        // exactly once, so the first run covered every company and the skipped run wrote nothing.
        assertThat(jdbc.queryForList("SELECT company_id FROM demo_job_run WHERE session_company_id = company_id", Long.class))
                .containsExactlyInAnyOrderElementsOf(jdbc.queryForList("SELECT DISTINCT company_id FROM domain_info WHERE is_deleted = 0 AND company_id IS NOT NULL", Long.class))
                .contains(901L, 902L);
    }

    @Test
    void failingCompanyIsRolledBack() throws Exception {
        admin.trigger(app, 3, 3, "demoJob", "demo-fail", 0, 1);
        // the scheduler is told of the failure
        assertThat(admin.awaitResult(3, 20000)).extracting("code", "msg").containsExactly(ReturnT.FAIL_CODE, "company 902 failed");
        // The row for 902 was inserted before the throw and is gone after the failed run.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM demo_job_run WHERE company_id = 902", Integer.class)).isZero();
    }

    @Test
    void eachShardOfABroadcastRunsEveryCompanyWithItsShard() throws Exception {
        // Shard index 0 and 1 of a total of 2; each run still covers both companies, writing its
        // shard beside each.
        admin.trigger(app, 4, 4, "demoJob", "demo-shard", 0, 2);
        admin.trigger(app, 5, 5, "demoJob", "demo-shard", 1, 2);
        assertThat(admin.awaitResult(4, 20000).getMsg()).isEqualTo("DemoJob is ok");
        assertThat(admin.awaitResult(5, 20000).getMsg()).isEqualTo("DemoJob is ok");
        assertThat(jdbc.queryForList("SELECT CONCAT(company_id, '@', shard) FROM demo_job_run WHERE company_id IN (901, 902)", String.class))
                .containsExactlyInAnyOrder("901@0/2", "902@0/2", "901@1/2", "902@1/2");
        // the supplier is told the shard total and index
        verify(companyIdSupplier).getCompanyIds(2, 0);
        verify(companyIdSupplier).getCompanyIds(2, 1);
    }
}
