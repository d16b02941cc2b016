// Stand-in for the Jira API: projects and project categories.
package com.atlassian.jira.project;

import java.util.Collection;
import java.util.List;

public interface ProjectManager {
    List<Project> getProjectObjects();

    Project getProjectObjByKey(String key);

    Project getProjectByCurrentKey(String key);

    Collection<ProjectCategory> getAllProjectCategories();

    ProjectCategory getProjectCategoryForProject(Project project);
}
