package com.calvatro.project.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.UrlPathHelper;

public class WebUtils {

    private static final UrlPathHelper URL_PATH_HELPER = new UrlPathHelper();

    private WebUtils() {
    }

    /**
     * The request parameters without the excluded names: a single value as a String, a repeated
     * parameter as a String[].
     */
    public static Map<String, Object> getParameterMap(HttpServletRequest request, String... excludedNames) {
        List<String> excluded = Arrays.asList(excludedNames);
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            if (!excluded.contains(entry.getKey())) {
                String[] values = entry.getValue();
                result.put(entry.getKey(), values.length == 1 ? values[0] : values);
            }
        }
        return result;
    }

    /**
     * The request path inside the application, without the context path.
     */
    public static String getRequestURI(HttpServletRequest request) {
        return URL_PATH_HELPER.getPathWithinApplication(request);
    }

    public static boolean isAjaxRequest(HttpServletRequest request) {
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }
}
