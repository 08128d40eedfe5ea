package com.calvatro.project.support.data.query;

import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.query.QueryArgs;

import java.util.List;

/**
 * 通过数据接口获取数据
 * 可分页查询，也可不分页查询
 */
public interface IDataQuery<T> {

    /**
     * 列表分页查询
     * @param args 查询参数
     */
    PageVO<T> listPage(PageQueryArgs args);

    /**
     * 不分页的列表查询，需注意查询条件，别写太复杂
     * @param args 查询参数
     */
    List<T> list(QueryArgs args);

    default boolean isExpose(){
        return true;
    }

}
