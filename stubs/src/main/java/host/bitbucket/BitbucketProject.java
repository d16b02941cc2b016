// Stand-in Bitbucket: a project of the host data seen through the Bitbucket API, and one of its
// repositories.
package host.bitbucket;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import host.HostData;

final class BitbucketProject implements Project {
    final HostData.Project project;

    BitbucketProject(HostData.Project project) {
        this.project = project;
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
        private final BitbucketProject project;
        final HostData.Repository repository;

        Repo(HostData.Project project, HostData.Repository repository) {
            this.project = new BitbucketProject(project);
            this.repository = repository;
        }

        @Override
        public Project getProject() {
            return project;
        }
    }
}
