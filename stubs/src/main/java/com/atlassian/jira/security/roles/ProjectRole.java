// Stand-in for the Jira API: a project role.
package com.atlassian.jira.security.roles;

public interface ProjectRole {
    String getName();
}
