/*
 * Adds per-session data-scope conditions and a locale language condition to MyBatis query
 * parameter objects just before the executor runs the query. intercept acts only on
 * AbstractQueryFilterParam arguments: it trims the default select list and, unless the statement
 * id looks like a get lookup, calls filterDataAuth and filterLanguage on the top-level query and
 * then on each exist, sub-query and join parameter of an EntityQueryParam. filterDataAuth gathers
 * filters per dimension through doFilter, getFilters and getAuthField, using ids from
 * SessionHelper, and writes them into the query as one bracketed group. Flags are set through
 * setProperties or the setters, and setterCache is shared by all threads using this plugin.
 */
package com.calvatro.project.support.db;

import com.calvatro.common.utils.CollectionUtil;
import com.calvatro.db.mybatis.AbstractFilterParam;
import com.calvatro.db.mybatis.AbstractQueryFilterParam;
import com.calvatro.db.mybatis.AbstractSubQueryParam;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.Filter;
import com.calvatro.db.mybatis.MybatisHelper;
import com.calvatro.project.support.base.model.BasePO;
import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.util.BaseContext;
import com.calvatro.util.eval.CondAnalysisUtils;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.util.value.ValueUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

/**
 * Intercepts both Executor.query overloads, the plain one and the one carrying CacheKey and
 * BoundSql, so queries get data and language filters either way.
 * With PageHelper's PageInterceptor, register this plugin after it (so that it wraps it): the
 * BoundSql of the six-argument call is built before this plugin runs and would miss the filters.
 */
@Intercepts({@Signature(
        type = Executor.class,
        method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}
),
        @Signature(
                type = Executor.class,
                method = "query",
                args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class}
        )})
public class MybatisQueryFilterInterceptor implements Interceptor {

    // Tested with find, so any statement id containing getFor followed by at least three letters
    // matches; for example com.x.OrderMapper.getForMap and getForList_v2 both match, but getForAb
    // does not.
    private static final Predicate<String> GET_FOR_METHOD = Pattern.compile("[\\w\\.]*getFor[a-zA-Z]{3,11}(\\_\\w+)?").asPredicate();
    private static final String STORE_ID = "storeId";
    private static final String MERCHANT_ID = "merchantId";
    private static final String CUSTOMER_ID = "customerId";
    private static final String WAREHOUSE_ID = "warehouseId";
    private static final String SUPPLIER_CODE = "supplierCode";
    private static final String LANGUAGE = "language";
    // Per-dimension switches checked in filterDataAuth; setDisableFilters flips all five data ones
    // together but leaves filterLanguage alone.
    private boolean filterStore = true;
    private boolean filterMerchant = true;
    private boolean filterCustomer = true;
    private boolean filterWarehouse = true;
    private boolean filterSupplier = true;
    private boolean filterLanguage = true;

    // 是否支持获取结果值时使用别名不包含前缀
    private boolean selectAsAlias = true;

    // Defaults for adding an nvl filter next to the in filter; a non-null session value from
    // SessionHelper takes precedence over each of these.
    private boolean filterStoreWithNullValue = false;
    private boolean filterMerchantWithNullValue = false;
    private boolean filterCustomerWithNullValue = false;
    private boolean filterWarehouseWithNullValue = false;
    private boolean filterSupplierWithNullValue = false;
    // When true, filters for join parameters are written into the outer EntityQueryParam with the
    // joined table prefix instead of into the join parameter itself.
    private boolean filterOnWhere;

    // Optional hooks that run before and after each filterDataAuth call and receive the context
    // holding the query currently being filtered.
    private Consumer<QueryFilterContext> beforeFilterDataAuth;
    private Consumer<QueryFilterContext> afterFilterDataAuth;

    public MybatisQueryFilterInterceptor() {
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object[] args = invocation.getArgs();
        // Both intercepted signatures are named query, so this holds on either path.
        boolean isQuery = "query".equals(invocation.getMethod().getName());

        Object param = args[1];
        if (param instanceof AbstractFilterParam) {
            AbstractFilterParam<?> filterParam = (AbstractFilterParam<?>) param;
            if (isQuery) {
                if (param instanceof AbstractQueryFilterParam) {
                    MappedStatement ms = (MappedStatement) args[0];
                    AbstractQueryFilterParam<?> qp = (AbstractQueryFilterParam<?>) param;
                    // Statements whose id contains getForMap or listForMap get alias-style select
                    // names.
                    if (selectAsAlias && isMapQuery(ms)) {
                        qp.withSelectAsAlias();
                    }
                    // With no explicit select or ignore list, the BasePO columns are left out of
                    // the select except id, createTime, createUsername, isDeleted and companyId.
                    if (qp.getIgnoreSelectFields().isEmpty() && qp.getSelectFields().length == 0) {
                        qp.excludeClassFieldsWithExcept(BasePO.class, "id", "createTime", "createUsername", "isDeleted", "companyId");
                    }
                    // Get-type lookups skip every data and language filter, including those on
                    // sub-queries.
                    if (!isGetQuery(ms)) {
                        MybatisHelper.getEntityClass(ms, param);
                        QueryFilterContext ctx = new QueryFilterContext();
                        ctx.setQuery(filterParam);
                        // A fresh context per query; the top-level pass sets only the query, and
                        // sub-query passes then overwrite both the query and the sub-query.
                        boolean hadFilterAuth = filterDataAuth(filterParam, null, ctx);
                        if (filterLanguage) {
                            filterLanguage(filterParam, null);
                        }

                        if (param instanceof EntityQueryParam) {
                            EntityQueryParam eq = (EntityQueryParam) param;
                            appendExtraFilterForSubQueryParam(eq.getExistParams(), null, ctx);
                            appendExtraFilterForSubQueryParam(eq.getSubQueryParams(), null, ctx);
                            // Join parameters are filtered only when the top-level query itself
                            // got no data-auth filters; exist and sub-query parameters are always
                            // filtered.
                            if (!hadFilterAuth) {
                                appendExtraFilterForSubQueryParam(eq.getJoinParams(), filterOnWhere ? eq : null, ctx);
                            }
                        }
                    }
                }
            }
        }
        return invocation.proceed();
    }

    protected boolean isMapQuery(MappedStatement ms) {
        return ms.getId().contains("getForMap") || ms.getId().contains("listForMap");
    }

    /**
     * 根据语句名判断是否是 get类查询。
     */
    protected boolean isGetQuery(MappedStatement ms) {
        if (ms.getId().endsWith(".get")) {
            return true;
        } else if (ms.getId().contains("getFor") && GET_FOR_METHOD.test(ms.getId())) {
            return true;
        } else {
            return false;
        }
    }

    // For each sub-query, the joined EntityQueryParam is filtered for data scope and language;
    // with a non-null where the conditions land in that outer query, otherwise in the joined
    // query.
    private void appendExtraFilterForSubQueryParam(List<? extends AbstractSubQueryParam> params, AbstractFilterParam<?> where, QueryFilterContext ctx) {
        if (params == null) {
            return;
        }
        for (AbstractSubQueryParam param : params) {
            EntityQueryParam join = param.getJoinParam();
            ctx.setQuery(join);
            ctx.setSubQuery(param);
            filterDataAuth(join, where, ctx);
            if (filterLanguage) {
                filterLanguage(join, where);
            }
        }
    }

    // Returns true when at least one data-auth filter was added. Example: merchant yields
    // in(merchantId, ids) and store with the null flag yields in(storeId, ids) and nvl(storeId);
    // the query then receives leftBracket, the three filters separated by two or() calls, and
    // rightBracket.
    private boolean filterDataAuth(AbstractFilterParam<?> filterParam, AbstractFilterParam<?> where, QueryFilterContext ctx) {
        if (beforeFilterDataAuth != null) {
            beforeFilterDataAuth.accept(ctx);
        }
        List<Filter> allFilters = null;
        // 增加对各条件过滤，是否生效的逻辑判断
        if (filterMerchant) {
            allFilters = addOrAssign(allFilters, filterMerchantIds(filterParam, where));
        }
        if (filterCustomer) {
            allFilters = addOrAssign(allFilters, filterCustomerIds(filterParam, where));
        }
        if (filterStore) {
            allFilters = addOrAssign(allFilters, filterStoreIds(filterParam, where));
        }
        if (filterWarehouse) {
            allFilters = addOrAssign(allFilters, filterWarehouseIds(filterParam, where));
        }
        if (filterSupplier) {
            allFilters = addOrAssign(allFilters, filterSupplierCodes(filterParam, where));
        }

        int filterCount = allFilters != null ? allFilters.size() : 0;
        int filterIndex = 0;
        // Filters go to the outer query when where is given, so join-side conditions appear in its
        // condition list.
        AbstractFilterParam<?> query = where != null ? where : filterParam;
        if (filterCount > 0) {
            query.leftBracket();
        }
        if (allFilters != null) {
            for (Filter f : allFilters) {
                if (filterIndex++ > 0) {
                    query.or();
                }
                query.addFilter(f);
            }
        }
        if (filterCount > 0) {
            query.rightBracket();
        }
        if (afterFilterDataAuth != null) {
            afterFilterDataAuth.accept(ctx);
        }
        return filterCount > 0;
    }

    /**
     * 多语言查询
     */
    private void filterLanguage(AbstractFilterParam<?> filterParam, AbstractFilterParam<?> where) {

        // 显式选择了语言字段的查询，不再按语言过滤
        if (filterParam instanceof AbstractQueryFilterParam) {
            AbstractQueryFilterParam<?> qp = (AbstractQueryFilterParam<?>) filterParam;
            String[] selectFields = qp.getSelectFields();
            if (selectFields.length > 0 && Arrays.asList(selectFields).contains(LANGUAGE)) {
                return;
            }
        }
        String language = LocaleContextHolder.getLocale().toString();
        if (language != null && !filterParam.hasFilter(LANGUAGE) && filterParam.getEntityClass() != null) {
            Method languageSetter = ReflectUtils.setter4Safe(filterParam.getEntityClass(), LANGUAGE);
            if (languageSetter != null) {
                if (where != null) {
                    where.eq(filterParam.getPrefix() + "." + LANGUAGE, language);
                } else {
                    filterParam.eq(LANGUAGE, language);
                }
            }
        }
    }

    // The first non-null list becomes the accumulator and later lists are appended into it;
    // doFilter builds a new ArrayList each call, so the mutated list is not shared.
    private List<Filter> addOrAssign(List<Filter> container, List<Filter> targetFilters) {
        if (targetFilters != null) {
            if (container == null) {
                return targetFilters;
            } else {
                container.addAll(targetFilters);
                return container;
            }
        } else {
            return container;
        }
    }

    /**
     * 返回需要增加到查询条件中的组织过滤条件。
     */
    private List<Filter> filterStoreIds(AbstractFilterParam<?> filterParam, AbstractFilterParam<?> where) {
        // Same pattern for all five dimensions: field name, the session id supplier and the
        // effective null-value flag.
        return doFilter(STORE_ID, SessionHelper::getStoreIds, isFilterStoreWithNullValue(), filterParam, where);
    }


    private List<Filter> filterMerchantIds(AbstractFilterParam<?> filterParam, AbstractFilterParam<?> where) {
        return doFilter(MERCHANT_ID, SessionHelper::getMerchantIds, isFilterMerchantWithNullValue(), filterParam, where);
    }

    private List<Filter> filterCustomerIds(AbstractFilterParam<?> filterParam, AbstractFilterParam<?> where) {
        return doFilter(CUSTOMER_ID, SessionHelper::getCustomerIds, isFilterCustomerWithNullValue(), filterParam, where);
    }

    private List<Filter> filterWarehouseIds(AbstractFilterParam<?> filterParam, AbstractFilterParam<?> where) {
        return doFilter(WAREHOUSE_ID, SessionHelper::getWarehouseIds, isFilterWarehouseWithNullValue(), filterParam, where);
    }

    private List<Filter> filterSupplierCodes(AbstractFilterParam<?> filterParam, AbstractFilterParam<?> where) {
        return doFilter(SUPPLIER_CODE, SessionHelper::getSupplierCodes, isFilterSupplierWithNullValue(), filterParam, where);
    }

    private boolean isFilterStoreWithNullValue() {
        // A session-level flag, when present, wins over the configured default for this call.
        Boolean value = SessionHelper.getFilterStoreWithNullValue();
        return value != null ? value : filterStoreWithNullValue;
    }

    private boolean isFilterMerchantWithNullValue() {
        Boolean value = SessionHelper.getFilterMerchantWithNullValue();
        return value != null ? value : filterMerchantWithNullValue;
    }

    private boolean isFilterCustomerWithNullValue() {
        Boolean value = SessionHelper.getFilterCustomerWithNullValue();
        return value != null ? value : filterCustomerWithNullValue;
    }

    private boolean isFilterWarehouseWithNullValue() {
        Boolean value = SessionHelper.getFilterWarehouseWithNullValue();
        return value != null ? value : filterWarehouseWithNullValue;
    }

    private boolean isFilterSupplierWithNullValue() {
        Boolean value = SessionHelper.getFilterSupplierWithNullValue();
        return value != null ? value : filterSupplierWithNullValue;
    }

    // Keyed by "className|field"; shared by every thread that queries through this plugin.
    // computeIfAbsent stores no null result, so a field without setter is looked up again on
    // every call.
    private Map<String, Method> setterCache = new ConcurrentHashMap<>();

    /**
     * @param name                字段名，例如storeId
     * @param idsSupplier         字段值，例如SessionHelper.getStoreIds
     * @param filterWithNullValue 是否生效nvl过滤条件
     * @param filterParam         当前查询的过滤参数
     * @param where               条件追加到的外层查询，可为null
     * @return 生成的过滤条件列表
     */
    private List<Filter> doFilter(String name, Supplier<List<?>> idsSupplier, boolean filterWithNullValue, AbstractFilterParam<?> filterParam, AbstractFilterParam<?> where) {
        // A null entity class yields null, so this dimension adds nothing; otherwise the list may
        // be empty.
        Class<?> entityClass = filterParam.getEntityClass();
        if (entityClass != null) {
            List<Filter> filters = new ArrayList<>();
            // The entity must have a setter for the field, as a test that the column exists on the
            // entity.
            Method idSetter = getSetter(entityClass, name);
            if (idSetter != null) {
                List<Filter> list = getFilters(name, idsSupplier, filterWithNullValue, filterParam, where, idSetter);
                if (CollectionUtil.isNotEmpty(list)) {
                    filters.addAll(list);
                }
            }

            // 按注解声明的权限字段追加过滤
            List<Field> authFields = getAuthField(entityClass, where != null ? where : filterParam, name);
            if (CollectionUtil.isNotEmpty(authFields)) {
                List<Filter> list;
                for (Field authField : authFields) {
                    // setter4Safe here is uncached; if it returns null, getFilters returns null
                    // and the field is skipped.
                    list = getFilters(authField.getName(), idsSupplier, filterWithNullValue, filterParam, where, ReflectUtils.setter4Safe(entityClass, authField.getName()));
                    if (CollectionUtil.isNotEmpty(list)) {
                        filters.addAll(list);
                    }
                }
            }
            return filters;
        }
        return null;
    }

    // Returns null when the setter is missing, when the caller already filters on the name, or
    // when the session has no ids, so an empty id list imposes no restriction. Example: name
    // storeId, prefix t1, with where given gives left t1.storeId.
    private List<Filter> getFilters(String name, Supplier<List<?>> idsSupplier, boolean filterWithNullValue, AbstractFilterParam<?> filterParam, AbstractFilterParam<?> where, Method idSetter) {
        if (idSetter != null && !filterParam.hasFilter(name)) {
            List<?> ids = idsSupplier.get();
            if (ids != null && !ids.isEmpty()) {
                String left = where != null ? filterParam.getPrefix() + "." + name : name;
                if (filterWithNullValue) {
                    // With the null-value flag the list holds two filters, which filterDataAuth
                    // separates with or() like any other pair.
                    return Lists.newArrayList(Filter.in(left, ids), Filter.nvl(left));
                } else {
                    return Lists.newArrayList(Filter.in(left, ids));
                }
            }
        }
        return null;
    }

    // Returns null when the class lacks EnableAuthField. A field can carry several AuthField
    // entries; each match adds the field again, so the same field can appear more than once.
    private static List<Field> getAuthField(Class<?> clazz, AbstractFilterParam<?> filterParam, String name) {
        if (clazz.getAnnotation(EnableAuthField.class) == null) {
            return null;
        }
        List<Field> fields = new ArrayList<>();
        for (Field declaredField : ReflectUtils.getDeclaredFields(clazz, null, true, false)) {
            AuthField[] annotationsByType = declaredField.getAnnotationsByType(AuthField.class);
            for (AuthField authField : annotationsByType) {
                // A platformId of zero or less applies on every platform; otherwise it must equal
                // the session platform.
                if (Objects.equals(name, authField.value()) && (authField.platformId() <= 0 || Objects.equals(authField.platformId(), SessionHelper.getPlatformId()))) {
                    if (StringUtils.hasText(authField.cond())) {
                        if (filterParam == null) {
                            continue;
                        }
                        // The condition is evaluated against platformId plus each existing filter
                        // keyed by its left side; a repeated left side keeps the last value.
                        Map<Object, Object> paramMap = new HashMap<>();
                        paramMap.put("platformId", SessionHelper.getPlatformId());
                        for (Filter filter : filterParam.getFilters()) {
                            paramMap.put(filter.getLeft(), filter.getRight());
                        }
                        if (!CondAnalysisUtils.eval(authField.cond(), paramMap)) {
                            continue;
                        }
                    }
                    fields.add(declaredField);
                }
            }
        }
        return fields;
    }

    // Keyed by class name and field, so one entity class resolves each dimension's setter once
    // when it exists.
    private Method getSetter(Class clazz, String field) {
        String key = clazz.getName() + "|" + field;
        return setterCache.computeIfAbsent(key, k -> ReflectUtils.setter4Safe(clazz, field));
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // disableFilters is applied first so each per-dimension property, defaulting to the
        // current value, can still turn one dimension back on; for example disableFilters=true
        // with filterStore=true leaves only store filtering active.
        boolean disableFilters = ValueUtils.convert(properties.getProperty("disableFilters", "false"), boolean.class);
        setDisableFilters(disableFilters);
        filterStore = ValueUtils.convert(properties.getProperty("filterStore", filterStore + ""), boolean.class);
        filterMerchant = ValueUtils.convert(properties.getProperty("filterMerchant", filterMerchant + ""), boolean.class);
        filterCustomer = ValueUtils.convert(properties.getProperty("filterCustomer", filterCustomer + ""), boolean.class);
        filterWarehouse = ValueUtils.convert(properties.getProperty("filterWarehouse", filterWarehouse + ""), boolean.class);
        filterSupplier = ValueUtils.convert(properties.getProperty("filterSupplier", filterSupplier + ""), boolean.class);
        // Unlike the five data flags, language and alias default to true here whatever was set
        // earlier.
        filterLanguage = ValueUtils.convert(properties.getProperty("filterLanguage", "true"), boolean.class);
        selectAsAlias = ValueUtils.convert(properties.getProperty("selectAsAlias", "true"), boolean.class);

        filterStoreWithNullValue = ValueUtils.convert(properties.getProperty("filterStoreWithNullValue", "false"), boolean.class);
        filterMerchantWithNullValue = ValueUtils.convert(properties.getProperty("filterMerchantWithNullValue", "false"), boolean.class);
        filterCustomerWithNullValue = ValueUtils.convert(properties.getProperty("filterCustomerWithNullValue", "false"), boolean.class);
        filterWarehouseWithNullValue = ValueUtils.convert(properties.getProperty("filterWarehouseWithNullValue", "false"), boolean.class);
        filterSupplierWithNullValue = ValueUtils.convert(properties.getProperty("filterSupplierWithNullValue", "false"), boolean.class);
        filterOnWhere = ValueUtils.convert(properties.getProperty("filterOnWhere", "false"), boolean.class);
    }

    public void setDisableFilters(boolean disableFilters) {
        filterStore = !disableFilters;
        filterMerchant = !disableFilters;
        filterCustomer = !disableFilters;
        filterWarehouse = !disableFilters;
        filterSupplier = !disableFilters;
    }

    public void setFilterOnWhere(boolean filterOnWhere) {
        this.filterOnWhere = filterOnWhere;
    }

    public void setBeforeFilterDataAuth(Consumer<QueryFilterContext> beforeFilterDataAuth) {
        this.beforeFilterDataAuth = beforeFilterDataAuth;
    }

    public void setAfterFilterDataAuth(Consumer<QueryFilterContext> afterFilterDataAuth) {
        this.afterFilterDataAuth = afterFilterDataAuth;
    }

    public void setFilterStore(boolean filterStore) {
        this.filterStore = filterStore;
    }

    public void setFilterMerchant(boolean filterMerchant) {
        this.filterMerchant = filterMerchant;
    }

    public void setFilterCustomer(boolean filterCustomer) {
        this.filterCustomer = filterCustomer;
    }

    public void setFilterWarehouse(boolean filterWarehouse) {
        this.filterWarehouse = filterWarehouse;
    }

    public void setFilterSupplier(boolean filterSupplier) {
        this.filterSupplier = filterSupplier;
    }

    public void setFilterLanguage(boolean filterLanguage) {
        this.filterLanguage = filterLanguage;
    }

    public void setSelectAsAlias(boolean selectAsAlias) {
        this.selectAsAlias = selectAsAlias;
    }

    public void setFilterStoreWithNullValue(boolean filterStoreWithNullValue) {
        this.filterStoreWithNullValue = filterStoreWithNullValue;
    }

    public void setFilterMerchantWithNullValue(boolean filterMerchantWithNullValue) {
        this.filterMerchantWithNullValue = filterMerchantWithNullValue;
    }

    public void setFilterCustomerWithNullValue(boolean filterCustomerWithNullValue) {
        this.filterCustomerWithNullValue = filterCustomerWithNullValue;
    }

    public void setFilterWarehouseWithNullValue(boolean filterWarehouseWithNullValue) {
        this.filterWarehouseWithNullValue = filterWarehouseWithNullValue;
    }

    public void setFilterSupplierWithNullValue(boolean filterSupplierWithNullValue) {
        this.filterSupplierWithNullValue = filterSupplierWithNullValue;
    }

    // Carries the current query under __query and the current sub-query under __subQuery; only
    // this package sets them, while the hooks read them through the public getters.
    public static class QueryFilterContext extends BaseContext<String, Object> {

        public AbstractFilterParam<?> getQuery() {
            return (AbstractFilterParam<?>) super.get("__query");
        }

        public AbstractSubQueryParam<?> getSubQuery() {
            return (AbstractSubQueryParam<?>) super.get("__subQuery");
        }

        void setQuery(AbstractFilterParam<?> query) {
            super.set("__query", query);
        }

        void setSubQuery(AbstractSubQueryParam<?> subQuery) {
            super.set("__subQuery", subQuery);
        }
    }

}
