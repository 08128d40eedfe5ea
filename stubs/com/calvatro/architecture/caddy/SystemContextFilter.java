/*
 * Stand-in for the maker's architecture library (request context filter): fills SystemContext from
 * the request's header or parameter ut (user ticket), companyId and locale, and cleans it afterwards.
 */
package com.calvatro.architecture.caddy;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class SystemContextFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        try {
            SystemContext.put(SystemContext.USER_TICKET, read(request, "ut"));
            SystemContext.put(SystemContext.COMPANY_ID, read(request, "companyId"));
            SystemContext.put(SystemContext.LOCALE, read(request, "locale"));
            chain.doFilter(request, response);
        } finally {
            SystemContext.clean();
        }
    }

    private static String read(HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        return value != null ? value : request.getParameter(name);
    }
}
