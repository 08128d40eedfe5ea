/*
 * Stand-in for the maker's user-service client (a sign-in service), written from its callers in this
 * project; filled from the users file that UserDirectory reads.
 */
package com.calvatro.user.client.model.dto;

import java.util.List;

public class SupplierInfo {
    public List<AuthSupplierDTO> authSupplierList;

    public List<AuthSupplierDTO> getAuthSupplierList() {
        return authSupplierList;
    }
}
