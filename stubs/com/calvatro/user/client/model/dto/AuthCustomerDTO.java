/*
 * Stand-in for the maker's user-service client (a sign-in service), written from its callers in this
 * project; filled from the users file that UserDirectory reads.
 */
package com.calvatro.user.client.model.dto;

public class AuthCustomerDTO {
    public Long customerId;

    public Long getCustomerId() {
        return customerId;
    }
}
