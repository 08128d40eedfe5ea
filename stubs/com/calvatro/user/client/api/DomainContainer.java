/*
 * Stand-in for the maker's user-service client (a sign-in service), written from its callers in this
 * project: answers for the ticket of the current request from the users file (see UserDirectory).
 */
package com.calvatro.user.client.api;

public class DomainContainer {

    private DomainContainer() {
    }

    /**
     * The request comes from the back office when its ticket is an employee's.
     */
    public static boolean isBackend() {
        UserDirectory.User user = UserDirectory.current();
        return user != null && user.employee;
    }
}
