/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.config;

/**
 * Read-only settings by key.
 */
public interface ConfigContext {

    String get(String key);
}
