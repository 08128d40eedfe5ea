/*
 * Lists the live handle-script configs for one audit type and one passed flag from the misc
 * database, read into AuditHandleScriptConfig.
 */
package com.calvatro.project.support.audit.dao;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.project.support.audit.model.AuditHandleScriptConfig;

import java.util.List;

public class DefaultAuditHandleScriptConfigLoader implements IAuditHandleScriptConfigLoader {

	private JdbcDao miscJdbcDao;

	public DefaultAuditHandleScriptConfigLoader(JdbcDao miscJdbcDao) {
		this.miscJdbcDao = miscJdbcDao;
	}

	@Override
	public List<AuditHandleScriptConfig> list(int auditType, int isPassed) {
		// condition is a MySQL reserved word, so the column name is backquoted; it needs no alias
		// because it matches the property name.
		Query q = new Query().select("id").select("handle_script", "handleScript").select("`condition`");
		q.eq("audit_type", auditType).eq("is_passed", isPassed).eq("is_deleted", 0);
		q.from(AuditHandleScriptConfig.class).setResultType(AuditHandleScriptConfig.class);

		return miscJdbcDao.find(q);
	}

}
