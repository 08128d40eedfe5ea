/*
 * Supplies the application's IProjectLock bean unless one is already defined, choosing among a
 * Redisson-backed lock, a Curator lock and a plain ZooKeeper lock. Each nested configuration
 * carries the same missing-bean condition, so once one of them registers a lock the others are
 * skipped. The Order values 1000 to 1002 rank them.
 */
package com.calvatro.project.support.concurrent;

import com.calvatro.project.component.lock.IProjectLock;
import com.calvatro.project.component.lock.ProjectCuratorLock;
import com.calvatro.project.component.lock.ProjectRedissonLock;
import com.calvatro.project.component.lock.ProjectZkLock;
import com.calvatro.project.support.cache.RedissonConfiguration;

import org.apache.curator.framework.CuratorFramework;
import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;

@ConditionalOnMissingBean(IProjectLock.class)
@Configuration
public class ProjectLockConfiguration {

    //按以下顺序加载顺序加载锁
    // 1.redis
    // 2.curator
    // 3.原生zk

    @ConditionalOnMissingBean(IProjectLock.class)
    @Import(RedissonConfiguration.class)
    @ConditionalOnClass({RedissonClient.class})
    @Configuration
    @Order(1000)
    public class RedissonLockConfiguration{

        // Needs a RedissonClient bean, which the imported RedissonConfiguration may provide.
        // Without one, this configuration yields no lock and the Curator option is considered.
        @ConditionalOnBean(type = "org.redisson.api.RedissonClient")
        @Bean
        public IProjectLock projectRedissonLock(RedissonClient redissonClient) throws Exception {
            return new ProjectRedissonLock(redissonClient);
        }
    }

    /**
     * Taken only when CuratorFramework is on the classpath; its lock is built with no arguments.
     */
    @ConditionalOnMissingBean(IProjectLock.class)
    @ConditionalOnClass({CuratorFramework.class})
    @Configuration
    @Order(1001)
    public class CuratorLockConfiguration{

        @Bean
        public IProjectLock projectCuratorLock() throws Exception {
            return new ProjectCuratorLock();
        }
    }

    /**
     * Has no class or bean condition, so it is the fallback whenever neither earlier option
     * produced a lock.
     */
    @ConditionalOnMissingBean(IProjectLock.class)
    @Configuration
    @Order(1002)
    public class ZkLockConfiguration{

        @Bean
        public IProjectLock projectZkLock() throws Exception {
            return new ProjectZkLock();
        }
    }
}
