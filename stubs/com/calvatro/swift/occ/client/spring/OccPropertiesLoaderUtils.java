/*
 * Stand-in for the maker's config-centre client, written from its callers in this project: values
 * come from the Spring Environment of the application, taken when a configuration carrying
 * @EnableOccClient is read. occ.namespace names the namespace.
 */
package com.calvatro.swift.occ.client.spring;

import java.util.Properties;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;

public class OccPropertiesLoaderUtils {

    private static volatile Environment environment;

    private OccPropertiesLoaderUtils() {
    }

    public static String getNamespace() {
        return getStringValue("occ.namespace");
    }

    public static String getStringValue(String key) {
        return environment != null ? environment.getProperty(key) : null;
    }

    public static Object getValue(String key) {
        return getStringValue(key);
    }

    /**
     * All properties, or null while no configuration has enabled the client.
     */
    public static Properties getAll() {
        if (!(environment instanceof ConfigurableEnvironment)) {
            return null;
        }
        Properties all = new Properties();
        ((ConfigurableEnvironment) environment).getPropertySources().forEach(source -> {
            if (source instanceof EnumerablePropertySource) {
                for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
                    String value = environment.getProperty(name);
                    if (value != null) {
                        all.putIfAbsent(name, value);
                    }
                }
            }
        });
        return all;
    }

    public static class Registrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

        @Override
        public void setEnvironment(Environment env) {
            environment = env;
        }
    }
}
