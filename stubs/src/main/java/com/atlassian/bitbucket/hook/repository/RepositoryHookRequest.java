// Stand-in for the Bitbucket API type com.atlassian.bitbucket.hook.repository.RepositoryHookRequest: only the members the plugin calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.hook.ScmHookDetails;
import com.atlassian.bitbucket.repository.Repository;
import java.util.Optional;

public interface RepositoryHookRequest {
    Repository getRepository();

    Optional<ScmHookDetails> getScmHookDetails();
}
