/*
 * Turns each bean type that implements IDataQuery and carries @DataQuery into two HTTP endpoints,
 * without deriving mappings from its methods. During handler detection, isHandler builds a
 * DataQueryController for the type and registers its listPage and list methods under paths built
 * from the annotation value. getMappingForMethod returns null, so no other mappings come from
 * detected beans. Each controller fetches its query bean from the application context on the first
 * request and reuses it after that.
 */
package com.calvatro.project.support.data.query;

import com.calvatro.common.ReflectionUtils;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.model.vo.ListResult;
import com.calvatro.project.model.vo.PageResult;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.query.QueryArgs;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
public class DataQueryControllerExposer extends RequestMappingHandlerMapping {

    @Resource
    private ApplicationContext applicationContext;

    //重写isHandler，以下bean是RestController
    @Override
    protected boolean isHandler(Class<?> beanType) {
        // Both checks are needed: implementing IDataQuery alone, or having the annotation alone,
        // exposes nothing.
        boolean isDataQuery = IDataQuery.class.isAssignableFrom(beanType) && AnnotatedElementUtils.hasAnnotation(beanType, DataQuery.class);
        if (isDataQuery) {
            // For a CGLIB proxy class, the annotation is read from the superclass, which is the
            // class that declared it.
            DataQuery dataQuery = AnnotationUtils.getAnnotation(ClassUtils.isCglibProxyClass(beanType) ? beanType.getSuperclass() : beanType, DataQuery.class);
            // The bean lookup is passed as a function, so it does not run until the first request.
            DataQueryController controller = new DataQueryController((Class<IDataQuery>) beanType, type -> applicationContext.getBean(type));
            // With value "user", this registers public/data/query/user/listPage, and the next line
            // registers public/data/query/user/list.
            super.registerMapping(RequestMappingInfo.paths("public/data/query/" + dataQuery.value() +"/listPage").build(), controller, ReflectionUtils.getMethod(DataQueryController.class, "listPage", false, PageQueryArgs.class));
            super.registerMapping(RequestMappingInfo.paths("public/data/query/" + dataQuery.value() +"/list").build(), controller, ReflectionUtils.getMethod(DataQueryController.class, "list", false, QueryArgs.class));
        }
        // Returning true lets method detection run on the bean type, but it adds nothing because
        // getMappingForMethod returns null.
        return isDataQuery;
    }

    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        return null;
    }


    /**
     * 统一提供数据查询接口
     */
    @RestController
    public static class DataQueryController {

        private Class<IDataQuery> dataQueryClass;
        private Function<Class<IDataQuery>, IDataQuery> function;
        private IDataQuery dataQuery;

        public DataQueryController(Class<IDataQuery> dataQueryClass, Function<Class<IDataQuery>, IDataQuery> function) {
            this.dataQueryClass = dataQueryClass;
            this.function = function;
        }

        private IDataQuery getDataQuery(){
            // The first call fetches the bean through the function, and later calls reuse the
            // cached instance.
            if(dataQuery == null){
                dataQuery = function.apply(dataQueryClass);
            }
            return dataQuery;
        }

        public PageResult<?> listPage(PageQueryArgs args){
            PageVO<?> vo = getDataQuery().listPage(args);
            return PageResult.ok(vo);
        }

        public ListResult<?> list(QueryArgs args){
            List<?> list = getDataQuery().list(args);
            return ListResult.ok(list);
        }

    }

}
