/*
 * Stand-in for the maker's MyBatis library, written from its callers in this project (data import
 * only).
 */
package com.calvatro.db.mybatis.ext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * An entity that carries extra values by field name.
 */
public interface IEntityExt {

    Map<Class<?>, Class<?>> EXTENDED = new ConcurrentHashMap<>();

    Map<String, Object> getExt();

    void setExt(Map<String, Object> ext);

    /**
     * A generated subclass of the entity class that implements this interface.
     */
    static Class<?> extend(Class<?> entityClass) {
        return EXTENDED.computeIfAbsent(entityClass, type -> new ByteBuddy().subclass(type)
                .implement(IEntityExt.class)
                .defineField("ext", Map.class, Visibility.PRIVATE)
                .method(ElementMatchers.isDeclaredBy(IEntityExt.class)).intercept(FieldAccessor.ofField("ext"))
                .make().load(type.getClassLoader()).getLoaded());
    }
}
