/*
 * Task type and status codes stored on data tasks; DataTaskExportAware marks exports with
 * TYPE_EXPORT and moves them through DOING, DONE or ERROR.
 */
package com.calvatro.project.support.data;

public interface DataConst {

    int TYPE_TEMP = 0;
    int TYPE_IMPORT = 1;
    int TYPE_EXPORT = 2;

    int STATUS_INIT = 0;
    int STATUS_DOING = 1;
    int STATUS_DONE = 2;
    int STATUS_ERROR = 3;
}
