/*
 * Stand-in for the maker's user-service client (a sign-in service), written from its callers in this
 * project; filled from the users file that UserDirectory reads.
 */
package com.calvatro.user.client.model.dto;

public class UserInfo {
    public Long userId;
    public String username;
    public String ut;

    public Long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUt(String ut) {
        this.ut = ut;
    }

    @Override
    public String toString() {
        return "UserInfo{userId=" + userId + ", username=" + username + ", ut=" + ut + "}";
    }
}
