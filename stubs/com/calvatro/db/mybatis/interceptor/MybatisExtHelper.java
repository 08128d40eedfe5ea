/*
 * Stand-in for the maker's MyBatis library, written from its callers in this project (data import
 * only).
 */
package com.calvatro.db.mybatis.interceptor;

import com.calvatro.db.mybatis.ext.ParamExt;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra fields registered on this thread, read by the insert and update statements.
 */
public class MybatisExtHelper {

    private static final ThreadLocal<List<ParamExt>> EXTS = ThreadLocal.withInitial(ArrayList::new);

    private MybatisExtHelper() {
    }

    public static void putExt(ParamExt ext) {
        EXTS.get().add(ext);
    }

    public static void removeExt(ParamExt ext) {
        EXTS.get().remove(ext);
    }

    public static List<ParamExt> getExts() {
        return EXTS.get();
    }
}
