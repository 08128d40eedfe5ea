/*
 * An import handler that also supplies an IAsyncDataImportAware for the same row type T.
 */
package com.calvatro.project.support.data.impt;

/**
 * 异步导入处理器
 *
 * @param <T> 单行数据类型
 */
public interface IAsyncDataImportHandler<T> extends IDataImportHandler<T> {

    IAsyncDataImportAware<T> getAsyncDataImportAware();
}
