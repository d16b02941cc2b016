// Stand-in for the user API type com.atlassian.user.User: only the members the plugin calls.
package com.atlassian.user;

public interface User {
}
