// Stand-in for the Jira API: an avatar and its sizes.
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        MEDIUM
    }
}
