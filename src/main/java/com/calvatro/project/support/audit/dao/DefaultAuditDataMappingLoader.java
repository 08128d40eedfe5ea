/*
 * Lists the live field mappings for one audit type from the misc database. Each row pairs a source
 * path and type with a target path and type, read into AuditDataMapping through select aliases.
 */
package com.calvatro.project.support.audit.dao;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.project.support.audit.model.AuditDataMapping;

import java.util.List;

public class DefaultAuditDataMappingLoader implements IAuditDataMappingLoader {

	private JdbcDao miscJdbcDao;

	public DefaultAuditDataMappingLoader(JdbcDao miscJdbcDao) {
		this.miscJdbcDao = miscJdbcDao;
	}

	@Override
	public List<AuditDataMapping> listDataMapping(int auditType) {
		Query q = new Query().select("id").select("from_path", "fromPath").select("from_type", "fromType")
				.select("to_path", "toPath").select("to_type", "toType");
		q.eq("audit_type", auditType).eq("is_deleted", 0);
		q.from(AuditDataMapping.class).setResultType(AuditDataMapping.class);

		return miscJdbcDao.find(q);
	}

}
