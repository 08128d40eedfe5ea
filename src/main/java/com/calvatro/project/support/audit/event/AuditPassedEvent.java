/*
 * Spring application event for a passed audit. It carries the business document code, the audit
 * type and the result map, which is kept as given.
 */
package com.calvatro.project.support.audit.event;

import java.util.Map;

import org.springframework.context.ApplicationEvent;

/**
 * 审核通过事件
 */
public class AuditPassedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 7201083650802347987L;

	/**
	 * 第三方业务的单据标识
	 */
	private String auditCode;
	/**
	 * 审核类型
	 */
	private int auditType;

	/**
	 * 结果参数
	 */
	private Map<String, Object> param;

	public AuditPassedEvent(String auditCode, int auditType, Map<String, Object> param) {
		// The audit code is also the event source, and ApplicationEvent rejects a null source, so
		// the code must not be null.
		super(auditCode);
		this.auditCode = auditCode;
		this.auditType = auditType;
		this.param = param;
	}

	public String getAuditCode() {
		return auditCode;
	}

	public int getAuditType() {
		return auditType;
	}

	public Map<String, Object> getParam() {
		return param;
	}
}
