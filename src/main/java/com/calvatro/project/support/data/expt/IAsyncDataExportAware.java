/*
 * Lifecycle callbacks around an asynchronous export that share state through the ExportContext
 * passed to each call.
 */
package com.calvatro.project.support.data.expt;

public interface IAsyncDataExportAware {

    void beforeExport(ExportContext ctx) throws Exception;

    void afterExport(ExportContext ctx);

    void onError(ExportContext ctx) throws Exception;

    default void onExport(ExportContext ctx) throws Exception {
    }

}
