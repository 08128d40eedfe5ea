/*
 * Reads page config rows (id, key, value, note, parent_key, sort, pool) from the PageInfo table
 * through the injected JdbcDao. It returns either a count plus one page built from query
 * arguments, or a full ordered list for one pool.
 */
package com.calvatro.project.support.config.page;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.db.query.PageUtils;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.JdbcQueryBuilder;
import com.calvatro.project.query.PageQueryArgs;

import java.util.List;

public class DefaultPageInfoRead implements IPageInfoRead {

    private JdbcDao miscJdbcDao;

    public DefaultPageInfoRead(JdbcDao miscJdbcDao) {
        this.miscJdbcDao = miscJdbcDao;
    }

    @Override
    public PageVO<PageInfo> listPage(PageQueryArgs args) {
        Query query = new JdbcQueryBuilder(args).buildQuery();
        query.select("id").select("key").select("value").select("note").select("parent_key", "parent_key")
                .select("sort").select("pool")
                .from(PageInfo.class).setResultType(PageInfo.class);
        PageVO<PageInfo> page = new PageVO<PageInfo>();
        long count = miscJdbcDao.findCount(query);
        page.setTotal(count);
        // The page query runs only when the count is positive, so an empty result carries total 0
        // and no list is set.
        if (count > 0) {
            // The page number and limit are turned into a start position by PageUtils.page2Start;
            // the limit is also the page size.
            List<PageInfo> list = miscJdbcDao.findPage(PageUtils.page2Start(args.getPage(), args.getLimit()), args.getLimit(), query);
            page.setList(list);
        }
        return page;
    }

    @Override
    public List<PageInfo> list(String pool, Long companyId) {
        Query q = new Query().select("id").select("key").select("value").select("note")
                .select("parent_key", "parent_key").select("sort").select("pool")
                .from(PageInfo.class).eq("pool", pool).eq("is_deleted", 0).setResultType(PageInfo.class);
        // A null companyId drops the company condition and returns matching rows of every company
        // in the pool; soft-deleted rows are always excluded.
        if (companyId != null) {
            q.eq("company_id", companyId);
        }
        return miscJdbcDao.find(q.asc("pool").asc("sort"));
    }
}
