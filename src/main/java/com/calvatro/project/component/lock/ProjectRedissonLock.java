package com.calvatro.project.component.lock;

import org.redisson.api.RedissonClient;

/**
 * The lock on Redis: a Redisson RLock per key, held by the thread that took it.
 */
public class ProjectRedissonLock implements IProjectLock {

    private final RedissonClient redissonClient;

    public ProjectRedissonLock(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    @Override
    public boolean tryLock(String key) {
        return redissonClient.getLock(key).tryLock();
    }

    @Override
    public void unlock(String key) {
        redissonClient.getLock(key).unlock();
    }
}
