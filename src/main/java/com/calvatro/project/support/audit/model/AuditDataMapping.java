/*
 * Mutable holder for one mapping rule of an audit type, pairing a source path and type with a
 * target path and type, plus a deletion marker. The strings are stored as given, and nothing here
 * parses or validates them.
 */
package com.calvatro.project.support.audit.model;

public class AuditDataMapping {
	
	private Long id;
	
	private int auditType;
	
	private String fromPath;
	
	private String fromType;

	private String toPath;
	
	private String toType;
	
	/**
	 * Stays null until set, whereas auditType defaults to 0.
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

	public String getFromPath() {
		return fromPath;
	}

	public void setFromPath(String fromPath) {
		this.fromPath = fromPath;
	}

	public String getFromType() {
		return fromType;
	}

	public void setFromType(String fromType) {
		this.fromType = fromType;
	}

	public String getToPath() {
		return toPath;
	}

	public void setToPath(String toPath) {
		this.toPath = toPath;
	}

	public String getToType() {
		return toType;
	}

	public void setToType(String toType) {
		this.toType = toType;
	}

	public Integer getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Integer isDeleted) {
		this.isDeleted = isDeleted;
	}
}
