// Stand-in for the Stash API type com.atlassian.stash.nav.NavBuilder: only the members the plugin calls.
package com.atlassian.stash.nav;

import com.atlassian.stash.repository.Repository;

public interface NavBuilder {
    Repo repo(Repository repository);

    interface Repo {
        Builder browse();
    }

    interface Builder {
        String buildAbsolute();
    }
}
