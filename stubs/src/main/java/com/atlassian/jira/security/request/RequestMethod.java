// Stand-in for the Jira API: HTTP methods an action accepts.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    /**
     * Only GET here; Jira's enum also has POST.
     */
    GET
}
