/*
 * Reads currencies from the database through the misc JdbcDao, either as a full list for one
 * company or as one page built from query arguments.
 */
package com.calvatro.project.support.config.currency;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.db.query.PageUtils;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.JdbcQueryBuilder;
import com.calvatro.project.query.PageQueryArgs;

import java.util.List;

public class DefaultCurrencyRead implements ICurrencyRead {
	private JdbcDao miscJdbcDao;

	public DefaultCurrencyRead(JdbcDao miscJdbcDao) {
		this.miscJdbcDao = miscJdbcDao;
	}

	@Override
	public List<Currency> list(Long companyId) {
		Query q = new Query().select("id").select("currencyCode").select("currencyName").select("currencyNameEn")
				.select("countryCode").select("countryName").select("symbol").select("currencyStatus")
				.from(Currency.class).eq("is_deleted", 0).setResultType(Currency.class);
		// A null company id leaves out the company filter, so rows of every company are returned.
		if (companyId != null) {
			q.eq("company_id", companyId);
		}
		return miscJdbcDao.find(q);
	}

	@Override
	public PageVO<Currency> listPage(PageQueryArgs args) {
		// Filters come only from args, so callers that want to hide deleted rows must pass
		// isDeleted themselves, as CurrencyManager.listPage does.
		Query query = new JdbcQueryBuilder(args).buildQuery();
		query.selectEntity(Currency.class, null, new String[0]).from(Currency.class).setResultType(Currency.class);
		long count = miscJdbcDao.findCount(query);
		// The page query runs only after a non-zero count, with its start taken from
		// PageUtils.page2Start for the requested page and limit; otherwise an empty PageVO is
		// returned.
		if (count > 0){
			List<Currency> list = miscJdbcDao.findPage(PageUtils.page2Start(args.getPage(), args.getLimit()), args.getLimit(), query);
			return new PageVO<>(count, list);
		}
		return new PageVO<>();
	}

}
