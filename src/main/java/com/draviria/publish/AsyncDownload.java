/*
 * Abstract base that stores a request URL, a header map and a content object given at construction
 * and returns them through getters. The no-arg constructor leaves all three null, and onSuccess()
 * is a no-op that subclasses need not override.
 */
package com.draviria.publish;

import java.util.Map;

public abstract class AsyncDownload implements IAsyncDownload {

    private Map<String, String> requestHeader;
    private Object requestContentObject;
    private String requestURL;

    public AsyncDownload() {
    }

    public AsyncDownload (String url, Map<String, String> header, Object content) {
        this.requestHeader = header;
        this.requestContentObject = content;
        this.requestURL = url;
    }

    public Map<String, String> getRequestHeader() {
        return requestHeader;
    }

    public Object getContentObject() {
        return requestContentObject;
    }

    public String getRequestUrl() {
        return requestURL;
    }

    @SuppressWarnings("unused")
    public void onSuccess() {
    }
}
