// Stand-in for the Bitbucket API type com.atlassian.bitbucket.nav.NavBuilder: only the members the plugin calls.
package com.atlassian.bitbucket.nav;

import com.atlassian.bitbucket.repository.Repository;

public interface NavBuilder {
    Repo repo(Repository repository);

    interface Repo {
        Builder browse();
    }

    interface Builder {
        String buildAbsolute();
    }
}
