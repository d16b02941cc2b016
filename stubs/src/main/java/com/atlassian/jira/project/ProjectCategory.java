// Stand-in for the Jira API: a project category.
package com.atlassian.jira.project;

public interface ProjectCategory {
    String getName();
}
