/*
 * Loads the audit client configuration for one audit type from the misc database, mapping
 * snake_case columns onto AuditClientConfig properties through select aliases.
 */
package com.calvatro.project.support.audit.dao;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.project.support.audit.model.AuditClientConfig;

public class DefaultAuditClientConfigLoader implements IAuditClientConfigLoader {

	private JdbcDao miscJdbcDao;

	public DefaultAuditClientConfigLoader(JdbcDao miscJdbcDao) {
		this.miscJdbcDao = miscJdbcDao;
	}

	@Override
	public AuditClientConfig getClientConfig(int auditType) {
		Query q = new Query()
				.select("id")
				.select("audit_data", "auditData")
				.select("audit_data_is_bean", "auditDataIsBean")
				.select("audit_handler", "auditHandler")
				.select("audit_handler_is_bean", "auditHandlerIsBean")
				.select("extra_data_script", "extraDataScript");
		// Rows with is_deleted other than 0 are excluded; with no live row or several, the outcome
		// is left to findOne.
		q.eq("audit_type", auditType).eq("is_deleted", 0);
		q.from(AuditClientConfig.class).setResultType(AuditClientConfig.class);

		return miscJdbcDao.findOne(q);
	}

}
