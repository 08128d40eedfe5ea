/*
 * Stand-in for the maker's file service (ODFS) upload client: one stored file.
 */
package com.calvatro.architecture.odfs.upload.client.domain;

public class ItemResult {

    private final String url;

    public ItemResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
