/*
 * Reacts to the final verdict for a payload of one audit type.
 */
package com.calvatro.project.support.audit;

public interface IAuditHandler<I> {

	public void onPassed(int auditType, I data);
	
	public void onRejected(int auditType, I data);
}
