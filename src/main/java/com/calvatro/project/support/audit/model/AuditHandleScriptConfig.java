/*
 * Mutable holder that ties an audit type and an int pass flag to a script text and a condition
 * string, with a deletion marker. Both strings are kept as opaque text that no code here
 * evaluates, and the int fields default to 0 when unset.
 */
package com.calvatro.project.support.audit.model;

public class AuditHandleScriptConfig {
	
	private Long id;
	
	private int auditType;
	
	private int isPassed;
	
	private String handleScript;
	
	private String condition;
	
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

	public int getIsPassed() {
		return isPassed;
	}

	public void setIsPassed(int isPassed) {
		this.isPassed = isPassed;
	}

	public String getHandleScript() {
		return handleScript;
	}

	public void setHandleScript(String handleScript) {
		this.handleScript = handleScript;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Integer getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Integer isDeleted) {
		this.isDeleted = isDeleted;
	}
}
