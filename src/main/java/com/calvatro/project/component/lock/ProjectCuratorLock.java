/*
 * Spring first sets the address from the environment, afterPropertiesSet then starts the Curator
 * client, and destroy closes it, so tryLock and unlock work only between those steps. A mutex is
 * made on the first use of a key and then kept in the map, so each key reuses one mutex. tryLock
 * does not wait, and unlock of a key never tried does nothing.
 */
package com.calvatro.project.component.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

/**
 * The lock on ZooKeeper through Curator: an InterProcessMutex per key under /project-curator-lock,
 * held by the thread that took it. The servers come from the setting
 * com.calvatro.project.zookeeper.address, as for {@link ProjectZkLock}.
 */
public class ProjectCuratorLock implements IProjectLock, EnvironmentAware, InitializingBean, DisposableBean {

    private static final String ROOT = "/project-curator-lock/";

    private String address;

    private CuratorFramework client;

    private final Map<String, InterProcessMutex> mutexes = new ConcurrentHashMap<>();

    @Override
    public void setEnvironment(Environment environment) {
        this.address = environment.getProperty(ProjectZkLock.ADDRESS_PROPERTY);
    }

    @Override
    public void afterPropertiesSet() {
        Assert.hasText(address, ProjectZkLock.ADDRESS_PROPERTY + " is not set");
        // Retries a failed ZooKeeper operation up to 3 times, starting with a 1000 ms wait that
        // grows with each try.
        client = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
        client.start();
    }

    @Override
    public boolean tryLock(String key) {
        try {
            // A zero wait returns false at once if the lock is held elsewhere; InterProcessMutex
            // is reentrant, so the holding thread may acquire it again and must then release it as
            // many times.
            return mutexes.computeIfAbsent(key, k -> new InterProcessMutex(client, ROOT + k)).acquire(0, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void unlock(String key) {
        InterProcessMutex mutex = mutexes.get(key);
        if (mutex == null) {
            return;
        }
        try {
            mutex.release();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void destroy() {
        if (client != null) {
            client.close();
        }
    }
}
