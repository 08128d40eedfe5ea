package com.calvatro.project.component.lock;

/**
 * A named lock shared by all instances of the application; tryLock does not wait.
 */
public interface IProjectLock {

    /**
     * @return true when the lock of the key was free and is now held, false when it is held elsewhere
     */
    boolean tryLock(String key);

    void unlock(String key);
}
