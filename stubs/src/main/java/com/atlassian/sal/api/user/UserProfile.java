// Stand-in for the SAL API type com.atlassian.sal.api.user.UserProfile: only the members the plugin calls.
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();

    String getUsername();

    String getFullName();

    String getEmail();
}
