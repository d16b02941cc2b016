// Stand-in for the Jira API: the request and response of the HTTP call the current thread serves.
package com.atlassian.jira.web;

import host.web.RequestContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ExecutingHttpRequest {
    private ExecutingHttpRequest() {
    }

    public static HttpServletRequest get() {
        return RequestContext.request();
    }

    public static HttpServletResponse getResponse() {
        return RequestContext.response();
    }
}
