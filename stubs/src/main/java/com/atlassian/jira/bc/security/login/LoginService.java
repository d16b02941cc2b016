// Stand-in for the Jira API: the login service.
package com.atlassian.jira.bc.security.login;

public interface LoginService {
    LoginInfo getLoginInfo(String userName);
}
