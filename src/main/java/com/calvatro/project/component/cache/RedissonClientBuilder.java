/*
 * Keeps the server list and password given through the chained setters and turns them into a
 * Redisson Config in build(); server must be set before build() is called.
 */
package com.calvatro.project.component.cache;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.util.StringUtils;

/**
 * Builds a RedissonClient for a comma separated list of host:port (redis:// is added where missing):
 * one server gives a single-server client, several a cluster client.
 */
public class RedissonClientBuilder {

    private String server;

    private String password;

    public RedissonClientBuilder server(String server) {
        this.server = server;
        return this;
    }

    public RedissonClientBuilder password(String password) {
        this.password = password;
        return this;
    }

    public RedissonClient build() {
        String[] addresses = StringUtils.commaDelimitedListToStringArray(server);
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = addresses[i].contains("://") ? addresses[i].trim() : "redis://" + addresses[i].trim();
        }
        // A blank password becomes null, so no password is sent.
        String pwd = StringUtils.hasText(password) ? password : null;
        Config config = new Config();
        if (addresses.length == 1) {
            config.useSingleServer().setAddress(addresses[0]).setPassword(pwd);
        } else {
            config.useClusterServers().addNodeAddress(addresses).setPassword(pwd);
        }
        return Redisson.create(config);
    }
}
