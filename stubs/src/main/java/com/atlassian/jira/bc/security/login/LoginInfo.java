// Stand-in for the Jira API: a user's login record.
package com.atlassian.jira.bc.security.login;

public interface LoginInfo {
    Long getLoginCount();
}
