/*
 * Stand-in for the maker's exception library, written from its callers in this project: logs an
 * exception that the caller swallows.
 */
package com.calvatro.exception.factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdyExceptionFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(OdyExceptionFactory.class);

    private OdyExceptionFactory() {
    }

    public static void log(Throwable e) {
        LOGGER.error(e.getMessage(), e);
    }
}
