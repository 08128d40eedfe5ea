/*
 * Read contract: one company's live currencies, or one page chosen by query arguments.
 */
package com.calvatro.project.support.config.currency;

import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.PageQueryArgs;

import java.util.List;

public interface ICurrencyRead {

	List<Currency> list(Long companyId);

	PageVO<Currency> listPage(PageQueryArgs args);
}
