// Stand-in for the Confluence API type com.atlassian.confluence.security.login.LoginInfo: only the members the plugin calls.
package com.atlassian.confluence.security.login;

import java.util.Date;

public interface LoginInfo {
    Date getPreviousSuccessfulLoginDate();
}
