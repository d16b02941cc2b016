// Stand-in Stash: a project of the host data seen through the Stash API, and one of its
// repositories.
package host.stash;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;
import host.HostData;

final class StashProject implements Project {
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

    static final class Repo implements Repository {
        private final Project project;
        final HostData.Repository repository;

        Repo(HostData.Project project, HostData.Repository repository) {
            this.project = of(project);
            this.repository = repository;
        }

        @Override
        public Project getProject() {
            return project;
        }
    }
}
