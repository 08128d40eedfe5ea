/*
 * Writes full HTTP requests and responses to the debug log for selected paths. init reads
 * comma-separated Ant patterns from the filter's init parameters. doFilter tests the request path
 * against them. Only when the path is selected and debug logging is on does it pass
 * content-caching wrappers down the chain and then log the method, URL, headers and both bodies;
 * every other request passes straight through. The response body is buffered in its wrapper while
 * the chain runs and is copied to the real response after logging.
 */
package com.calvatro.project.support.session;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.calvatro.project.util.WebUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.ChunkedInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

public class DebuggerFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(DebuggerFilter.class);

    private List<String> defaultExcludeUris = Collections.emptyList();

    private PathMatcher pathMatcher = new AntPathMatcher();

    private List<String> includeUris = Collections.emptyList();

    private List<String> excludeUris = Collections.emptyList();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String defaultExcludeUrisParam = filterConfig.getInitParameter("defaultExcludeUris");
        defaultExcludeUris = initUrisParam(defaultExcludeUrisParam);

        String includeUrisParam = filterConfig.getInitParameter("includeUris");
        includeUris = initUrisParam(includeUrisParam);

        String excludeUrisParam = filterConfig.getInitParameter("excludeUris");
        excludeUris = initUrisParam(excludeUrisParam);

        // The copy is needed because splitToList and emptyList return lists that cannot be added
        // to; the defaults end up after the configured exclusions.
        if (!defaultExcludeUris.isEmpty()) {
            excludeUris = Lists.newArrayList(excludeUris);
            excludeUris.addAll(defaultExcludeUris);
        }
    }


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        boolean isUriMatches = isUriMatches((HttpServletRequest) request);
        // The logger's debug level therefore switches body capture on and off at runtime, without
        // a restart.
        if (isUriMatches && logger.isDebugEnabled()) {
            log((HttpServletRequest) request, (HttpServletResponse) response, chain);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {

    }

    protected List<String> initUrisParam(String urisParam) {
        if (StringUtils.hasText(urisParam)) {
            return Splitter.on(",").trimResults().splitToList(urisParam);
        }
        return Collections.emptyList();
    }


    /**
     * A path is selected when it matches any include pattern, or when there are no include
     * patterns at all; a match on any exclude pattern then overrides that. Example: with no
     * includes and the built-in exclusions, /doc.html is not logged but /api/order is.
     */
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


    private void log(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        ContentCachingRequestWrapper reqWrapper = new ContentCachingRequestWrapper(req);
        ContentCachingResponseWrapper resWrapper = new ContentCachingResponseWrapper(res);

        // The chain runs first, so the cached request bytes hold only what downstream code
        // actually read.
        chain.doFilter(reqWrapper, resWrapper);
        try {
            String requestBody = null;
            // The request charset is also used to decode a chunked response body.
            Charset charset = getContentCharset(req);
            requestBody = new String(reqWrapper.getContentAsByteArray(), charset.name());

            String responseBody = null;
            // A body sent with chunked transfer encoding is read through a chunked stream decoder
            // before it becomes text.
            if (isChunkedEncoding(res)) {
                logger.debug("Response body by chunked");
                ChunkedInputStream chunkedInputStream = new ChunkedInputStream(resWrapper.getContentInputStream());
                responseBody = StreamUtils.copyToString(chunkedInputStream, charset);
                chunkedInputStream.close();
            } else {
                // Otherwise the buffered bytes are decoded with the response's own character
                // encoding.
                responseBody = new String(resWrapper.getContentAsByteArray(), resWrapper.getCharacterEncoding());
            }
            StringBuilder buff = new StringBuilder();
            String qs = reqWrapper.getQueryString();
            buff.append(reqWrapper.getMethod() + " " + reqWrapper.getRequestURL().toString() + (qs != null ? ("?" + qs) : "")).append("\n");
            Enumeration<String> enu = reqWrapper.getHeaderNames();
            while (enu.hasMoreElements()) {
                String header = enu.nextElement();
                buff.append(header).append(": ").append(reqWrapper.getHeader(header)).append("\n");
            }
            buff.append("\n");
            buff.append(requestBody);
            logger.debug("===> request\n" + buff.toString());

            // Response
            buff = new StringBuilder();
            buff.append("Status: ").append(resWrapper.getStatus()).append("\n");
            for (String header : resWrapper.getHeaderNames()) {
                buff.append(header).append(": ").append(resWrapper.getHeader(header)).append("\n");
            }
            buff.append("\n");
            buff.append(responseBody);
            logger.debug("<=== response\n" + buff.toString());
        } catch (Exception e) {
            logger.error("记录日志时发生异常", e);
        } finally {
            // The response body is held in the wrapper and reaches the client only when copied
            // back here, also when logging failed.
            if (!resWrapper.isCommitted()) {
                resWrapper.copyBodyToResponse();
            }
        }

    }

    /**
     * Starts from utf-8 and takes the value after "charset=" from the Content-Type, but a non-null
     * request character encoding replaces both. Only the parameter right after the first semicolon
     * is examined. Example: "text/plain; charset=GBK" gives GBK, while "application/json; a=b;
     * charset=GBK" stays utf-8 unless the request declares an encoding.
     */
    private Charset getContentCharset(HttpServletRequest request) {
        String contentType = request.getContentType();
        String charset = "utf-8";
        if (contentType != null && contentType.contains(";")) {
            String contentTypeParam = contentType.split("[;]")[1].trim();
            // 只取 charset= 参数的值
            if (contentTypeParam.regionMatches(true, 0, "charset=", 0, 8)) {
                charset = contentTypeParam.substring(8).trim();
            }
        }
        if (request.getCharacterEncoding() != null) {
            charset = request.getCharacterEncoding();
        }
        return Charset.forName(charset);
    }

    /**
     * True for any content type that contains "stream", such as application/octet-stream; null
     * gives false.
     */
    private boolean isContentTypeStream(String contentType) {
        if (contentType == null) {
            return false;
        }
        return contentType.contains("stream");
    }

    /**
     * The header is compared ignoring case; a missing header gives false.
     */
    private boolean isChunkedEncoding(HttpServletResponse response) {
        return "chunked".equalsIgnoreCase(response.getHeader("Transfer-Encoding"));
    }
}
