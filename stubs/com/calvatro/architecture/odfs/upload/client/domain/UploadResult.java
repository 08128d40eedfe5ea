/*
 * Stand-in for the maker's file service (ODFS) upload client: the result of an upload or delete.
 */
package com.calvatro.architecture.odfs.upload.client.domain;

import java.util.List;

public class UploadResult {

    private final int successCount;
    private final String exception;
    private final List<ItemResult> resultDetail;

    public UploadResult(int successCount, String exception, List<ItemResult> resultDetail) {
        this.successCount = successCount;
        this.exception = exception;
        this.resultDetail = resultDetail;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public String getException() {
        return exception;
    }

    public List<ItemResult> getResultDetail() {
        return resultDetail;
    }
}
