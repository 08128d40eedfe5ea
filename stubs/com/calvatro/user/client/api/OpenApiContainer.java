/*
 * Stand-in for the maker's user-service client (a sign-in service), written from its callers in this
 * project: answers for the ticket of the current request from the users file (see UserDirectory).
 */
package com.calvatro.user.client.api;

import java.util.List;
import java.util.stream.Collectors;

public class OpenApiContainer {

    private OpenApiContainer() {
    }

    public static boolean isOpenApiRequest() {
        UserDirectory.User user = UserDirectory.current();
        return user != null && user.openApi;
    }

    /**
     * The merchants of the calling open API application; a non-null id narrows them to that one.
     */
    public static List<Long> getMerchantIds(Long merchantId) {
        UserDirectory.User user = UserDirectory.current();
        if (user == null || user.merchantInfo == null || user.merchantInfo.authMerchantList == null) {
            return null;
        }
        return user.merchantInfo.authMerchantList.stream().map(m -> m.merchantId)
                .filter(id -> merchantId == null || merchantId.equals(id)).collect(Collectors.toList());
    }

    /**
     * The stores of the calling open API application; a non-null id narrows them to that one.
     */
    public static List<Long> getStoreIds(Long storeId) {
        UserDirectory.User user = UserDirectory.current();
        if (user == null || user.storeInfo == null || user.storeInfo.authStoreList == null) {
            return null;
        }
        return user.storeInfo.authStoreList.stream().map(s -> s.storeId)
                .filter(id -> storeId == null || storeId.equals(id)).collect(Collectors.toList());
    }

    public static List<Long> getWarehouseIds() {
        UserDirectory.User user = UserDirectory.current();
        if (user == null || user.warehouseInfo == null || user.warehouseInfo.authWarehouseList == null) {
            return null;
        }
        return user.warehouseInfo.authWarehouseList.stream().map(w -> w.warehouseId).collect(Collectors.toList());
    }
}
