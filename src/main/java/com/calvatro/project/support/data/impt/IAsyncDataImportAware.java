package com.calvatro.project.support.data.impt;

import com.calvatro.util.io.Closer;

import java.util.List;
import java.util.Optional;

import org.springframework.lang.Nullable;

/**
 * 支持异步导入时需要实现本接口，做一些预处理
 *
 * @param <T> 处理的单个数据类型
 */
public interface IAsyncDataImportAware<T> {
    /**
     * 执行预处理工作
     *
     * @param ctx
     * @throws Exception
     */
    default void setUp(ImportContext ctx) throws Exception {
    }

    /**
     * 导入前执行：比如更新导入状态等等
     *
     * @param ctx
     * @throws Exception
     */
    void beforeImport(ImportContext ctx) throws Exception;

    /**
     * 整个导入流程执行成功的话，就更新状态为执行成功
     *
     * @param ctx
     * @param immutable 上传的数据
     */
    void afterImport(ImportContext ctx, @Nullable Optional<List<T>> immutable);

    /**
     * 整个导入流程执行异常或最终执行结果有异常时
     *
     * @param ctx
     * @param immutable 上传的数据
     * @throws Exception
     */
    void onError(ImportContext ctx, @Nullable Optional<List<T>> immutable) throws Exception;

    /**
     * 整个导入流程执行异常或最终执行结果有异常时
     *
     * @param ctx
     * @param immutable 上传的数据
     * @param hasError  是否存在异常数据，存在的话，需要判断 getDataImportResult().getErrorCollector().getErrorRows()
     * @throws Exception
     */
    void onError(ImportContext ctx, @Nullable Optional<List<T>> immutable, boolean hasError) throws Exception;

    /**
     * 执行数据导入步骤：先校验，无校验问题就实时导入
     *
     * @param ctx
     * @throws Exception
     */
    default void onImport(ImportContext ctx, @Nullable Optional<List<T>> immutable) throws Exception {
    }

    /**
     * 清理数据：包括关闭流等
     *
     * @param ctx
     */
    default void tearDown(ImportContext ctx) {
        // The default closes the uploaded stream. An override that does not call this leaves the
        // stream open.
        Closer.close(ctx.getDataImportParam().getStream());
    }

}
