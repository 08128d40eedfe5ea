package com.calvatro.project.support.base.session;

/**
 * Who is calling: lets the model layer fill company and user columns without knowing the session
 * module. Implementations are found with java.util.ServiceLoader.
 */
public interface ISessionProvider {

    Long getCompanyId();

    Long getUserId();

    String getUsername();
}
