// Stand-in for the user API type com.atlassian.user.Group: only the members the plugin calls.
package com.atlassian.user;

public interface Group {
}
