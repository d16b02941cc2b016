// Stand-in Stash: the navigation builder; a repository's browse page under the host's base URL.
package host.stash;

import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.repository.Repository;
import host.Host;

public class NavBuilderImpl implements NavBuilder {
    private final Host host;

    public NavBuilderImpl(Host host) {
        this.host = host;
    }

    @Override
    public Repo repo(Repository repository) {
        StashProject.Repo repo = (StashProject.Repo) repository;
        String path = "/projects/" + repo.getProject().getKey() + "/repos/" + repo.repository.slug;
        // Only this host's own repositories pass the cast; Stash builds URLs for any Repository.
        return () -> () -> host.baseUrl() + path + "/browse";
    }
}
