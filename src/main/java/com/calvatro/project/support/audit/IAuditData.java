/*
 * Converts a typed payload to the flat map sent for approval and back again; auditCode and
 * auditType are the correlation keys.
 */
package com.calvatro.project.support.audit;

import java.util.Map;

public interface IAuditData<D> {

	public static final String CODE = "code";

	public static final String AUDIT_CODE = "auditCode";

	public static final String AUDIT_TYPE = "auditType";

	public Map<String, Object> write(int auditType, D data);

	public D read(int auditType, Map<String, Object> param);
}
