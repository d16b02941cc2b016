// Stand-in for the user API type com.atlassian.user.UserManager: only the members the plugin calls.
package com.atlassian.user;

public interface UserManager {
    User getUser(String username) throws EntityException;
}
