/*
 * Supplies the field mappings configured for an audit type.
 */
package com.calvatro.project.support.audit.dao;

import com.calvatro.project.support.audit.model.AuditDataMapping;

import java.util.List;

public interface IAuditDataMappingLoader {

	List<AuditDataMapping> listDataMapping(int auditType);
}
