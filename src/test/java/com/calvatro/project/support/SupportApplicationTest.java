/*
 * Starts the full application on a random port against MariaDB and asks the server for its time
 * over HTTP.
 */
package com.calvatro.project.support;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The whole context as the start class builds it, on MariaDB.
 */
@SpringBootTest(classes = SupportApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SupportApplicationTest {

    @Autowired
    TestRestTemplate rest;

    @Test
    void serverTime() {
        JSONObject time = JSONObject.parseObject(rest.getForObject("/public/server/getTime", String.class));
        assertThat(time.getString("code")).isEqualTo("0");
        // The returned time may differ from the test's clock by up to 60 000 ms, which covers
        // request latency and small clock skew.
        assertThat(time.getDate("data")).isCloseTo(new java.util.Date(), 60_000);
    }
}
