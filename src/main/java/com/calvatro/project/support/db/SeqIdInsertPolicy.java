/*
 * Supplies an id for each entity on insert from SEQUtil.getUUID(), ignoring the entity, and never
 * asks for the id to be left out. Any exception from the generator is rethrown through
 * ExceptionUtils.wrap2Runtime.
 */
package com.calvatro.project.support.db;

import com.calvatro.architecture.oseq.client.SEQUtil;
import com.calvatro.project.support.base.model.BaseEntity;
import com.calvatro.project.support.base.model.spi.IdInsertPolicy;
import com.calvatro.util.exception.ExceptionUtils;

public class SeqIdInsertPolicy implements IdInsertPolicy {

	@Override
	public <T extends BaseEntity> boolean excludeOnInsert(T t) {
		return false;
	}

	@Override
	public <T extends BaseEntity> Long getId(T t) {
		try {
			return SEQUtil.getUUID();
		} catch (Exception e) {
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}
}
