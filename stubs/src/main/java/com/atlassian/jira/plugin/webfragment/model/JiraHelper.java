// Stand-in for the Jira API: the helper put in web-fragment contexts, carrying the current project.
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

public class JiraHelper {
    private final Project project;

    public JiraHelper(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
