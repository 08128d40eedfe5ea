/*
 * Mutable record of one audit call. It holds a code, type, reference id and status, three text
 * payloads for the data sent, the result and the callback, and a record time. Every accessor is a
 * direct field read or write with no checks.
 */
package com.calvatro.project.support.audit.model;

import java.util.Date;

public class AuditClientLog {
	
	private Long id;
	
	private String auditCode;
	
	/**
	 * Boxed, so an unset type or status reads back as null rather than 0.
	 */
	private Integer auditType;
	
	private String auditRefId;
	
	private Integer auditStatus;
	
	private String auditData;
	
	private String resultData;
	
	private String callbackData;
	
	/**
	 * The setter stores the given Date reference and the getter returns that same object, so
	 * changing it later also changes this record.
	 */
	private Date recordDate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAuditCode() {
		return auditCode;
	}

	public void setAuditCode(String auditCode) {
		this.auditCode = auditCode;
	}

	public Integer getAuditType() {
		return auditType;
	}

	public void setAuditType(Integer auditType) {
		this.auditType = auditType;
	}

	public String getAuditRefId() {
		return auditRefId;
	}

	public void setAuditRefId(String auditRefId) {
		this.auditRefId = auditRefId;
	}

	public Integer getAuditStatus() {
		return auditStatus;
	}

	public void setAuditStatus(Integer auditStatus) {
		this.auditStatus = auditStatus;
	}

	public String getAuditData() {
		return auditData;
	}

	public void setAuditData(String auditData) {
		this.auditData = auditData;
	}

	public String getResultData() {
		return resultData;
	}

	public void setResultData(String resultData) {
		this.resultData = resultData;
	}

	public String getCallbackData() {
		return callbackData;
	}

	public void setCallbackData(String callbackData) {
		this.callbackData = callbackData;
	}

	public Date getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(Date recordDate) {
		this.recordDate = recordDate;
	}
}
