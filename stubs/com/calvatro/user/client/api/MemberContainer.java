/*
 * Stand-in for the maker's user-service client (a sign-in service), written from its callers in this
 * project: answers for the ticket of the current request from the users file (see UserDirectory).
 */
package com.calvatro.user.client.api;

import com.calvatro.user.client.model.dto.UserInfo;

public class MemberContainer {

    private MemberContainer() {
    }

    public static boolean isLogin() {
        UserDirectory.User user = UserDirectory.current();
        return user != null && !user.employee;
    }

    public static UserInfo getUserInfo() {
        return isLogin() ? UserDirectory.current().userInfo : null;
    }
}
