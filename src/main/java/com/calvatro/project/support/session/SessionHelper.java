/*
 * Keeps per-thread request context (platform id, user, locale, company id and six data-permission
 * filters) and derives each value from the login containers when nothing has been set. The six
 * filters are merchant, customer, store and warehouse ids plus supplier and channel codes. Every
 * getter goes through getOrElse: a value already in its ThreadLocal holder wins; otherwise the
 * value is computed from EmployeeContainer or MemberContainer and is written back only while the
 * filter cache is on. SessionCopy and FilterCopy take a snapshot on one thread so that copySession
 * and copyFilter can replay it on another. ThreadLocal values stay on a thread until removed, so
 * clearSessionCopy or clearFilters must drop them once the work is done.
 */
package com.calvatro.project.support.session;

import com.google.common.collect.Lists;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.user.client.api.DomainContainer;
import com.calvatro.user.client.api.EmployeeContainer;
import com.calvatro.user.client.api.MemberContainer;
import com.calvatro.user.client.api.OpenApiContainer;
import com.calvatro.user.client.model.dto.AuthCustomerDTO;
import com.calvatro.user.client.model.dto.AuthInfo;
import com.calvatro.user.client.model.dto.AuthMerchantDTO;
import com.calvatro.user.client.model.dto.AuthStoreDTO;
import com.calvatro.user.client.model.dto.AuthSupplierDTO;
import com.calvatro.user.client.model.dto.AuthWarehouseDTO;
import com.calvatro.user.client.model.dto.ChannelInfo;
import com.calvatro.user.client.model.dto.ChannelInfoOutDTO;
import com.calvatro.user.client.model.dto.CustomerInfo;
import com.calvatro.user.client.model.dto.MerchantInfo;
import com.calvatro.user.client.model.dto.StoreInfo;
import com.calvatro.user.client.model.dto.SupplierInfo;
import com.calvatro.user.client.model.dto.UserInfo;
import com.calvatro.user.client.model.dto.WarehouseInfo;
import com.calvatro.util.value.ValueUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

public class SessionHelper {
    private static Logger logger = LoggerFactory.getLogger(SessionHelper.class);
    /**
     * Key under which SystemContext holds the user ticket; getUt reads it, and every login-based
     * fallback below needs a non-blank ticket before it asks any container.
     */
    private static final String UT_TOKEN = "UserTicket";

    /**
     * Platform ids compared with getPlatformId() by the isXxxPlatform checks; only 1 and 2 give
     * employees store and merchant filters, and only 4 gives customer filters.
     */
    public static final Integer PLATFORM_OSS = 1;
    public static final Integer PLATFORM_MERCHANT = 2;
    public static final Integer PLATFORM_CUSTOMER = 4;
    public static final Integer PLATFORM_SUPPLIER = 6;

    /**
     * Only presence is checked: any non-null value means getOrElse writes freshly computed values
     * back into their holders.
     */
    private static final ThreadLocal<Object> cacheSwitchHolder = new ThreadLocal<>();

    /**
     * Each Optional holder has three states: null means never set, so the getter derives the
     * value; Optional.empty() means deliberately "none", so the getter returns null without asking
     * any container; a present value is returned as is.
     */
    private static final ThreadLocal<Optional<Long>> companyIdHolder = new ThreadLocal<>();
    private static final ThreadLocal<Optional<String>> localeHolder = new ThreadLocal<>();
    private static final ThreadLocal<Optional<Integer>> platformIdHolder = new ThreadLocal<>();
    private static final ThreadLocal<Optional<UserInfo>> userHolder = new ThreadLocal<>();
    private static final ThreadLocal<Optional<List<Long>>> merchantIdsHolder = new ThreadLocal<>();
    private static final ThreadLocal<Optional<List<Long>>> customerIdsHolder = new ThreadLocal<>();
    private static final ThreadLocal<Optional<List<Long>>> storeIdsHolder = new ThreadLocal<>();

    private static final ThreadLocal<Optional<List<Long>>> warehouseIdsHolder = new ThreadLocal<>();
    private static final ThreadLocal<Optional<List<String>>> supplierCodesHolder = new ThreadLocal<>();
    private static final ThreadLocal<Optional<List<String>>> channelCodesHolder = new ThreadLocal<>();

    /**
     * Tri-state flags that are only stored, copied and returned here; null means unset on this
     * thread.
     */
    private static final ThreadLocal<Boolean> filterStoreWithNullValueHolder = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> filterMerchantWithNullValueHolder = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> filterCustomerWithNullValueHolder = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> filterWarehouseWithNullValueHolder = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> filterSupplierWithNullValueHolder = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> filterChannelWithNullValueHolder = new ThreadLocal<>();
    /*===========================对外接口======================*/

    private SessionHelper() {
    }

    /**
     * Parses the context locale string, so "en_US" becomes Locale en_US; a null or blank string
     * falls back to zh_CN, so the result is never null. LocaleUtils.toLocale throws
     * IllegalArgumentException for a malformed string.
     */
    public static Locale getLocale() {
        String locale = SystemContext.getLocale();
        return StringUtils.hasText(locale) ? LocaleUtils.toLocale(locale) : Locale.SIMPLIFIED_CHINESE;
    }

    /**
     * Building the filter copy resolves every filter getter, which may call the containers and,
     * with the cache on, fill the holders as a side effect. Outside the backend createFilterCopy
     * yields null, so the copy carries no filters.
     */
    public static SessionCopy createSessionCopy() {
        return new SessionCopy(getPlatformId(), getUser(), getLocale(), createFilterCopy());
    }

    /**
     * Without a filter copy, copySession leaves the receiving thread's filter holders exactly as
     * they were.
     */
    public static SessionCopy createSessionCopyWithoutFilter() {
        return new SessionCopy(getPlatformId(), getUser(), getLocale(), null);
    }

    /**
     * Replays a snapshot on the current thread, usually one other than the thread that built it.
     * The locale goes both into localeHolder and into Spring's LocaleContextHolder.
     */
    public static void copySession(SessionCopy copy) {
        // Snapshots built here take their locale from getLocale(), which never returns null, so
        // toString does not hit a null.
        localeHolder.set(Optional.ofNullable(copy.getLocale().toString()));

        // A null user is skipped instead of being stored as Optional.empty(), so getUser on this
        // thread can still fall back to the login containers.
        if (copy.getUser() != null) {
            userHolder.set(Optional.ofNullable(copy.getUser()));
        }

        // Unlike the user, a null platform id is stored as Optional.empty(). That pins
        // getPlatformId to null on this thread, and isOSSPlatform and the other platform checks
        // then throw.
        platformIdHolder.set(Optional.ofNullable(copy.getPlatformId()));
        LocaleContextHolder.setLocale(copy.getLocale());

        // Restores the SystemContext map that the SessionCopy constructor captured on the source
        // thread.
        SystemContext.setContextMap(copy.getContextMap());

        // Null when the snapshot was made without filters or outside the backend.
        if (copy.getFilterCopy() != null) {
            copyFilter(copy.getFilterCopy());
        }
    }

    /**
     * Removes what copySession and setCompanyId may have placed on this thread, including
     * SystemContext through clearCompanyId; Spring's LocaleContextHolder is not reset here.
     */
    public static void clearSessionCopy() {
        clearCompanyId();
        localeHolder.remove();
        userHolder.remove();
        platformIdHolder.remove();
        clearFilters();
    }

    public static void clearFilters() {
        clearFilterCopy();
    }

    public static FilterCopy createFilterCopy() {
        if (DomainContainer.isBackend()) {
            // Argument order matters because neighbouring parameters share types: merchant,
            // customer, store, warehouse, supplier, channel, then the flags for store, merchant,
            // customer, warehouse, supplier and channel.
            return new FilterCopy(getMerchantIds(), getCustomerIds(), getStoreIds(), getWarehouseIds(),getSupplierCodes(), getChannelCodes(),
                    filterStoreWithNullValueHolder.get(),
                    filterMerchantWithNullValueHolder.get(),
                    filterCustomerWithNullValueHolder.get(),
                    filterWarehouseWithNullValueHolder.get(),
                    filterSupplierWithNullValueHolder.get(),
                    filterChannelWithNullValueHolder.get());
        }
        return null;
    }

    /**
     * Writes each list through its setter, so a null list in the snapshot becomes Optional.empty()
     * and turns that filter off on this thread instead of recomputing it. For example, a source
     * thread whose merchant ids resolved to null makes getMerchantIds return null here without
     * consulting EmployeeContainer.
     */
    public static void copyFilter(FilterCopy copy) {
        if (copy == null) {
            return;
        }

        setFilterMerchantIds(copy.getMerchantIds());
        setFilterStoreIds(copy.getStoreIds());
        setFilterCustomerIds(copy.getCustomerIds());
        setFilterWarehouseIds(copy.getWarehouseIds());
        setFilterSupplierCodes(copy.getSupplierCodes());
        setFilterChannelCodes(copy.getChannelCodes());

        // Flags are set raw; a null flag stored this way reads the same as unset.
        filterStoreWithNullValueHolder.set(copy.getFilterStoreWithNullValue());
        filterMerchantWithNullValueHolder.set(copy.getFilterMerchantWithNullValue());
        filterCustomerWithNullValueHolder.set(copy.getFilterCustomerWithNullValue());
        filterWarehouseWithNullValueHolder.set(copy.getFilterWarehouseWithNullValue());
        filterSupplierWithNullValueHolder.set(copy.getFilterSupplierWithNullValue());
        filterChannelWithNullValueHolder.set(copy.getFilterChannelWithNullValue());
    }

    /**
     * Returns every filter holder and flag to unset, so the next getter call derives its value
     * again from the login containers.
     */
    public static void clearFilterCopy() {
        clearMerchantIds();
        clearCustomerIds();
        clearStoreIds();
        clearWarehouseIds();
        clearSupplierCodes();
        clearChannelCodes();


        resetFilterStoreWithNullValue();
        resetFilterMerchantWithNullValue();
        resetFilterCustomerWithNullValue();
        resetFilterWarehouseWithNullValue();
        resetFilterSupplierWithNullValue();
        resetFilterChannelWithNullValue();
    }

    public static AutoEnabledFilter filterAuto() {
        return new AutoEnabledFilter();
    }

    /**
     * Stores Optional.empty() in each list holder, so every filter getter returns null until it is
     * enabled again. OpenApi requests still get store, merchant and warehouse ids from
     * OpenApiContainer, because those getters check it before the holder.
     */
    public static void disableFilters() {
        disableFilterMerchantIds();
        disableFilterCustomerIds();
        disableFilterStoreIds();

        disableFilterWarehouseIds();
        disableFilterSupplierCodes();
        disableFilterChannelCodes();
    }

    /**
     * Enabling removes the holder instead of storing anything. Values placed earlier with the
     * setters or copyFilter are discarded as well, and the next read derives them again.
     */
    public static void enableFilters() {
        enableFilterMerchantIds();
        enableFilterCustomerIds();
        enableFilterStoreIds();

        enableFilterWarehouseIds();
        enableFilterSupplierCodes();
        enableFilterChannelCodes();
    }

    /**
     * Example: after this call getMerchantIds returns null even for a logged-in merchant-platform
     * employee authorised for merchants 10 and 20; after enableFilterMerchantIds the next read
     * returns [10, 20] again.
     */
    public static void disableFilterMerchantIds() {
        setFilterMerchantIds(null);
    }

    public static void enableFilterMerchantIds() {
        clearMerchantIds();
    }

    public static void disableFilterCustomerIds() {
        setFilterCustomerIds(null);
    }

    public static void enableFilterCustomerIds() {
        clearCustomerIds();
    }

    public static void disableFilterStoreIds() {
        setFilterStoreIds(null);
    }

    public static void enableFilterStoreIds() {
        clearStoreIds();
    }

    public static void disableFilterWarehouseIds() {
        setFilterWarehouseIds(null);
    }

    public static void enableFilterWarehouseIds() {
        clearWarehouseIds();
    }

    public static void disableFilterSupplierCodes() {
        setFilterSupplierCodes(null);
    }

    public static void enableFilterSupplierCodes() {
        clearSupplierCodes();
    }

    public static void disableFilterChannelCodes() {
        setFilterChannelCodes(null);
    }

    public static void enableFilterChannelCodes() {
        clearChannelCodes();
    }


    public static void setFilterStoreWithNullValue(boolean value) {
        filterStoreWithNullValueHolder.set(value);
    }


    public static void resetFilterStoreWithNullValue() {
        filterStoreWithNullValueHolder.remove();
    }

    /**
     * Returns null when never set on this thread, so callers must handle three outcomes rather
     * than two.
     */
    public static Boolean getFilterStoreWithNullValue() {
        return filterStoreWithNullValueHolder.get();
    }


    public static void setFilterMerchantWithNullValue(boolean value) {
        filterMerchantWithNullValueHolder.set(value);
    }


    public static void resetFilterMerchantWithNullValue() {
        filterMerchantWithNullValueHolder.remove();
    }

    public static Boolean getFilterMerchantWithNullValue() {
        return filterMerchantWithNullValueHolder.get();
    }


    public static void setFilterCustomerWithNullValue(boolean value) {
        filterCustomerWithNullValueHolder.set(value);
    }


    public static void resetFilterCustomerWithNullValue() {
        filterCustomerWithNullValueHolder.remove();
    }

    public static Boolean getFilterCustomerWithNullValue() {
        return filterCustomerWithNullValueHolder.get();
    }


    public static void setFilterWarehouseWithNullValue(boolean value) {
        filterWarehouseWithNullValueHolder.set(value);
    }


    public static void resetFilterWarehouseWithNullValue() {
        filterWarehouseWithNullValueHolder.remove();
    }

    public static Boolean getFilterWarehouseWithNullValue() {
        return filterWarehouseWithNullValueHolder.get();
    }


    public static void resetFilterSupplierWithNullValue() {
        filterSupplierWithNullValueHolder.remove();
    }

    public static Boolean getFilterSupplierWithNullValue() {
        return filterSupplierWithNullValueHolder.get();
    }


    public static void resetFilterChannelWithNullValue() {
        filterChannelWithNullValueHolder.remove();
    }

    public static Boolean getFilterChannelWithNullValue() {
        return filterChannelWithNullValueHolder.get();
    }

    /**
     * 开启后，getOrElse 会把计算得到的过滤值缓存到当前线程中
     */
    public static void enableFilterCache() {
        // Holders filled while caching is on keep their values after disableFilterCache; only the
        // clear or enable methods drop them.
        cacheSwitchHolder.set(new Object());
    }

    public static void disableFilterCache() {
        cacheSwitchHolder.remove();
    }

    /*===========================对内接口======================*/
    static void clearMerchantIds() {
        // Package-private removers used by the enable and clear methods; removal means "derive
        // again", not "no filter".
        merchantIdsHolder.remove();
    }

    static void clearCustomerIds() {
        customerIdsHolder.remove();
    }

    static void clearStoreIds() {
        storeIdsHolder.remove();
    }

    static void clearWarehouseIds() {
        warehouseIdsHolder.remove();
    }

    static void clearSupplierCodes() {
        supplierCodesHolder.remove();
    }

    static void clearChannelCodes() {
        channelCodesHolder.remove();
    }

    static void setPlatformId(Integer id) {
        platformIdHolder.set(Optional.ofNullable(id));
    }

    static void setUserInfo(UserInfo user) {
        userHolder.set(Optional.ofNullable(user));
    }


    /**
     * A null list is stored as Optional.empty(), which disables this filter rather than resetting
     * it.
     */
    static void setFilterMerchantIds(List<Long> ids) {
        merchantIdsHolder.set(Optional.ofNullable(ids));
    }

    static void setFilterCustomerIds(List<Long> ids) {
        customerIdsHolder.set(Optional.ofNullable(ids));
    }

    static void setFilterStoreIds(List<Long> ids) {
        storeIdsHolder.set(Optional.ofNullable(ids));
    }


    static void setFilterWarehouseIds(List<Long> ids) {
        warehouseIdsHolder.set(Optional.ofNullable(ids));
    }

    static void setFilterSupplierCodes(List<String> codes) {
        supplierCodesHolder.set(Optional.ofNullable(codes));
    }

    static void setFilterChannelCodes(List<String> codes) {
        channelCodesHolder.set(Optional.ofNullable(codes));
    }

    /*===========================其它======================*/

    static void resetTest() {
        // Drops user, platform and filters, but keeps the locale holder and the company id.
        userHolder.remove();
        platformIdHolder.remove();
        clearFilters();
    }

    //=================SystemContext=====================

    public static void setCompanyId(Long companyId) {
        // Stored in both places; getCompanyId prefers this holder's value and falls back to
        // SystemContext.
        companyIdHolder.set(Optional.ofNullable(companyId));
        SystemContext.setCompanyId(companyId);
    }

    public static void clearCompanyId() {
        // Also calls SystemContext.clean(), which is how clearSessionCopy reaches SystemContext.
        companyIdHolder.remove();
        SystemContext.clean();
    }

    /**
     * Outside the backend the platform id is always null, so every isXxxPlatform check throws
     * there.
     */
    public static Integer getPlatformId() {
        if (!DomainContainer.isBackend()) {
            return null;
        }

        // Falls back to the logged-in employee's domain info; a missing ticket or no employee
        // login gives null.
        return getOrElse("platformId", platformIdHolder::get, () -> {
            if (getUt() != null && EmployeeContainer.isLogin()) {
                return EmployeeContainer.getDomainInfo().getPlatformId();
            }
            return null;
        }, platformIdHolder::set);
    }

    /**
     * An unset holder and an empty Optional both defer to SystemContext; only a present value
     * wins. For example, setCompanyId(null) stores an empty Optional, so SystemContext's value is
     * returned.
     */
    public static Long getCompanyId() {
        Optional<Long> opt = companyIdHolder.get();
        return opt != null ? opt.orElseGet(SystemContext::getCompanyId) : SystemContext.getCompanyId();
    }


    public static Long getUserId() {
        UserInfo info = getUser();
        return info != null ? info.getUserId() : null;
    }

    public static String getUsername() {
        UserInfo info = getUser();
        return info != null ? info.getUsername() : null;
    }

    /**
     * Unlike the filter getters this works in both domains: the backend reads the employee, other
     * domains read the member. DomainContainer.isBackend() is consulted once for the login check
     * and once for the source.
     */
    public static UserInfo getUser() {
        return getOrElse("user", userHolder::get, () -> {
            if (getUt() != null && (DomainContainer.isBackend() ? EmployeeContainer.isLogin() : MemberContainer.isLogin())) {
                return DomainContainer.isBackend() ? EmployeeContainer.getUserInfo() : MemberContainer.getUserInfo();
            }
            return null;
        }, userHolder::set);
    }

    /**
     * OpenApi requests bypass the holder entirely, so disabling the store filter or turning
     * caching on has no effect for them.
     */
    public static List<Long> getStoreIds() {
        if (!DomainContainer.isBackend()) {
            return null;
        }
        if (OpenApiContainer.isOpenApiRequest()){
            return OpenApiContainer.getStoreIds(null);
        }

        return getOrElse("storeId", storeIdsHolder::get, () -> {
            if (getUt() != null && EmployeeContainer.isLogin()) {
                // Only OSS and merchant-platform employees get a store filter; this check throws
                // when the platform id resolves to null.
                if (!isMerchantFilterable()) {
                    return null;
                }
                //oss admin & merchant admin
                StoreInfo info = EmployeeContainer.getStoreInfo();
                if (info != null) {
                    List<AuthStoreDTO> list = info.getAuthStoreList();
                    // A present but empty authorised list gives an empty id list rather than null;
                    // only missing store info or a missing list gives null.
                    if (list != null) {
                        List<Long> storeIds = Lists.newArrayList();
                        for (AuthStoreDTO dto : list) {
                            storeIds.add(dto.getStoreId());
                        }
                        return storeIds;
                    }
                }
                return null;
            }
            return null;
        },
                storeIdsHolder::set);
    }

    /**
     * Reads authorisation straight from EmployeeContainer with no domain check, holder or cache;
     * missing auth info gives a new empty list instead of null.
     */
    public static List<Long> getAuthMerchantIds(){
        AuthInfo authInfo = EmployeeContainer.getEmployeeAuthInfo();
        if (authInfo == null){
            return new ArrayList<>(  );
        }
        return authInfo.getAuthMerchantList().stream().map(AuthMerchantDTO::getMerchantId).collect(Collectors.toList());
    }

    public static List<Long> getAuthStoreIds(){
        AuthInfo authInfo = EmployeeContainer.getEmployeeAuthInfo();
        if (authInfo == null){
            return new ArrayList<>(  );
        }
        return authInfo.getAuthStoreList().stream().map(AuthStoreDTO::getStoreId).collect(Collectors.toList());
    }

    public static List<String> getAuthChannelCodes(){
        AuthInfo authInfo = EmployeeContainer.getEmployeeAuthInfo();
        if (authInfo == null){
            return new ArrayList<>(  );
        }
        return authInfo.getAuthChannelList().stream().map(ChannelInfoOutDTO::getChannelCode).collect(Collectors.toList());
    }

    /**
     * Customer ids apply only on the customer platform (4); other platforms get null, and a null
     * platform id throws through isCustomerPlatform. There is no OpenApi branch here.
     */
    public static List<Long> getCustomerIds() {
        if (!DomainContainer.isBackend()) {
            return null;
        }
        return getOrElse("customerId", customerIdsHolder::get, () -> {
            if (getUt() != null && EmployeeContainer.isLogin()) {
                return isCustomerPlatform() ? doGetCustomerIds() : null;
            }
            return null;
        }, customerIdsHolder::set);
    }


    /**
     * Follows the same sequence as getStoreIds: domain check, OpenApi shortcut, then the holder or
     * the employee-derived ids for OSS and merchant platforms.
     */
    public static List<Long> getMerchantIds() {
        if (!DomainContainer.isBackend()) {
            return null;
        }
        if (OpenApiContainer.isOpenApiRequest()){
            return OpenApiContainer.getMerchantIds(null);
        }
        return getOrElse("merchantId", merchantIdsHolder::get, () -> {
            if (getUt() != null && EmployeeContainer.isLogin()) {
                if (!isMerchantFilterable()) {
                    return null;
                }
                return doGetMerchantIds();
            }
            return null;
        }, merchantIdsHolder::set);
    }

    /**
     * No platform check here: any logged-in backend employee gets the warehouses listed in their
     * WarehouseInfo.
     */
    public static List<Long> getWarehouseIds() {
        if (!DomainContainer.isBackend()) {
            return null;
        }
        if (OpenApiContainer.isOpenApiRequest()){
            return OpenApiContainer.getWarehouseIds();
        }
        return getOrElse("warehouseId", warehouseIdsHolder::get, () -> {
            if (getUt() != null && EmployeeContainer.isLogin()) {
                WarehouseInfo warehouseInfo = EmployeeContainer.getWarehouseInfo();
                if (warehouseInfo != null) {
                    List<AuthWarehouseDTO> list = warehouseInfo.getAuthWarehouseList();
                    if (list != null) {
                        List<Long> warehouseIds = Lists.newArrayList();
                        for (AuthWarehouseDTO dto : list) {
                            warehouseIds.add(dto.getWarehouseId());
                        }
                        return warehouseIds;
                    }
                }
                return null;
            }
            return null;
        }, warehouseIdsHolder::set);
    }


    /**
     * Like warehouses, but without an OpenApi branch; any logged-in backend employee gets the
     * supplier codes from SupplierInfo.
     */
    public static List<String> getSupplierCodes() {
        if (!DomainContainer.isBackend()) {
            return null;
        }
        return getOrElse("supplierCode", supplierCodesHolder::get, () -> {
            if (getUt() != null && EmployeeContainer.isLogin()) {
                SupplierInfo supplierInfo = EmployeeContainer.getSupplierInfo();
                if (supplierInfo != null) {
                    List<AuthSupplierDTO> list = supplierInfo.getAuthSupplierList();
                    if (list != null) {
                        List<String> supplierCodes = Lists.newArrayList();
                        for (AuthSupplierDTO dto : list) {
                            supplierCodes.add(dto.getSupplierCode());
                        }
                        return supplierCodes;
                    }
                }
                return null;
            }
            return null;
        }, supplierCodesHolder::set);
    }

    public static List<String> getChannelCodes() {
        if (!DomainContainer.isBackend()) {
            return null;
        }
        return getOrElse("channelCode", channelCodesHolder::get, () -> {
            if (getUt() != null && EmployeeContainer.isLogin()) {
                ChannelInfo channelInfo = EmployeeContainer.getChannelInfo();
                if (channelInfo != null) {
                    List<ChannelInfoOutDTO> list = channelInfo.getAuthChannelList();
                    if (list != null) {
                        List<String> channelCodes = Lists.newArrayList();
                        for (ChannelInfoOutDTO dto : list) {
                            channelCodes.add(dto.getChannelCode());
                        }
                        return channelCodes;
                    }
                }
                return null;
            }
            return null;
        }, channelCodesHolder::set);
    }

    /**
     * isOSSPlatform and isMerchantPlatform each call getPlatformId, so with caching off the
     * platform id may be derived twice. Both callers have already returned outside the backend, so
     * the trailing domain check is true whenever they reach it.
     */
    private static boolean isMerchantFilterable() {
        return (isOSSPlatform() || isMerchantPlatform()) && DomainContainer.isBackend();
    }

    public static boolean isCustomerPlatform() {
        return PLATFORM_CUSTOMER.equals(doGetPlatformElseError());
    }

    public static boolean isOSSPlatform() {
        return PLATFORM_OSS.equals(doGetPlatformElseError());
    }

    public static boolean isMerchantPlatform() {
        return PLATFORM_MERCHANT.equals(doGetPlatformElseError());
    }

    public static boolean isSupplierPlatform() {
        return PLATFORM_SUPPLIER.equals(doGetPlatformElseError());
    }


    /**
     * Normalises a blank ticket to null, so callers only need a null test.
     */
    public static String getUt() {
        String ut = SystemContext.get(UT_TOKEN);
        return StringUtils.hasText(ut) ? ut : null;
    }

    /**
     * Turns a missing platform into a RuntimeException, so the isXxxPlatform checks never answer
     * false for an unknown platform.
     */
    private static Integer doGetPlatformElseError() {
        Integer platformId = getPlatformId();
        if (platformId == null) {
            throw new RuntimeException("platformId is null");
        }
        return platformId;
    }

    /**
     * Pre-sizes the list to the authorised count, so authorised merchants 10 and 20 give [10, 20];
     * missing merchant info or a missing list gives null.
     */
    private static List<Long> doGetMerchantIds() {
        MerchantInfo merchantInfo = EmployeeContainer.getMerchantInfo();
        if (merchantInfo != null) {
            List<AuthMerchantDTO> authMerchants = merchantInfo.getAuthMerchantList();
            if (authMerchants != null) {
                List<Long> ids = Lists.newArrayListWithExpectedSize(authMerchants.size());
                for (AuthMerchantDTO dto : authMerchants) {
                    ids.add(dto.getMerchantId());
                }
                return ids;
            }
        }
        return null;
    }

    /**
     * Same extraction for customers; null when the employee has no customer info or no list.
     */
    private static List<Long> doGetCustomerIds() {
        CustomerInfo customerInfo = EmployeeContainer.getCustomerInfo();
        if (customerInfo != null) {
            List<AuthCustomerDTO> authCustomers = customerInfo.getAuthCustomerList();
            if (authCustomers != null) {
                List<Long> ids = Lists.newArrayListWithExpectedSize(authCustomers.size());
                for (AuthCustomerDTO dto : authCustomers) {
                    ids.add(dto.getCustomerId());
                }
                return ids;
            }
        }
        return null;
    }

    /**
     * Core lookup for every cached getter. Example with the cache on and the merchant holder
     * unset: the candidate yields [10, 20], the holder receives Optional.of([10, 20]), and later
     * calls return that list without touching the containers.
     */
    private static <T> T getOrElse(String filterName, Supplier<Optional<T>> preferred,
                                   Supplier<T> candidate,
                                   Consumer<Optional<T>> onCandidate) {
        Optional<T> optional = preferred.get();
        // Null means the holder was never set. An empty Optional is a deliberate "none" and
        // returns null without calling the candidate.
        if (optional != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Get {} from preferred : {}", filterName, optional.orElse(null));
            }
            return optional.orElse(null);
        }

        T t = candidate.get();

        // Even a null result is stored, as Optional.empty(), so later reads on this thread return
        // null without recomputing until the holder is cleared or enabled again.
        if (cacheSwitchHolder.get() != null && onCandidate != null) {
            onCandidate.accept(Optional.ofNullable(t));
            if (logger.isTraceEnabled()) {
                logger.trace("Set {} to {}", t, filterName);
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Get {} from candidate : {}", filterName, t);
        }
        return t;
    }

    public static class SessionCopy {
        private Integer platformId;
        private UserInfo user;
        private Locale locale;
        private FilterCopy filterCopy;
        private Map<String, String> contextMap;

        private SessionCopy(Integer platformId, UserInfo user, Locale locale, FilterCopy filterCopy) {
            this.platformId = platformId;
            this.user = user;
            // Stamps the current ticket onto the UserInfo object obtained from getUser, so the
            // receiving thread sees the source thread's ticket on that user.
            if (this.user != null) {
                this.user.setUt(SessionHelper.getUt());
            }
            this.locale = locale;
            this.filterCopy = filterCopy;
            // Captured at construction time; getCompanyId reads the "companyId_" entry from this
            // map.
            contextMap = SystemContext.getContextMap();
        }

        public Integer getPlatformId() {
            return platformId;
        }

        public UserInfo getUser() {
            return user;
        }


        public Locale getLocale() {
            return locale;
        }


        public FilterCopy getFilterCopy() {
            return filterCopy;
        }

        public Map<String, String> getContextMap() {
            return contextMap;
        }

        @Deprecated
        public Long getCompanyId() {
            return ValueUtils.convert(this.contextMap.get("companyId_"), Long.class);
        }

        @Override
        public String toString() {
            return ", platformId:" + platformId +
                    ", user:" + user +
                    ", locale:" + locale +
                    ", filterCopy:" + filterCopy;
        }
    }

    /**
     * Has no setters, so values are fixed once copyFilter can see them; the constructor keeps the
     * passed lists by reference rather than copying them.
     */
    public static class FilterCopy {
        private List<Long> merchantIds;
        private List<Long> customerIds;
        private List<Long> storeIds;
        private List<Long> warehouseIds;
        private List<String> supplierCodes;
        private List<String> channelCodes;

        private Boolean filterStoreWithNullValue;
        private Boolean filterMerchantWithNullValue;
        private Boolean filterCustomerWithNullValue;
        private Boolean filterWarehouseWithNullValue;

        private Boolean filterSupplierWithNullValue;
        private Boolean filterChannelWithNullValue;

        private FilterCopy(List<Long> merchantIds, List<Long> customerIds,
                           List<Long> storeIds,
                           List<Long> warehouseIds,
                           List<String> supplierCodes,
                           List<String> channelCodes,
                           Boolean filterStoreWithNullValue,
                           Boolean filterMerchantWithNullValue,
                           Boolean filterCustomerWithNullValue,
                           Boolean filterWarehouseWithNullValue,
                           Boolean filterSupplierWithNullValue,
                           Boolean filterChannelWithNullValue) {
            this.merchantIds = merchantIds;
            this.customerIds = customerIds;
            this.storeIds = storeIds;
            this.warehouseIds = warehouseIds;
            this.supplierCodes = supplierCodes;
            this.channelCodes = channelCodes;

            this.filterStoreWithNullValue = filterStoreWithNullValue;
            this.filterMerchantWithNullValue = filterMerchantWithNullValue;
            this.filterCustomerWithNullValue = filterCustomerWithNullValue;
            this.filterWarehouseWithNullValue = filterWarehouseWithNullValue;
            this.filterSupplierWithNullValue = filterSupplierWithNullValue;
            this.filterChannelWithNullValue = filterChannelWithNullValue;
        }


        public List<Long> getMerchantIds() {
            return merchantIds;
        }

        public List<Long> getCustomerIds() {
            return customerIds;
        }

        public List<Long> getStoreIds() {
            return storeIds;
        }

        public List<Long> getWarehouseIds() {
            return warehouseIds;
        }

        public List<String> getSupplierCodes() {
            return supplierCodes;
        }

        public List<String> getChannelCodes() {
            return channelCodes;
        }


        public Boolean getFilterSupplierWithNullValue() {
            return filterSupplierWithNullValue;
        }

        public Boolean getFilterStoreWithNullValue() {
            return filterStoreWithNullValue;
        }

        public Boolean getFilterMerchantWithNullValue() {
            return filterMerchantWithNullValue;
        }


        public Boolean getFilterCustomerWithNullValue() {
            return filterCustomerWithNullValue;
        }

        public Boolean getFilterWarehouseWithNullValue() {
            return filterWarehouseWithNullValue;
        }

        public Boolean getFilterChannelWithNullValue() {
            return filterChannelWithNullValue;
        }

        @Override
        public String toString() {
            return "merchantIds:" + merchantIds +
                    ", customerIds:" + customerIds +
                    ", storeIds:" + storeIds +
                    ", warehouseIds:" + warehouseIds +
                    ", channelCodes:" + channelCodes;
        }
    }
}
