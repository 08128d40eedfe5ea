/*
 * Builds small contexts with ApplicationContextRunner from the nested Occ configuration and
 * ProjectLockConfiguration. Properties and filtered class loaders decide which IProjectLock
 * implementation the configuration creates. Each case passes the bean to assertRefusesHeldKey.
 * That method checks the implementation class, then checks that a key held by the test thread is
 * refused to a pool thread and granted once unlocked.
 */
package com.calvatro.project.support.concurrent;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvatro.project.component.lock.IProjectLock;
import com.calvatro.project.component.lock.ProjectCuratorLock;
import com.calvatro.project.component.lock.ProjectRedissonLock;
import com.calvatro.project.component.lock.ProjectZkLock;
import com.calvatro.swift.occ.client.spring.boot.annotation.EnableOccClient;

import java.util.concurrent.CompletableFuture;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

/**
 * Each lock the configuration chooses, on a real Redis (127.0.0.1:6379) or ZooKeeper (in-process
 * server): a held key is refused to another thread, and granted once unlocked.
 */
class ProjectLockConfigurationTest {

    @EnableOccClient
    @Configuration
    static class Occ {
    }

    /**
     * Each test adds properties or a class loader to this runner; each run builds a fresh context.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Occ.class, ProjectLockConfiguration.class);

    @Test
    void redissonLockOnTheServerThatTheNamedSettingHolds() {
        // serverProperty holds the name of another property, lock.redis, and that property holds
        // the Redis address.
        runner.withPropertyValues("com.calvatro.project.redis.serverProperty=lock.redis", "lock.redis=127.0.0.1:6379")
                .run(ctx -> assertRefusesHeldKey(ctx.getBean(IProjectLock.class), ProjectRedissonLock.class));
    }

    @Test
    void curatorLockThenZkLockWithoutRedisson() throws Exception {
        try (TestingServer zk = new TestingServer()) {
            ApplicationContextRunner onZk = runner.withPropertyValues(ProjectZkLock.ADDRESS_PROPERTY + "=" + zk.getConnectString());
            // With Redisson's client class hidden the Curator lock is chosen; hiding Curator's
            // class as well falls back to ProjectZkLock.
            onZk.withClassLoader(new FilteredClassLoader(RedissonClient.class))
                    .run(ctx -> assertRefusesHeldKey(ctx.getBean(IProjectLock.class), ProjectCuratorLock.class));
            onZk.withClassLoader(new FilteredClassLoader(RedissonClient.class, CuratorFramework.class))
                    .run(ctx -> assertRefusesHeldKey(ctx.getBean(IProjectLock.class), ProjectZkLock.class));
        }
    }

    private static void assertRefusesHeldKey(IProjectLock lock, Class<?> kind) {
        assertThat(lock).isInstanceOf(kind);
        String key = "lock:test";
        assertThat(lock.tryLock(key)).isTrue();
        // supplyAsync runs on a common-pool thread, not the test thread, so this attempt competes
        // with the test thread's hold and must fail.
        assertThat(CompletableFuture.supplyAsync(() -> lock.tryLock(key)).join()).isFalse();
        lock.unlock(key);
        // The pool thread both takes and releases the key, so nothing stays held after the check.
        assertThat(CompletableFuture.supplyAsync(() -> {
            boolean granted = lock.tryLock(key);
            lock.unlock(key);
            return granted;
        }).join()).isTrue();
    }
}
