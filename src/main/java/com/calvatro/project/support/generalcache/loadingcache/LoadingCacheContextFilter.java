package com.calvatro.project.support.generalcache.loadingcache;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Clears the thread's loading-cache context after each request, so the next request on a pooled
 * thread reads the hashes from Redis again.
 */
public class LoadingCacheContextFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } finally {
            LoadingCacheContextHolder.resetLoadingCacheContext();
        }
    }
}
