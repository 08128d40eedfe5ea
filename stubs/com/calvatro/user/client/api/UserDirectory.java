/*
 * Stand-in for the maker's user-service client (a sign-in service), written from its callers in this
 * project: the users, keyed by ticket, of the JSON file named by the system property
 * user.client.file, else of the classpath resource user-client/users.json. A user with "employee":
 * true signs in to the back office; "openApi": true marks a ticket of the open API.
 */
package com.calvatro.user.client.api;

import com.alibaba.fastjson.JSONObject;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.user.client.model.dto.ChannelInfo;
import com.calvatro.user.client.model.dto.CustomerInfo;
import com.calvatro.user.client.model.dto.DomainInfo;
import com.calvatro.user.client.model.dto.MerchantInfo;
import com.calvatro.user.client.model.dto.StoreInfo;
import com.calvatro.user.client.model.dto.SupplierInfo;
import com.calvatro.user.client.model.dto.UserInfo;
import com.calvatro.user.client.model.dto.WarehouseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.util.StreamUtils;

public class UserDirectory {

    private static volatile String users;

    private UserDirectory() {
    }

    /**
     * A fresh copy of the user of the current ticket, or null without a ticket or for an unknown
     * one.
     */
    static User current() {
        String ut = SystemContext.get(SystemContext.USER_TICKET);
        return ut != null ? JSONObject.parseObject(load()).getObject(ut, User.class) : null;
    }

    private static String load() {
        if (users == null) {
            String file = System.getProperty("user.client.file");
            try (InputStream in = file != null ? Files.newInputStream(Paths.get(file))
                    : UserDirectory.class.getClassLoader().getResourceAsStream("user-client/users.json")) {
                users = in != null ? StreamUtils.copyToString(in, StandardCharsets.UTF_8) : "{}";
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the users file " + file, e);
            }
        }
        return users;
    }

    public static class User {
        public boolean employee;
        public boolean openApi;
        public UserInfo userInfo;
        public DomainInfo domainInfo;
        public MerchantInfo merchantInfo;
        public StoreInfo storeInfo;
        public CustomerInfo customerInfo;
        public WarehouseInfo warehouseInfo;
        public SupplierInfo supplierInfo;
        public ChannelInfo channelInfo;
    }
}
