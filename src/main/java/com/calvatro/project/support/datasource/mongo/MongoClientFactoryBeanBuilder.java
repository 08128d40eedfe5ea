/*
 * Turns MongoClientConfigProperties into a Spring MongoClientFactoryBean. The address string
 * becomes either replica-set seeds or one host and port, the username, dbname and password become
 * one credential, and the pool and timeout values become the client options. Each build call reads
 * the properties again and returns a new bean.
 */
package com.calvatro.project.support.datasource.mongo;

import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import org.springframework.data.mongodb.core.MongoClientFactoryBean;

public class MongoClientFactoryBeanBuilder {

    private MongoClientConfigProperties props;

    public MongoClientFactoryBeanBuilder(MongoClientConfigProperties props) {
        this.props = props;
    }

    public MongoClientFactoryBean build() {
        MongoClientFactoryBean bean = new MongoClientFactoryBean();
        String address = props.getAddress();
        // Entries may be separated by comma or semicolon; "h1:27017,h2:27017" gives two replica
        // set seeds.
        // An unset address gives no entries, so the default host and port of getHost and getPort
        // are used.
        String[] hosts = address != null ? address.split("[,;]") : new String[0];
        // A single entry takes the else branch with the whole address, so "h1:27017" gives host h1
        // and port 27017.
        if (hosts.length > 1) {
            ServerAddress[] addresses = new ServerAddress[hosts.length];
            int idx = 0;
            for (String item : hosts) {
                addresses[idx++] = new ServerAddress(getHost(item), getPort(item));
            }
            bean.setReplicaSetSeeds(addresses);
        } else {
            bean.setHost(getHost(address));
            bean.setPort(getPort(address));
        }
        // The credential is created against dbname; the password must be set, because toCharArray
        // is called on it.
        bean.setCredentials(new MongoCredential[]{MongoCredential.createCredential(props.getUsername(), props.getDbname(), props.getPassword().toCharArray())});

        // Connections per host, the blocking-thread multiplier, connect timeout, max wait and
        // socket timeout come straight from the properties.
        MongoClientOptions options = MongoClientOptions.builder().connectionsPerHost(props.getConnectionsPerHost()).threadsAllowedToBlockForConnectionMultiplier(props.getThreadsAllowedToBlockForConnectionMultiplier()).connectTimeout(props.getConnectTimeout()).maxWaitTime(props.getMaxWaitTime()).socketTimeout(props.getSocketTimeout()).build();
        bean.setMongoClientOptions(options);

        return bean;
    }

    private String getHost(String address) {
        // A non-null entry needs a colon: indexOf returns -1 without one, and substring then
        // throws.
        return address != null ? address.substring(0, address.indexOf(":")) : ServerAddress.defaultHost();
    }

    private int getPort(String address) {
        // The port is parsed from the text after the first colon, so "h2:27018" gives 27018.
        return address != null ? Integer.parseInt(address.substring(address.indexOf(":") + 1)) : ServerAddress.defaultPort();
    }
}
