/*
 * Public static pass-throughs to SessionHelper: each setter hands its argument unchanged to the
 * SessionHelper method of the same name, and reset calls SessionHelper.resetTest, so every value
 * set or cleared here goes through that one class.
 */
package com.calvatro.project.support.session;

import com.calvatro.user.client.model.dto.UserInfo;

import java.util.List;

public class TestSessionHelper {
    /**
     * 设置平台
     */
    public static void setPlatformId(Integer platformId) {
        SessionHelper.setPlatformId(platformId);
    }

    /**
     * 设置登录人
     */
    public static void setUserInfo(UserInfo userInfo) {
        SessionHelper.setUserInfo(userInfo);
    }


    /**
     * 设置过滤商家id
     */
    public static void setFilterMerchantIds(List<Long> filterMerchantIds){
        SessionHelper.setFilterMerchantIds(filterMerchantIds);

    }
    public static void setFilterCustomerIds(List<Long> filterCustomerIds){
        SessionHelper.setFilterCustomerIds(filterCustomerIds);

    }
    public static void setFilterStoreIds(List<Long> filterStoreIds){
        SessionHelper.setFilterStoreIds(filterStoreIds);

    }
    public static void setFilterWarehouseIds(List<Long> filterWarehouseIds){
        SessionHelper.setFilterWarehouseIds(filterWarehouseIds);
    }

    /**
     * Calls resetTest rather than a setter, so what gets cleared is decided entirely by
     * SessionHelper.
     */
    public static void reset(){
        SessionHelper.resetTest();
    }
}
