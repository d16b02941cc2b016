// Stand-in Jira: the project manager over the host data's projects and categories.
package host.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import host.HostData;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ProjectManagerImpl implements ProjectManager {
    private final HostData data;

    public ProjectManagerImpl(HostData data) {
        this.data = data;
    }

    @Override
    public List<Project> getProjectObjects() {
        return data.projects.stream().map(JiraProject::of).collect(Collectors.toList());
    }

    @Override
    public Project getProjectObjByKey(String key) {
        return JiraProject.of(data.project(key));
    }

    @Override
    public Project getProjectByCurrentKey(String key) {
        // This lookup is the same as getProjectObjByKey here, while in Jira this method matches
        // only a project's current key and getProjectObjByKey also finds earlier keys.
        return JiraProject.of(data.project(key));
    }

    @Override
    public Collection<ProjectCategory> getAllProjectCategories() {
        return data.categories.stream().map(ProjectManagerImpl::category).collect(Collectors.toList());
    }

    @Override
    public ProjectCategory getProjectCategoryForProject(Project project) {
        HostData.Project p = project == null ? null : data.project(project.getKey());
        return p == null || p.category == null ? null : category(p.category);
    }

    private static ProjectCategory category(String name) {
        return () -> name;
    }
}
