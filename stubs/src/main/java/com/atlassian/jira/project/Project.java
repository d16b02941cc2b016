// Stand-in for the Jira API: a project.
package com.atlassian.jira.project;

public interface Project {
    String getKey();

    String getName();
}
