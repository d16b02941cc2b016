// Stand-in Bitbucket: the navigation builder; a repository's browse page under the host's base URL.
package host.bitbucket;

import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.repository.Repository;
import host.Host;

public class NavBuilderImpl implements NavBuilder {
    private final Host host;

    public NavBuilderImpl(Host host) {
        this.host = host;
    }

    @Override
    public Repo repo(Repository repository) {
        BitbucketProject.Repo repo = (BitbucketProject.Repo) repository;
        String path = "/projects/" + repo.getProject().getKey() + "/repos/" + repo.repository.slug;
        return () -> () -> host.baseUrl() + path + "/browse";
    }
}
