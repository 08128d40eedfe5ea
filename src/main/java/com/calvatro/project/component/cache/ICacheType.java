package com.calvatro.project.component.cache;

/**
 * A named cache of the project: cacheName is the Spring cache name, memory says the values live in
 * this JVM, distributed says they are shared by the instances of the service.
 */
public interface ICacheType {

    String getCacheName();

    boolean isMemory();

    boolean isDistributed();
}
