// Stand-in for the Confluence API type com.atlassian.confluence.security.login.LoginManager: only the members the plugin calls.
package com.atlassian.confluence.security.login;

public interface LoginManager {
    LoginInfo getLoginInfo(String username);
}
