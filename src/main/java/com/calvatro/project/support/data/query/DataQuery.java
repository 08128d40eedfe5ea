package com.calvatro.project.support.data.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口类，用注解标识即可通过controller获取数据，而不用写具体实现
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataQuery {

    /**
     * 前端通过 /public/data/query/${value}/listPage 或 /public/data/query/${value}/list 调用数据查询接口
     */
    String value();

}
