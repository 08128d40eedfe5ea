/*
 * Read contract in which only the untyped listPage must be implemented; the typed listPage and
 * getById defaults are built on top of it.
 */
package com.calvatro.project.support.data.task;

import com.calvatro.db.query.PageVO;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.project.query.PageQueryArgs;

import java.util.List;

public interface IDataTaskRead {

    default <T extends DataTask> PageVO<T> listPage(PageQueryArgs args, Class<T> taskClass) {
        // Limits the selected columns to those mapped on taskClass by changing the caller's args
        // before delegating.
        args.withSelectFields(QueryHelper.getDBFieldNames(taskClass, null, new String[0]));
        return listPage(args);
    }

    <T extends DataTask> PageVO<T> listPage(PageQueryArgs args);

    /**
     * Looks the task up by id as a one-row first page and returns null when the page has no rows.
     */
    default <T extends DataTask> T getById(Long id, Class<T> taskClass) {
        PageQueryArgs args = new PageQueryArgs();
        args.with("id", id);
        args.setPage(1);
        args.setLimit(1);
        PageVO<T> vo = listPage(args, taskClass);
        List<T> list = vo.getList();
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }
}
