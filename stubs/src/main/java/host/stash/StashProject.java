// Stand-in Stash: a project of the host data file as Stash's Project.
package host.stash;

import com.atlassian.stash.project.Project;
import host.HostData;

public final class StashProject implements Project {
    final HostData.Project project;

    private StashProject(HostData.Project project) {
        this.project = project;
    }

    static Project of(HostData.Project project) {
        return project == null ? null : new StashProject(project);
    }

    @Override
    public String getKey() {
        return project.key;
    }

    @Override
    public String getName() {
        return project.name;
    }
}
