// Stand-in for the Jira API: the base class of project-level web actions.
package com.atlassian.jira.web.action;

import host.web.RequestContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectActionSupport {
    public HttpServletRequest getHttpRequest() {
        return RequestContext.request();
    }

    public HttpServletResponse getHttpResponse() {
        return RequestContext.response();
    }
}
