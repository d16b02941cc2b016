// Stand-in Jira: a project of the host data seen through the Jira API (Project).
package host.jira;

import com.atlassian.jira.project.Project;
import host.HostData;

final class JiraProject implements Project {
    private final HostData.Project project;

    private JiraProject(HostData.Project project) {
        this.project = project;
    }

    static JiraProject of(HostData.Project project) {
        return project == null ? null : new JiraProject(project);
    }

    @Override
    public String getKey() {
        return project.key;
    }

    @Override
    public String getName() {
        return project.name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JiraProject && ((JiraProject) o).getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
