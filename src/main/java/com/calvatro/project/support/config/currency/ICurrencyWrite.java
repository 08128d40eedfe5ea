/*
 * Write contract: batch insert, update and soft delete, each returning affected rows or keys.
 */
package com.calvatro.project.support.config.currency;

import java.util.List;

public interface ICurrencyWrite {

	long[] add(List<Currency> cfgs);

	Object[] update(List<Currency> cfgs);

	Object[] delete(Long companyId, String[] codes);
}
