/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.config;

import java.util.Properties;

public class PropertiesConfigContext implements ConfigContext {

    private final Properties properties;

    public PropertiesConfigContext(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String get(String key) {
        return properties.getProperty(key);
    }
}
