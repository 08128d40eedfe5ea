/*
 * Sets up thread-bound request state around the rest of the filter chain and tears it down
 * afterwards. For each request it binds the request to RequestContextHolder and sets the locale
 * from SystemContext, falling back to simplified Chinese. If the path is selected by the include
 * and exclude patterns, it enables the SessionHelper filter cache. Otherwise it switches off the
 * customer, merchant, store and warehouse id filters whose flags are true. The finally block
 * reverses exactly those switches, then clears the locale, the session copy and the request
 * attributes, so no state is left for the next request on the same thread.
 */
package com.calvatro.project.support.session;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.project.util.WebUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.LocaleUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.i18n.SimpleLocaleContext;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionFilter implements Filter {


    private List<String> defaultExcludeUris = Collections.emptyList();

    private PathMatcher pathMatcher = new AntPathMatcher();

    private List<String> includeUris = Collections.emptyList();

    private List<String> excludeUris = Collections.emptyList();

    /**
     * This and the next three flags take their setter values first; a non-blank init parameter of
     * the same name replaces them in init.
     */
    private boolean disableMerchantIds;

    private boolean disableCustomerIds;

    private boolean disableStoreIds;

    private boolean disableWarehouseIds;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String defaultExcludeUrisParam = filterConfig.getInitParameter("defaultExcludeUris");
        defaultExcludeUris = initUrisParam(defaultExcludeUrisParam);

        String includeUrisParam = filterConfig.getInitParameter("includeUris");
        includeUris = initUrisParam(includeUrisParam);

        String excludeUrisParam = filterConfig.getInitParameter("excludeUris");
        excludeUris = initUrisParam(excludeUrisParam);

        // The copy is needed because splitToList and emptyList return lists that cannot be added
        // to.
        if (!defaultExcludeUris.isEmpty()) {
            excludeUris = Lists.newArrayList(excludeUris);
            excludeUris.addAll(defaultExcludeUris);
        }

        disableMerchantIds = getBooleanValue(filterConfig, "disableMerchantIds", disableMerchantIds);
        disableCustomerIds = getBooleanValue(filterConfig, "disableCustomerIds", disableCustomerIds);
        disableStoreIds = getBooleanValue(filterConfig, "disableStoreIds", disableStoreIds);
        disableWarehouseIds = getBooleanValue(filterConfig, "disableWarehouseIds", disableWarehouseIds);

    }

    /**
     * A missing or blank parameter keeps the value set before init. Otherwise Boolean.parseBoolean
     * applies, so anything but "true" in any case is false.
     */
    private boolean getBooleanValue(FilterConfig filterConfig, String param, boolean defaultValue) {
        String value = filterConfig.getInitParameter(param);
        if (StringUtils.hasText(value)) {
            return Boolean.parseBoolean(value);
        }
        return defaultValue;
    }

    protected List<String> initUrisParam(String urisParam) {
        if (StringUtils.hasText(urisParam)) {
            return Splitter.on(",").trimResults().splitToList(urisParam);
        }
        return Collections.emptyList();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Bound first, so code further down the chain can look up the current request through
        // RequestContextHolder.
        ServletRequestAttributes attributes = new ServletRequestAttributes((HttpServletRequest) request);
        RequestContextHolder.setRequestAttributes(attributes);

        // Computed before the try so the finally block uses the same result that chose the setup
        // branch.
        boolean isUriMatches = isUriMatches((HttpServletRequest) request);
        try {
            // Example: a SystemContext locale of "en_US" gives Locale.US, and a blank one keeps
            // simplified Chinese. A malformed value makes LocaleUtils.toLocale throw before the
            // chain runs, though the finally block still cleans up.
            Locale locale = Locale.SIMPLIFIED_CHINESE;
            String localeStr = SystemContext.getLocale();
            if (StringUtils.hasText(localeStr)) {
                locale = LocaleUtils.toLocale(localeStr);
            }
            if (locale != null) {
                // The true flag makes the locale context inheritable by child threads started
                // during the request.
                LocaleContextHolder.setLocaleContext(new SimpleLocaleContext(locale), true);
            }
            if (isUriMatches) { // 满足条件开启会话缓存
                SessionHelper.enableFilterCache();
            }
            // 根据配置关闭对应会话参数的过滤
            else {
                // Only for requests outside the selected set, and only for flags that are true, is
                // an id filter switched off.
                if (disableCustomerIds) {
                    SessionHelper.disableFilterCustomerIds();
                }
                if (disableMerchantIds) {
                    SessionHelper.disableFilterMerchantIds();
                }
                if (disableStoreIds) {
                    SessionHelper.disableFilterStoreIds();
                }
                if (disableWarehouseIds) {
                    SessionHelper.disableFilterWarehouseIds();
                }
            }
            chain.doFilter(request, response);
        } finally {
            // This block must mirror the setup branch exactly and then clear the request's state,
            // so the thread-bound SessionHelper state is reversed even when the chain throws.
            if (isUriMatches) { // 满足条件禁用会话缓存
                SessionHelper.disableFilterCache();
            }
            // 恢复会话参数的默认
            else {
                if (disableCustomerIds) {
                    SessionHelper.enableFilterCustomerIds();
                }
                if (disableMerchantIds) {
                    SessionHelper.enableFilterMerchantIds();
                }
                if (disableStoreIds) {
                    SessionHelper.enableFilterStoreIds();
                }
                if (disableWarehouseIds) {
                    SessionHelper.enableFilterWarehouseIds();
                }
            }

            // 清理掉缓存在本次请求中的多语言
            LocaleContextHolder.resetLocaleContext();
            // 清理掉本次请求的会话副本
            SessionHelper.clearSessionCopy();
            RequestContextHolder.resetRequestAttributes();
        }

    }

    @Override
    public void destroy() {

    }

    private boolean isUriMatches(HttpServletRequest req) {
        boolean matches = false;
        String requestUri = WebUtils.getRequestURI(req);
        for (String uri : includeUris) {
            if (pathMatcher.match(uri, requestUri)) {
                matches = true;
                break;
            }
        }
        if (!matches && includeUris.isEmpty()) {
            matches = true;
        }

        for (String uri : excludeUris) {
            if (pathMatcher.match(uri, requestUri)) {
                matches = false;
                break;
            }
        }
        return matches;
    }

    public void setDisableMerchantIds(boolean disableMerchantIds) {
        this.disableMerchantIds = disableMerchantIds;
    }

    public void setDisableCustomerIds(boolean disableCustomerIds) {
        this.disableCustomerIds = disableCustomerIds;
    }

    public void setDisableStoreIds(boolean disableStoreIds) {
        this.disableStoreIds = disableStoreIds;
    }

    public void setDisableWarehouseIds(boolean disableWarehouseIds) {
        this.disableWarehouseIds = disableWarehouseIds;
    }
}
