/*
 * Reads tax classification codes from the misc database through JdbcDao. One method lists rows for
 * a company, or for all companies when none is given. The other runs a count query and then a
 * paged query built from the same PageQueryArgs.
 */
package com.calvatro.project.support.config.tax;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.db.query.PageUtils;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.JdbcQueryBuilder;
import com.calvatro.project.query.PageQueryArgs;

import java.util.List;

public class DefaultTaxRead implements ITaxRead {
    /**
     * Every query in this class runs against this DAO.
     */
    private JdbcDao miscJdbcDao;

    public DefaultTaxRead(JdbcDao miscJdbcDao) {
        this.miscJdbcDao = miscJdbcDao;
    }

    @Override
    public List<TaxClassificationCode> list(Long companyId) {
        // Only non-deleted rows are selected, and only these seven columns are filled into the
        // result objects.
        Query q = new Query().select("id").select("code").select("name").select("taxRate").select("taxUnit").select("remark").select("status").from(TaxClassificationCode.class)
                .eq("is_deleted", 0).setResultType(TaxClassificationCode.class);
        // A null companyId leaves out the company filter, so rows of every company are returned.
        if (companyId != null) {
            q.eq("company_id", companyId);
        }
        return miscJdbcDao.find(q);
    }

    @Override
    public PageVO<TaxClassificationCode> listPage(PageQueryArgs args) {
        Query query = new JdbcQueryBuilder(args).buildQuery();
        query.selectEntity(TaxClassificationCode.class, null, new String[0]).from(TaxClassificationCode.class).setResultType(TaxClassificationCode.class);
        // The count runs first, so the page query is skipped when nothing matches.
        long count = miscJdbcDao.findCount(query);
        if (count > 0) {
            // The page number is turned into a start offset, and the same query object is reused
            // with limit rows per page.
            List<TaxClassificationCode> list = miscJdbcDao.findPage(PageUtils.page2Start(args.getPage(), args.getLimit()), args.getLimit(), query);
            return new PageVO<>(count, list);
        }
        // An empty PageVO is returned when the count is zero.
        return new PageVO<>();
    }
}
