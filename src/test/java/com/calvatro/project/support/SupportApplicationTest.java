package com.calvatro.project.support;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;

/**
 * The whole context as the start class builds it, on MariaDB.
 */
@SpringBootTest(classes = SupportApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SupportApplicationTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    DataSource miscDataSource;

    @Test
    void serverTimeAndCompanyOfTheHost() {
        new JdbcTemplate(miscDataSource).update("INSERT INTO domain_info(access_domain, company_id, is_deleted) VALUES ('start.test', 7, 0)");
        rest.getForObject("/public/cache/clearMemory", String.class);

        JSONObject time = JSONObject.parseObject(rest.getForObject("/public/server/getTime", String.class));
        assertThat(time.getString("code")).isEqualTo("0");
        assertThat(time.getDate("data")).isCloseTo(new java.util.Date(), 60_000);

        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.HOST, "start.test");
        String company = rest.exchange("/public/server/getCompanyId", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        assertThat(JSONObject.parseObject(company).getLong("data")).isEqualTo(7L);
    }
}
