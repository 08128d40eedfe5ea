/*
 * Looks up the client configuration for an audit type.
 */
package com.calvatro.project.support.audit.dao;

import com.calvatro.project.support.audit.model.AuditClientConfig;

public interface IAuditClientConfigLoader {

	AuditClientConfig getClientConfig(int auditType);
}
