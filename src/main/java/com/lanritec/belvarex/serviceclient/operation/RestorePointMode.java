/*
 * Ties each restore point action to the HTTP method its request is sent with.
 */
package com.lanritec.belvarex.serviceclient.operation;

import com.lanritec.belvarex.serviceclient.HttpMethod;

/**
 * The actions of the manageRestorePoints operation, each with the HTTP method its request uses:
 * a restore point is created by POST, deleted by DELETE, and read (one or all) by GET.
 */
public enum RestorePointMode {
    /**
     * GET and LIST share HttpMethod.GET, so the method alone cannot tell a single read from a
     * list.
     */
    CREATE(HttpMethod.POST), DELETE(HttpMethod.DELETE), GET(HttpMethod.GET), LIST(HttpMethod.GET);

    private final HttpMethod method;

    RestorePointMode(HttpMethod method) {
        this.method = method;
    }

    public HttpMethod getMethod() {
        return method;
    }
}
