/*
 * Servlet filter that, for request URIs chosen by Ant-style include and exclude patterns, wraps
 * the request so that parameters, headers and, for some requests, the body come back with
 * script-like fragments stripped. init reads the pattern lists, the header switch and the body
 * media types from filter init parameters. doFilter uses isUriMatches to pick requests and decides
 * per request whether the body is cleaned. The wrapper runs each value through cleanXSS. For the
 * body, it reads the whole stream, cleans it as text and returns a DelegatingServletInputStream
 * over the re-encoded bytes.
 */
package com.calvatro.project.support.config.http;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.calvatro.project.util.WebUtils;
import com.calvatro.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.Assert;
import org.springframework.util.MimeType;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;

/**
 * 使用 ESAPI 实现的 Xss 攻击过滤器
 */
public class XssWebFilter implements Filter {

    private static Logger logger = LoggerFactory.getLogger(XssWebFilter.class);

    private PathMatcher pathMatcher = new AntPathMatcher();

    /**
     * URIs to include in filtering.
     */
    private List<String> includeUris = Collections.emptyList();

    /**
     * Default URIs to exclude from filtering.
     */
    private List<String> defaultExcludeUris = Collections.emptyList();

    /**
     * URIs to exclude from filtering.
     */
    private List<String> excludeUris = Collections.emptyList();


    /**
     * Media types that turn body cleaning on. If the filterBodyMimeTypes init parameter is set,
     * init replaces this whole list with the parsed value rather than adding to it.
     */
    private List<? extends MimeType> filterBodyMimeTypes =
            Lists.newArrayList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED);

    /**
     * When true, getHeader returns raw header values; it stays false, so headers are cleaned,
     * unless the skipHeader init parameter is given.
     */
    private boolean skipHeader;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String includeUrisParam = filterConfig.getInitParameter("includeUris");
        // Each URI parameter is a comma-separated list; a missing or blank parameter gives an
        // empty list.
        includeUris = initUrisParam(includeUrisParam);

        /** 默认的排除URIs */
        String defaultExcludeUrisParam = filterConfig.getInitParameter("defaultExcludeUris");
        defaultExcludeUris = initUrisParam(defaultExcludeUrisParam);

        String excludeUrisParam = filterConfig.getInitParameter("excludeUris");
        excludeUris = initUrisParam(excludeUrisParam);
        if (!defaultExcludeUris.isEmpty()) {
            excludeUris = Lists.newArrayList(excludeUris);
            excludeUris.addAll(defaultExcludeUris);
        }

        String skipHeader = filterConfig.getInitParameter("skipHeader");
        if (skipHeader != null) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text turns
            // header skipping off.
            this.skipHeader = Boolean.valueOf(skipHeader);
        }
        String filterBodyMimeTypes = filterConfig.getInitParameter("filterBodyMimeTypes");
        if (filterBodyMimeTypes != null) {
            this.filterBodyMimeTypes = MediaType.parseMediaTypes(filterBodyMimeTypes);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        if (isUriMatches(req) ) {
            // Ajax requests always have their body cleaned, whatever their content type. Other
            // requests only when the type and subtype of their Content-Type appear in
            // filterBodyMimeTypes, with parameters ignored: application/json;charset=UTF-8 matches
            // application/json.
            boolean filterBody = WebUtils.isAjaxRequest(req);
            if (!filterBody && req.getContentType() != null) {
                filterBody = MediaType.parseMediaType(req.getContentType()).isPresentIn(filterBodyMimeTypes);
            }
            // The wrapper takes a skip flag, hence the negation; parameters and headers are
            // cleaned whether or not the body is.
            chain.doFilter(new XssHttpServletRequestWrapper(req, !filterBody, skipHeader), response);
        } else {
            // Requests outside the URI selection reach the chain unwrapped.
            chain.doFilter(request, response);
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


    /**
     * Splits on commas and trims each entry; empty entries are kept, so "a,,b" gives ["a", "",
     * "b"].
     */
    protected List<String> initUrisParam(String urisParam) {
        if (StringUtils.hasText(urisParam)) {
            return Splitter.on(",").trimResults().splitToList(urisParam);
        }
        return Collections.emptyList();
    }

    /**
     * Request view whose parameter, header and body accessors return cleaned values; the two skip
     * flags are fixed when the wrapper is built.
     */
    static class XssHttpServletRequestWrapper extends HttpServletRequestWrapper {
        private boolean skipBody;
        private boolean skipHeader;

        public XssHttpServletRequestWrapper(HttpServletRequest servletRequest, boolean skipBody, boolean skipHeader) {
            super(servletRequest);
            this.skipBody = skipBody;
            this.skipHeader = skipHeader;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            ServletInputStream is = super.getInputStream();
            if (!skipBody) {
                // The body is decoded with the request's declared character encoding and
                // re-encoded with the same charset, so the bytes differ only where text was
                // removed. The whole body is read into memory before any of it is returned.
                Charset charset = Charset.forName(getRequest().getCharacterEncoding());
                String content = IOUtils.getContent(is, charset);
                if (logger.isDebugEnabled()) {
                    logger.debug("Before handle: {}", content);
                }
                // Body text is not canonicalized, unlike parameters and headers, so encoded
                // sequences inside JSON or XML pass through apart from the pattern removals.
                String handled = cleanXSS(content, false);
                if (logger.isDebugEnabled()) {
                    logger.debug("After handle: {}", handled);
                }
                return new DelegatingServletInputStream(new ByteArrayInputStream(handled.getBytes(charset)));
            }
            return is;
        }


        @Override
        public BufferedReader getReader() throws IOException {
            if (!skipBody) {
                // Built on the cleaned getInputStream, so callers using the reader see the same
                // filtered body as stream readers.
                return new BufferedReader(new InputStreamReader(getInputStream(), Charset.forName(getRequest().getCharacterEncoding())));
            } else {
                return super.getReader();
            }
        }

        @Override
        public String[] getParameterValues(String parameter) {
            String[] values = super.getParameterValues(parameter);
            if (values == null) {
                return null;
            }
            int count = values.length;
            String[] encodedValues = new String[count];
            // Each value is cleaned on its own; the array keeps the original length and order.
            for (int i = 0; i < count; i++) {
                encodedValues[i] = cleanXSS(values[i], true);
            }
            return encodedValues;
        }

        @Override
        public String getParameter(String parameter) {
            String value = super.getParameter(parameter);
            if (value == null) {
                return null;
            }
            return cleanXSS(value, true);
        }

        @Override
        public String getHeader(String name) {
            String value = super.getHeader(name);
            if (value == null) {
                return null;
            }
            // Values are canonicalized and cleaned like parameters unless header skipping was
            // configured.
            return skipHeader ? value : cleanXSS(value, true);
        }

        /**
         * SCRIPT has no DOTALL and no room for attributes, so it removes a script element with its
         * content only when a bare <script> and its close sit on one line. Other script tags lose
         * just the tags through CLOSE_SCRIPT and BEGIN_SCRIPT below, and their inner text stays.
         */
        private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE);
        /**
         * Matches only single-quoted values, with optional line breaks around the equals sign:
         * src='x.js' is removed in full.
         */
        private static final Pattern SRC = Pattern.compile("src[\r\n]*=[\r\n]*\\'(.*?)\\'", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private static final Pattern CLOSE_SCRIPT = Pattern.compile("</script>", Pattern.CASE_INSENSITIVE);
        private static final Pattern BEGIN_SCRIPT = Pattern.compile("<script(.*?)>", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        /**
         * The lazy match stops at the first closing parenthesis, so eval(a(b)) loses "eval(a(b)"
         * and keeps the trailing ")".
         */
        private static final Pattern EVAL = Pattern.compile("eval\\((.*?)\\)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private static final Pattern EXPRESSION = Pattern.compile("expression\\((.*?)\\)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private static final Pattern JAVASCRIPT = Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE);
        private static final Pattern VBSCRIPT = Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE);
        /**
         * Allows letters, digits, underscores and line breaks between onload and "=", but no
         * spaces, so "onloadX=" is removed.
         */
        private static final Pattern ONLOAD = Pattern.compile("onload([\r\n\\w]*)=", Pattern.CASE_INSENSITIVE);
        /**
         * Matches a word that starts with "on", followed by "=" after optional spaces, such as
         * "onclick =". An "on" inside a word, as in "condition=ok", is left alone.
         */
        private static final Pattern ONEVENT = Pattern.compile("\\bon([\r\n\\w]*)\\s*=", Pattern.CASE_INSENSITIVE);

        /**
         * Applies the removals in a fixed order, each pass working on the previous result. Whole
         * script elements go before the lone-tag passes so that their content is dropped too. Null
         * passes through as null. Example: "  <script>alert(1)</script>hi " is trimmed, and SCRIPT
         * then leaves "hi"; "a onclick =b" becomes "a b" through ONEVENT.
         */
        private String cleanXSS(String value, boolean canonicalize) {
            if (value != null) {
                if (canonicalize) {
                    // ESAPI canonicalization decodes encoded forms such as &lt;script&gt; into
                    // plain characters first, so the patterns below see the decoded text.
                    value = ESAPI.encoder().canonicalize(value);
                }
                // Avoid null characters
                value = value.trim();
                // Avoid anything between script tags
                value = SCRIPT.matcher(value).replaceAll("");
                // Avoid anything in a src='...' type of expression
                value = SRC.matcher(value).replaceAll("");
                // Remove any lonesome </script> tag
                value = CLOSE_SCRIPT.matcher(value).replaceAll("");
                // Remove any lonesome <script ...> tag
                value = BEGIN_SCRIPT.matcher(value).replaceAll("");
                // Avoid eval(...) expressions
                value = EVAL.matcher(value).replaceAll("");
                // Avoid expression(...) expressions
                value = EXPRESSION.matcher(value).replaceAll("");
                // Avoid javascript:... expressions
                value = JAVASCRIPT.matcher(value).replaceAll("");
                // Avoid vbscript:... expressions
                value = VBSCRIPT.matcher(value).replaceAll("");
                // Avoid onload= expressions
                value = ONLOAD.matcher(value).replaceAll("");
                // Avoid onevent= expressions
                value = ONEVENT.matcher(value).replaceAll("");
            }
            return value;
        }
    }


    /**
     * Servlet stream over an in-memory body. InputStream's bulk reads go through the single-byte
     * read, so finished turns true once any read has reached the end.
     */
    static class DelegatingServletInputStream extends ServletInputStream {

        private final InputStream sourceStream;

        private boolean finished = false;


        /**
         * Create a DelegatingServletInputStream for the given source stream.
         *
         * @param sourceStream the source stream (never {@code null})
         */
        public DelegatingServletInputStream(InputStream sourceStream) {
            Assert.notNull(sourceStream, "Source InputStream must not be null");
            this.sourceStream = sourceStream;
        }

        /**
         * Return the underlying source stream (never {@code null}).
         */
        public final InputStream getSourceStream() {
            return this.sourceStream;
        }


        @Override
        public int read() throws IOException {
            int data = this.sourceStream.read();
            if (data == -1) {
                this.finished = true;
            }
            return data;
        }

        @Override
        public int available() throws IOException {
            return this.sourceStream.available();
        }

        @Override
        public void close() throws IOException {
            // Closes the wrapped stream as well, so no separate handle needs closing.
            super.close();
            this.sourceStream.close();
        }

        @Override
        public boolean isFinished() {
            return this.finished;
        }

        @Override
        public boolean isReady() {
            // The data already sits in memory, so a read never blocks.
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            // Non-blocking reads with a listener are not supported; consumers must use blocking
            // reads.
            throw new UnsupportedOperationException();
        }
    }


}
