/*
 * Mutable holder for one audit type's client settings: a data reference and a handler reference,
 * each paired with an int flag, plus an extra script string and a deletion marker. It carries no
 * logic, and every accessor reads or writes its field directly.
 */
package com.calvatro.project.support.audit.model;

public class AuditClientConfig {
	
	private Long id;
	
	private int auditType;
	
	private String auditData;
	
	/**
	 * Like auditHandlerIsBean, this is a plain int that defaults to 0 when never set; nothing here
	 * limits it to particular values.
	 */
	private int auditDataIsBean;
	
	private String auditHandler;
	
	private int auditHandlerIsBean;
	
	private String extraDataScript;
	
	/**
	 * Unlike the int fields, this Integer stays null until it is set.
	 */
	private Integer isDeleted;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getAuditType() {
		return auditType;
	}

	public void setAuditType(int auditType) {
		this.auditType = auditType;
	}

	public String getAuditData() {
		return auditData;
	}

	public void setAuditData(String auditData) {
		this.auditData = auditData;
	}

	public int getAuditDataIsBean() {
		return auditDataIsBean;
	}

	public void setAuditDataIsBean(int auditDataIsBean) {
		this.auditDataIsBean = auditDataIsBean;
	}

	public String getAuditHandler() {
		return auditHandler;
	}

	public void setAuditHandler(String auditHandler) {
		this.auditHandler = auditHandler;
	}

	public int getAuditHandlerIsBean() {
		return auditHandlerIsBean;
	}

	public void setAuditHandlerIsBean(int auditHandlerIsBean) {
		this.auditHandlerIsBean = auditHandlerIsBean;
	}

	public String getExtraDataScript() {
		return extraDataScript;
	}

	public void setExtraDataScript(String extraDataScript) {
		this.extraDataScript = extraDataScript;
	}

	public Integer getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Integer isDeleted) {
		this.isDeleted = isDeleted;
	}
}
