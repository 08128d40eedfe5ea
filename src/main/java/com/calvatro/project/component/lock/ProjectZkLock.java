/*
 * Connects in afterPropertiesSet, waiting up to 30 seconds for the session, and creates the
 * persistent root node if it is absent. tryLock then creates an ephemeral child per key, and
 * unlock deletes it. heldKeys records the keys this instance created, so unlock only deletes its
 * own nodes, from whichever thread calls it. ZooKeeper deletes ephemeral nodes when the session
 * ends, which releases the locks of an instance that stops. A second tryLock of a key held here
 * returns false, even in the same thread.
 */
package com.calvatro.project.component.lock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;

/**
 * The lock on ZooKeeper with its own client: a key is held while its ephemeral node
 * /project-lock/{key} exists. The servers (host:port, comma separated) come from the setting
 * com.calvatro.project.zookeeper.address.
 */
public class ProjectZkLock implements IProjectLock, EnvironmentAware, InitializingBean, DisposableBean {

    public static final String ADDRESS_PROPERTY = "com.calvatro.project.zookeeper.address";

    private static final String ROOT = "/project-lock";

    private String address;

    private ZooKeeper zooKeeper;

    private final Set<String> heldKeys = ConcurrentHashMap.newKeySet();

    @Override
    public void setEnvironment(Environment environment) {
        this.address = environment.getProperty(ADDRESS_PROPERTY);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.hasText(address, ADDRESS_PROPERTY + " is not set");
        CountDownLatch connected = new CountDownLatch(1);
        // 30000 is the session timeout in ms; the watcher opens the latch only on SyncConnected.
        zooKeeper = new ZooKeeper(address, 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        // Fails startup with IllegalStateException if the client is not connected within 30
        // seconds.
        Assert.state(connected.await(30, TimeUnit.SECONDS), "ZooKeeper " + address + " is not reachable");
        try {
            zooKeeper.create(ROOT, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // made by another instance
        }
    }

    @Override
    public boolean tryLock(String key) {
        try {
            // A key containing '/' names a deeper path whose parent must exist, or create fails
            // with a KeeperException, which is rethrown as IllegalStateException.
            zooKeeper.create(ROOT + "/" + key, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            heldKeys.add(key);
            return true;
        } catch (KeeperException.NodeExistsException e) {
            return false;
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void unlock(String key) {
        if (!heldKeys.remove(key)) {
            return;
        }
        try {
            // Version -1 deletes the node whatever its version.
            zooKeeper.delete(ROOT + "/" + key, -1);
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void destroy() throws Exception {
        if (zooKeeper != null) {
            zooKeeper.close();
        }
    }
}
