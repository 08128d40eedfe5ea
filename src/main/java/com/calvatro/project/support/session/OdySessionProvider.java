/*
 * Serves company id, user id and username to ISessionProvider callers by passing each request
 * straight to SessionHelper's static accessors.
 */
package com.calvatro.project.support.session;

import com.calvatro.project.support.base.session.ISessionProvider;

public class OdySessionProvider implements ISessionProvider {
    @Override
    public Long getCompanyId() {
        return SessionHelper.getCompanyId();
    }

    @Override
    public Long getUserId() {
        return SessionHelper.getUserId();
    }

    @Override
    public String getUsername() {
        return SessionHelper.getUsername();
    }
}
