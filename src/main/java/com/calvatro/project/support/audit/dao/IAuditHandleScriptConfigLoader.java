/*
 * Supplies the handle-script configs for an audit type and a passed flag.
 */
package com.calvatro.project.support.audit.dao;

import com.calvatro.project.support.audit.model.AuditHandleScriptConfig;

import java.util.List;

public interface IAuditHandleScriptConfigLoader {

	List<AuditHandleScriptConfig> list(int auditType, int isPassed);
}
