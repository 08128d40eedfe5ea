/*
 * Stand-in for the maker's user-service client (a sign-in service), written from its callers in this
 * project: answers for the ticket of the current request from the users file (see UserDirectory).
 */
package com.calvatro.user.client.api;

import com.calvatro.user.client.model.dto.AuthInfo;
import com.calvatro.user.client.model.dto.ChannelInfo;
import com.calvatro.user.client.model.dto.CustomerInfo;
import com.calvatro.user.client.model.dto.DomainInfo;
import com.calvatro.user.client.model.dto.MerchantInfo;
import com.calvatro.user.client.model.dto.StoreInfo;
import com.calvatro.user.client.model.dto.SupplierInfo;
import com.calvatro.user.client.model.dto.UserInfo;
import com.calvatro.user.client.model.dto.WarehouseInfo;

public class EmployeeContainer {

    private EmployeeContainer() {
    }

    private static UserDirectory.User employee() {
        UserDirectory.User user = UserDirectory.current();
        return user != null && user.employee ? user : null;
    }

    public static boolean isLogin() {
        return employee() != null;
    }

    public static UserInfo getUserInfo() {
        UserDirectory.User user = employee();
        return user != null ? user.userInfo : null;
    }

    public static DomainInfo getDomainInfo() {
        UserDirectory.User user = employee();
        return user != null ? user.domainInfo : null;
    }

    public static MerchantInfo getMerchantInfo() {
        UserDirectory.User user = employee();
        return user != null ? user.merchantInfo : null;
    }

    public static StoreInfo getStoreInfo() {
        UserDirectory.User user = employee();
        return user != null ? user.storeInfo : null;
    }

    public static CustomerInfo getCustomerInfo() {
        UserDirectory.User user = employee();
        return user != null ? user.customerInfo : null;
    }

    public static WarehouseInfo getWarehouseInfo() {
        UserDirectory.User user = employee();
        return user != null ? user.warehouseInfo : null;
    }

    public static SupplierInfo getSupplierInfo() {
        UserDirectory.User user = employee();
        return user != null ? user.supplierInfo : null;
    }

    public static ChannelInfo getChannelInfo() {
        UserDirectory.User user = employee();
        return user != null ? user.channelInfo : null;
    }

    /**
     * The merchants, stores and channels the employee is granted.
     */
    public static AuthInfo getEmployeeAuthInfo() {
        UserDirectory.User user = employee();
        if (user == null) {
            return null;
        }
        AuthInfo info = new AuthInfo();
        info.authMerchantList = user.merchantInfo != null ? user.merchantInfo.authMerchantList : null;
        info.authStoreList = user.storeInfo != null ? user.storeInfo.authStoreList : null;
        info.authChannelList = user.channelInfo != null ? user.channelInfo.authChannelList : null;
        return info;
    }
}
