// Stand-in for the SAL API type com.atlassian.sal.api.user.UserManager: only the members the plugin calls.
package com.atlassian.sal.api.user;

public interface UserManager {
    UserProfile getRemoteUser();

    UserKey getRemoteUserKey();

    String getRemoteUsername();

    UserProfile getUserProfile(String username);

    UserProfile getUserProfile(UserKey userKey);

    boolean isAdmin(UserKey userKey);

    boolean isUserInGroup(UserKey userKey, String group);

    Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults);
}
