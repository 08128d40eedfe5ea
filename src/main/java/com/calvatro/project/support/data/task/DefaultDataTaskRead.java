/*
 * Reads data tasks through JdbcDao by building paged queries from PageQueryArgs filters. The typed
 * getById and listPage are overridden here, so the interface defaults that set select fields and
 * query through a page are not used.
 */
package com.calvatro.project.support.data.task;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.db.query.PageUtils;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.JdbcQueryBuilder;
import com.calvatro.project.query.PageQueryArgs;

import java.util.Collections;
import java.util.List;

public class DefaultDataTaskRead implements IDataTaskRead {

    private JdbcDao miscJdbcDao;

    public DefaultDataTaskRead(JdbcDao miscJdbcDao) {
        this.miscJdbcDao = miscJdbcDao;
    }

    @Override
    public <T extends DataTask> T getById(Long id, Class<T> taskClass) {
        return miscJdbcDao.get(taskClass, new Query().eq("id", id));
    }

    @Override
    public <T extends DataTask> PageVO<T> listPage(PageQueryArgs args, Class<T> taskClass) {
        return doListPage(args, taskClass);
    }

    @Override
    public <T extends DataTask> PageVO<T> listPage(PageQueryArgs args) {
        // This is an unchecked cast: rows are mapped as DataTask whatever T the caller expects.
        return doListPage(args, (Class<T>) DataTask.class);
    }

    private <T extends DataTask> PageVO<T> doListPage(PageQueryArgs args, Class<T> taskClass) {
        Query query = new JdbcQueryBuilder(args).buildQuery();
        String[] selectFields = args.getSelectFields();
        // Explicit select fields take precedence; otherwise every mapped entity column of
        // taskClass is selected.
        if (selectFields != null && selectFields.length > 0) {
            for (String field : selectFields) {
                query.select(field);
            }
        } else {
            query.selectEntity(taskClass, null, new String[0]);
        }
        query.from(taskClass).setResultType(taskClass);
        // Counting first skips the page query when nothing matches and returns an empty page with
        // total 0.
        long count = miscJdbcDao.count(taskClass, query);
        if (count > 0) {
            // page2Start turns the page number and limit into the row offset that findPage
            // expects.
            int start = PageUtils.page2Start(args.getPage(), args.getLimit());
            List<T> list = miscJdbcDao.findPage(start, args.getLimit(), query);
            return new PageVO<T>(count, list);
        } else {
            return new PageVO<T>(0, Collections.<T>emptyList());
        }
    }

}
