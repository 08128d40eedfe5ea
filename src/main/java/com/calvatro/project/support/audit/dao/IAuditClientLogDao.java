package com.calvatro.project.support.audit.dao;

import com.calvatro.project.support.audit.model.AuditClientLog;

/**
 * Persists audit client log records, identified by audit type and audit code.
 */
public interface IAuditClientLogDao {

	/**
	 * 根据审核标识检查记录是否已经存在
	 * @param auditType
	 * @param auditCode
	 * @param auditStatus
	 * @return
	 */
	boolean exists(int auditType, String auditCode, Integer auditStatus);

	/**
	 * 保存审核记录
	 * @param log
	 * @return
	 */
	Long add(AuditClientLog log);

	/**
	 * 更新审核记录
	 * @param auditType
	 * @param auditCode
	 * @param auditStatus
	 * @param callbackData
	 */
	void updateStatus(int auditType, String auditCode, Integer auditStatus, String callbackData);
}
